/*
 * Tests AutoMediaService through a media3 MediaBrowser connected the way a car host connects.
 * connect() creates the service, registers its binder with the shadow application for the
 * service's component, and builds the browser from a SessionToken for that component, so every
 * test calls connect() before using browser. Each asynchronous answer passes through get(), which
 * advances the main looper until the future completes. One test also builds MainActivity first, to
 * check that a favourite set on screen appears in the car's folders. tearDown releases the
 * browser, destroys the service and then stops ApiStandIn.
 */
package tv.albelix.app.auto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionError;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import tv.albelix.app.Idle;
import tv.albelix.app.MainActivity;
import tv.albelix.app.Views;
import tv.albelix.app.data.AuthSession;
import tv.albelix.app.data.CredentialStore;
import tv.albelix.app.ui.ChannelCardView;
import tv.albelix.stubs.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class AutoMediaServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiStandIn api;
    private ServiceController<AutoMediaService> service;
    private MediaBrowser browser;

    @Before
    public void setUp() throws Exception {
        api = ApiStandIn.start();
    }

    @After
    public void tearDown() {
        // Null checks are needed because setUp creates neither object, so a test that fails before
        // connect() leaves them unset.
        if (browser != null) browser.release();
        if (service != null) service.destroy();
        api.stop();
    }

    /** Connects a MediaBrowser to the service as the car does. */
    private void connect(boolean signedIn) throws Exception {
        // The saved session expires one hour from now, in epoch seconds, so it is still valid when
        // the service is created on the next line.
        if (signedIn) new CredentialStore(app).save(new AuthSession("jeton", "", "Alice", System.currentTimeMillis() / 1000L + 3600));
        service = Robolectric.buildService(AutoMediaService.class).create();
        ComponentName name = new ComponentName(app, AutoMediaService.class);
        // Robolectric does not start services on bindService. This call makes bindings to the
        // component receive the binder that onBind returns for the library-service action, which
        // is the binding the MediaBrowser makes.
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.get().onBind(new Intent(MediaLibraryService.SERVICE_INTERFACE)));
        browser = get(new MediaBrowser.Builder(app, new SessionToken(app, name)).buildAsync());
    }

    /**
     * Idle.until runs the main looper until the future is done, so future.get() then returns at
     * once instead of blocking.
     */
    private static <T> T get(ListenableFuture<T> future) throws Exception {
        Idle.until(future::isDone);
        return future.get();
    }

    private List<String> children(String parentId) throws Exception {
        // Page 0 of size 100 holds every folder or channel here. Each item becomes "mediaId title
        // subtitle", for example "folder:all Toutes les chaînes 9 chaînes".
        LibraryResult<ImmutableList<MediaItem>> result = get(browser.getChildren(parentId, 0, 100, null));
        List<String> items = new ArrayList<>();
        for (MediaItem item : result.value) items.add(item.mediaId + " " + item.mediaMetadata.title + " " + item.mediaMetadata.subtitle);
        return items;
    }

    /**
     * search() only starts the search. The matching items are then fetched with getSearchResult,
     * page 0 of size 50.
     */
    private List<String> search(String query) throws Exception {
        get(browser.search(query, null));
        List<String> ids = new ArrayList<>();
        for (MediaItem item : get(browser.getSearchResult(query, 0, 50, null)).value) ids.add(item.mediaId);
        return ids;
    }

    @Test
    public void signedOutRootAsksForTheAccount() throws Exception {
        connect(false);
        LibraryResult<MediaItem> root = get(browser.getLibraryRoot(null));
        // A signed-out car gets an authentication-expired error whose message asks the user to
        // connect their account.
        assertEquals(SessionError.ERROR_SESSION_AUTHENTICATION_EXPIRED, root.resultCode);
        assertTrue(root.sessionError.message.startsWith("Connectez votre compte Free"));
    }

    @Test
    public void browsesFoldersAndSearches() throws Exception {
        connect(true);
        assertEquals("root", get(browser.getLibraryRoot(null)).value.mediaId);
        // The first three folders come in a fixed order. Favourites and recents are empty in a
        // fresh store, and "all" counts 9 channels: the 10 of the plan minus the one without a
        // DASH stream.
        List<String> folders = children("root");
        assertEquals(List.of("folder:favorites Favoris 0 chaîne", "folder:recents Récentes 0 chaîne",
                "folder:all Toutes les chaînes 9 chaînes"), folders.subList(0, 3));
        // L'Équipe has no DASH stream, so the sport category has nothing to play in the car.
        assertFalse(folders.stream().anyMatch(folder -> folder.startsWith("folder:category:sport")));
        assertTrue(folders.contains("folder:category:news Information 2 chaînes"));
        assertTrue(folders.stream().anyMatch(folder -> folder.startsWith("folder:program:")));
        // An unknown folder id is reported as a bad value rather than as an empty list.
        assertEquals(SessionError.ERROR_BAD_VALUE, get(browser.getChildren("folder:inconnu", 0, 10, null)).resultCode);

        List<String> all = children("folder:all");
        // A channel title is "number  •  name". The cut right after " TF1" ignores the programme
        // subtitle that follows, which changes with the time of day.
        assertEquals("channel:1 1  •  TF1", all.get(0).substring(0, all.get(0).indexOf(" TF1") + 4));
        // A word search and a channel-number search each return exactly one channel.
        assertEquals(List.of("channel:27"), search("info"));
        assertEquals(List.of("channel:15"), search("15"));
        // The text after the title prefix is TF1's current programme. Searching for it checks that
        // programme titles are searchable too.
        String tf1Programme = all.get(0).substring("channel:1 1  •  TF1 ".length());
        assertTrue(search(tf1Programme).contains("channel:1"));
    }

    @Test
    public void playingAChannelQueuesItsNeighboursAndRecordsARecent() throws Exception {
        connect(true);
        // Playing one channel queues every playable channel, 9 in all. Channel 5 is fourth, at
        // index 3, after channels 1, 2 and 3.
        browser.setMediaItem(new MediaItem.Builder().setMediaId("channel:5").build());
        Idle.until(() -> browser.getMediaItemCount() == 9);
        assertEquals(3, browser.getCurrentMediaItemIndex());
        // The service's own player is read here because its current item carries the stream URI
        // and DRM configuration checked below.
        MediaItem current = service.get().onGetSession(null).getPlayer().getCurrentMediaItem();
        assertEquals(Uri.parse("https://api-proxad.oqee.net/playlist/v1/live/live-5/1/live.mpd"), current.localConfiguration.uri);
        assertEquals(C.WIDEVINE_UUID, current.localConfiguration.drmConfiguration.scheme);
        // The recent entry is written asynchronously after playback starts, so the folder is
        // polled. children() throws checked exceptions, which the lambda has to wrap.
        Idle.until(() -> {
            try {
                return children("folder:recents").size() == 1;
            } catch (Exception error) {
                throw new AssertionError(error);
            }
        });
        assertTrue(children("folder:recents").get(0).startsWith("channel:5 "));
        // The return-to-live custom command, sent with empty extras, must be accepted.
        SessionResult live = get(browser.sendCustomCommand(
                new SessionCommand("tv.albelix.app.command.RETURN_TO_LIVE", Bundle.EMPTY), Bundle.EMPTY));
        assertEquals(SessionResult.RESULT_SUCCESS, live.resultCode);
    }

    @Test
    public void favouriteFromTheChannelScreenAppearsInTheCar() throws Exception {
        // The long press on Arte's card (id 7) stores the favourite before the service is created,
        // and the car's favourites folder then lists that channel.
        View screen = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
        Idle.until(() -> !Views.all(screen, ChannelCardView.class).isEmpty());
        for (ChannelCardView card : Views.all(screen, ChannelCardView.class)) {
            if (card.getChannel().id.equals("7")) card.performLongClick();
        }
        connect(true);
        List<String> favorites = children("folder:favorites");
        assertEquals(1, favorites.size());
        assertTrue(favorites.get(0).startsWith("channel:7 7  •  Arte"));
    }

    @Test
    public void artworkIsReadableThroughTheProvider() throws Exception {
        connect(true);
        MediaItem tf1 = get(browser.getItem("channel:1")).value;
        Uri artwork = tf1.mediaMetadata.artworkUri;
        // Artwork is served under the content authority with the channel id as the last segment.
        // Reading it back through the ContentResolver must give the four-byte PNG signature.
        assertEquals("content://tv.albelix.app.artwork/channel/1", artwork.toString());
        try (InputStream input = app.getContentResolver().openInputStream(artwork)) {
            byte[] signature = new byte[4];
            assertEquals(4, input.read(signature));
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, signature);
        }
        try {
            // An id never registered with the provider makes the open fail with
            // FileNotFoundException.
            app.getContentResolver().openInputStream(AutoArtworkProvider.artworkUri(app, "inconnue"));
            fail("unknown artwork opened");
        } catch (FileNotFoundException expected) {
            // Aucune chaîne n'a été enregistrée sous cet identifiant.
        }
    }
}
