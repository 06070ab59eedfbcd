package tv.albelix.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import tv.albelix.app.data.CatalogRepository;
import tv.albelix.app.model.Catalog;

/** Advances the paused main looper, with the real time that background threads need, until a condition holds. */
public final class Idle {
    private Idle() {}

    /**
     * Polls until the condition holds and fails after 20 s of wall-clock time. Each pass runs 100
     * ms of main-looper tasks, then sleeps 10 ms so background threads get real time to post their
     * results.
     */
    public static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not reached in time");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }

    /** Loads the catalog as MainActivity does and waits for its callback; an error gives null. */
    public static Catalog load(CatalogRepository repository) {
        // Holds either the Catalog or the error message, so any non-null value ends the wait for
        // both outcomes.
        AtomicReference<Object> result = new AtomicReference<>();
        repository.load(new CatalogRepository.Callback() {
            @Override public void onLoaded(Catalog catalog) { result.set(catalog); }
            @Override public void onError(String message) { result.set(message); }
        });
        until(() -> result.get() != null);
        return result.get() instanceof Catalog ? (Catalog) result.get() : null;
    }
}
