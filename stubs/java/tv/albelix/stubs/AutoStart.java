package tv.albelix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionToken;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import tv.albelix.app.Idle;
import tv.albelix.app.auto.AutoMediaService;
import tv.albelix.app.data.CredentialStore;
import tv.albelix.app.data.FreeApiClient;

/**
 * Start of the Android Auto service on this machine, where no car runs: Robolectric creates
 * AutoMediaService and a media3 MediaBrowser plays the car's part against it, with the app's hosts
 * routed to ApiStandIn. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoStart {
    private MediaBrowser browser;

    @Test
    public void start() throws Exception {
        ApiStandIn api = ApiStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AutoMediaService> service = Robolectric.buildService(AutoMediaService.class).create();
        try {
            ComponentName name = new ComponentName(app, AutoMediaService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(name,
                    service.get().onBind(new Intent(MediaLibraryService.SERVICE_INTERFACE)));
            browser = get(new MediaBrowser.Builder(app, new SessionToken(app, name)).buildAsync());

            LibraryResult<MediaItem> signedOut = get(browser.getLibraryRoot(null));
            System.out.println("Sans compte : " + signedOut.sessionError.message);
            new FreeApiClient(new CredentialStore(app)).signIn("demo@free.fr", "direct-2026");
            System.out.println("Connecté : " + new CredentialStore(app).read().profileName);

            System.out.println("\n" + get(browser.getLibraryRoot(null)).value.mediaMetadata.title);
            List<MediaItem> folders = children("root");
            for (MediaItem folder : folders) {
                System.out.println("  " + folder.mediaMetadata.title + " (" + folder.mediaMetadata.subtitle + ")");
            }
            for (String prefix : new String[] {"folder:category:", "folder:program:"}) {
                for (MediaItem folder : folders) {
                    if (!folder.mediaId.startsWith(prefix)) continue;
                    print(folder.mediaMetadata.title.toString(), children(folder.mediaId));
                    break;
                }
            }
            for (String query : new String[] {"info", "27"}) {
                get(browser.search(query, null));
                print("Recherche « " + query + " »", get(browser.getSearchResult(query, 0, 50, null)).value);
            }

            browser.setMediaItem(new MediaItem.Builder().setMediaId("channel:5").build());
            // The browser shows the requested item at once; the service then answers with its queue.
            Player player = service.get().onGetSession(null).getPlayer();
            Idle.until(() -> player.getMediaItemCount() > 0 && browser.getMediaItemCount() == player.getMediaItemCount());
            System.out.println("\nFile d'attente : " + browser.getMediaItemCount() + " chaînes");
            for (int index = 0; index < browser.getMediaItemCount(); index++) {
                System.out.println((index == browser.getCurrentMediaItemIndex() ? "▶ " : "  ")
                        + browser.getMediaItemAt(index).mediaMetadata.title);
            }
            MediaItem current = player.getCurrentMediaItem();
            System.out.println("En cours : " + current.mediaMetadata.title + " • " + current.localConfiguration.uri);

            int live = get(browser.sendCustomCommand(
                    new SessionCommand("tv.albelix.app.command.RETURN_TO_LIVE", Bundle.EMPTY), Bundle.EMPTY)).resultCode;
            System.out.println("Revenir au direct : " + (live == 0 ? "accepté" : "code " + live));

            MediaItem tf1 = get(browser.getItem("channel:1")).value;
            try (InputStream artwork = app.getContentResolver().openInputStream(tf1.mediaMetadata.artworkUri)) {
                System.out.println("Logo de TF1 : " + tf1.mediaMetadata.artworkUri + " • " + artwork.readAllBytes().length + " octets");
            }
        } finally {
            if (browser != null) browser.release();
            service.destroy();
            api.stop();
        }
    }

    private List<MediaItem> children(String parentId) throws Exception {
        LibraryResult<ImmutableList<MediaItem>> result = get(browser.getChildren(parentId, 0, 100, null));
        return result.value;
    }

    private static void print(String title, List<MediaItem> items) {
        System.out.println("\n" + title);
        for (MediaItem item : items) {
            System.out.println("  " + item.mediaMetadata.title + " — " + item.mediaMetadata.subtitle);
        }
    }

    private static <T> T get(ListenableFuture<T> future) throws Exception {
        Idle.until(future::isDone);
        return future.get();
    }
}
