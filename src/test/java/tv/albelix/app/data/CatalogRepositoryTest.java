/*
 * Tests CatalogRepository against ApiStandIn for its three catalogue sources (the live API, its
 * cache and a bundled asset) and for programme refresh and the per-channel guide. Each
 * asynchronous callback stores its answer in a holder that Idle.until or Idle.load polls, and each
 * error callback also stores a value, so a failure ends the wait and fails an assertion rather
 * than timing out. tearDown shuts the repository down before stopping the server.
 */
package tv.albelix.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.albelix.app.Idle;
import tv.albelix.app.model.Catalog;
import tv.albelix.app.model.Category;
import tv.albelix.app.model.Channel;
import tv.albelix.app.model.ProgramInfo;
import tv.albelix.stubs.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class CatalogRepositoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ApiStandIn api;
    private CatalogRepository repository;

    @Before
    public void setUp() throws Exception {
        api = ApiStandIn.start();
        // Robolectric gives each test a fresh application, so no cache from an earlier test
        // reaches this repository.
        repository = new CatalogRepository(context);
    }

    @After
    public void tearDown() {
        repository.shutdown();
        api.stop();
    }

    private static List<String> names(Catalog catalog) {
        List<String> names = new ArrayList<>();
        for (Channel channel : catalog.channels) names.add(channel.number + " " + channel.name);
        return names;
    }

    private static List<String> categoryNames(Catalog catalog) {
        List<String> names = new ArrayList<>();
        for (Category category : catalog.categories) names.add(category.name);
        return names;
    }

    @Test
    public void unreachableApiWithoutCacheFallsBackToTheAsset() {
        // With the server stopped before any load and no cache, the repository falls back to the
        // asset. The asset has 9 channels, no sport channel and no Sport category.
        api.stop();
        Catalog catalog = Idle.load(repository);
        assertEquals("Catalogue de secours", catalog.source);
        // The channels are expected in ascending number order.
        assertEquals(List.of("1 TF1", "2 France 2", "3 France 3", "5 France 5", "6 M6", "7 Arte",
                "15 BFM TV", "18 Gulli", "27 franceinfo"), names(catalog));
        assertEquals(List.of("Généralistes", "Information", "Jeunesse", "Découverte"), categoryNames(catalog));
    }

    @Test
    public void loadsTheServicePlanThenFallsBackToItsCache() {
        Catalog catalog = Idle.load(repository);
        assertEquals("Catalogue Free en direct", catalog.source);
        assertEquals(List.of("1 TF1", "2 France 2", "3 France 3", "5 France 5", "6 M6", "7 Arte",
                "15 BFM TV", "18 Gulli", "21 L'Équipe", "27 franceinfo"), names(catalog));
        assertEquals(List.of("Généralistes", "Information", "Sport", "Jeunesse", "Découverte"), categoryNames(catalog));
        // Epoch seconds. Every channel's programme must span now, with start <= now < end, so it
        // is the one on air.
        long now = System.currentTimeMillis() / 1000L;
        for (Channel channel : catalog.channels) {
            assertNotNull(channel.name, channel.program);
            assertTrue(channel.program.start <= now && now < channel.program.end);
        }
        // Index 1 is France 2, which allows start-over. Index 8 is the sport channel, whose DASH
        // id is empty.
        assertTrue(catalog.channels.get(1).startOverAllowed);
        assertTrue(catalog.channels.get(8).dashStreamId.isEmpty());

        // After a successful load, stopping the server makes the next load come from the cache.
        // The channel list is the same, under the cache's source label.
        api.stop();
        Catalog cached = Idle.load(repository);
        assertEquals("Catalogue Free en cache", cached.source);
        assertEquals(names(catalog), names(cached));
        // The cached copy has no programme on its first channel.
        assertTrue(cached.channels.get(0).program == null);
    }

    @Test
    public void refreshReportsTheChangedPrograms() {
        Catalog catalog = Idle.load(repository);
        // Two programmes are cleared, so the refresh should fill exactly those two and report 2.
        catalog.channels.get(0).program = null;
        catalog.channels.get(1).program = null;
        AtomicReference<Integer> changed = new AtomicReference<>();
        repository.refreshPrograms(catalog, new CatalogRepository.ProgramRefreshCallback() {
            @Override public void onRefreshed(int changedPrograms) { changed.set(changedPrograms); }
            // -1 ends the wait on error and makes the equality check fail.
            @Override public void onError() { changed.set(-1); }
        });
        Idle.until(() -> changed.get() != null);
        assertEquals(2, (int) changed.get());
        assertNotNull(catalog.channels.get(0).program);
    }

    @Test
    public void channelGuideCoversTheLiveBufferSortedAndWithoutDuplicates() {
        AtomicReference<List<ProgramInfo>> guide = new AtomicReference<>();
        repository.loadChannelGuide("2", new CatalogRepository.ChannelGuideCallback() {
            @Override public void onLoaded(List<ProgramInfo> programs) { guide.set(programs); }
            @Override public void onError() { guide.set(List.of()); }
        });
        Idle.until(() -> guide.get() != null);
        List<ProgramInfo> programs = guide.get();
        long now = System.currentTimeMillis() / 1000L;
        // The guide must reach back at least four hours, matching the manifest's four-hour
        // time-shift window, and run up to now.
        assertTrue(programs.get(0).start <= now - 4 * 3600);
        assertTrue(programs.get(programs.size() - 1).end >= now);
        // Strictly increasing starts prove both that the list is sorted and that it has no
        // duplicate start.
        for (int index = 1; index < programs.size(); index++) {
            assertTrue(programs.get(index - 1).start < programs.get(index).start);
        }
        assertFalse(programs.isEmpty());
    }
}
