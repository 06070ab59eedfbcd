package tv.albelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import tv.albelix.app.data.AuthSession;
import tv.albelix.app.data.CatalogRepository;
import tv.albelix.app.data.CredentialStore;
import tv.albelix.app.data.FreeApiClient;
import tv.albelix.app.model.Catalog;
import tv.albelix.app.model.Channel;
import tv.albelix.app.player.OqeeDrmCallback;
import tv.albelix.stubs.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class AccountAndPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiStandIn api;

    @Before
    public void setUp() throws Exception {
        api = ApiStandIn.start();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private static View root(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    private Activity signIn(String username, String password) {
        Activity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        List<TextView> texts = Views.texts(root(activity));
        ((EditText) texts.get(1)).setText(username);
        ((EditText) texts.get(2)).setText(password);
        Views.withText(root(activity), "Se connecter").performClick();
        return activity;
    }

    private void saveSession(long expiresAt) {
        new CredentialStore(app).save(new AuthSession("jeton", "", "Alice", expiresAt));
    }

    @Test
    public void signingInStoresTheSessionAndUnlocksTheAccountsChannels() {
        Activity activity = signIn("demo@free.fr", "direct-2026");
        Idle.until(activity::isFinishing);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        AuthSession session = new CredentialStore(app).read();
        assertEquals("Alice", session.profileName);
        assertTrue(session.isUsable());

        CatalogRepository repository = new CatalogRepository(app);
        Catalog catalog = Idle.load(repository);
        repository.shutdown();
        List<String> names = new ArrayList<>();
        for (Channel channel : catalog.channels) names.add(channel.name);
        assertTrue(names.toString(), names.containsAll(List.of("CANAL+", "Paris Première", "Série Club")));

        View account = root(Robolectric.buildActivity(AccountActivity.class).setup().get());
        assertNotNull(Views.withText(account, "Connecté : Alice"));
    }

    @Test
    public void refusedOrIncompleteSignInStoresNothing() {
        Activity activity = signIn("demo@free.fr", "mauvais");
        Idle.until(() -> Views.withText(root(activity), "Connexion refusée") != null);
        assertEquals("Connexion refusée (HTTP 401)", Views.withText(root(activity), "Connexion refusée").getText().toString());
        assertNull(new CredentialStore(app).read());

        Activity empty = signIn("demo@free.fr", "");
        assertNotNull(Views.withText(root(empty), "Saisissez l’identifiant et le mot de passe."));
        assertFalse(empty.isFinishing());

        saveSession(System.currentTimeMillis() / 1000L - 1);
        assertFalse(new CredentialStore(app).read().isUsable());
    }

    private Activity player(String dashId) {
        return player(dashId, false);
    }

    private Activity player(String dashId, boolean startOver) {
        Intent intent = new Intent(app, PlayerActivity.class)
                .putExtra(PlayerActivity.EXTRA_CHANNEL_ID, "2")
                .putExtra(PlayerActivity.EXTRA_DASH_ID, dashId)
                .putExtra(PlayerActivity.EXTRA_CHANNEL_NAME, "France 2")
                .putExtra(PlayerActivity.EXTRA_CHANNEL_NUMBER, 2)
                .putExtra(PlayerActivity.EXTRA_START_OVER_ALLOWED, startOver);
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    @Test
    public void playerAsksForTheAccountThenForAStream() {
        Activity signedOut = player("live-2");
        assertNotNull(Views.withText(root(signedOut), "Connectez d’abord votre compte Free."));
        Views.withText(root(signedOut), "Ouvrir Compte Free").performClick();
        assertEquals(AccountActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        saveSession(System.currentTimeMillis() / 1000L + 3600);
        Activity noStream = player("");
        assertNotNull(Views.withText(root(noStream), "Cette chaîne ne fournit pas de flux TV compatible."));
    }

    @Test
    public void playerLoadsTheLiveManifestThenReportsTheRefusedSegments() {
        saveSession(System.currentTimeMillis() / 1000L + 3600);
        // The device's decoders: Robolectric's codec list starts empty.
        ShadowMediaCodecList.addCodec(decoder(MediaFormat.createVideoFormat("video/avc", 1920, 1080), true));
        ShadowMediaCodecList.addCodec(decoder(MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), false));
        Activity activity = player("live-2", true);
        // The error's technical trace replaces the diagnostic lines, so the manifest line is caught on the way.
        boolean[] manifestSeen = {false};
        Idle.until(() -> {
            for (TextView view : Views.texts(root(activity))) {
                manifestSeen[0] |= view.getText().toString().contains("Manifeste TV reçu");
            }
            return Views.withText(root(activity), "Lecture refusée") != null;
        });
        assertTrue(manifestSeen[0]);

        // A start-over channel: its guide labels the programme being played while the controller shows.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        Idle.until(() -> Views.texts(root(activity)).stream()
                .anyMatch(view -> view.isShown() && view.getText().toString().matches("\\d\\d:\\d\\d–\\d\\d:\\d\\d  •  .+")));
    }

    private static MediaCodecInfo decoder(MediaFormat format, boolean video) {
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities =
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false);
        if (video) capabilities.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        return MediaCodecInfoBuilder.newBuilder().setName("decoder." + format.getString(MediaFormat.KEY_MIME))
                .setIsEncoder(false).setCapabilities(capabilities.build()).build();
    }

    @Test
    public void licenceRequestFailsWithAndWithoutSession() {
        List<String> events = new ArrayList<>();
        OqeeDrmCallback callback = new OqeeDrmCallback(new FreeApiClient(new CredentialStore(app)),
                new OqeeDrmCallback.Listener() {
                    @Override public void onLicenseRequestStarted() { events.add("started"); }
                    @Override public void onLicenseRequestSucceeded(int responseSize) { events.add("succeeded"); }
                    @Override public void onLicenseRequestFailed(Throwable error) { events.add("failed " + error.getMessage()); }
                });
        ExoMediaDrm.KeyRequest request = new ExoMediaDrm.KeyRequest(new byte[] {1, 2, 3}, "");
        for (long expiresAt : new long[] {0L, System.currentTimeMillis() / 1000L + 3600}) {
            if (expiresAt > 0) saveSession(expiresAt);
            try {
                callback.executeKeyRequest(C.WIDEVINE_UUID, request);
                fail("licence accepted");
            } catch (MediaDrmCallbackException expected) {
                // Le serveur de licence de remplacement refuse toujours.
            }
        }
        assertEquals(List.of("started", "failed Compte Free non connecté",
                "started", "failed Licence refusée (HTTP 403)"), events);
    }
}
