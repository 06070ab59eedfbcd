package tv.albelix.app.auto;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tv.albelix.app.model.Channel;

/**
 * Serves channel logos to the car as content:// URIs, since the car cannot fetch the web URLs
 * itself. Each logo is downloaded once into the cache dir.
 */
public final class AutoArtworkProvider extends ContentProvider {
    private static final Map<String, String> ICON_URLS = new ConcurrentHashMap<>();

    public static void registerChannels(Context context, List<Channel> channels) {
        for (Channel channel : channels) {
            if (channel.iconUrl != null && !channel.iconUrl.isEmpty()) ICON_URLS.put(channel.id, channel.iconUrl);
        }
    }

    public static Uri artworkUri(Context context, String channelId) {
        return new Uri.Builder()
            .scheme("content")
            .authority(context.getPackageName() + ".artwork")
            .appendPath("channel")
            .appendPath(channelId)
            .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String channelId = uri.getLastPathSegment();
        String iconUrl = channelId == null ? null : ICON_URLS.get(channelId);
        if (iconUrl == null) throw new FileNotFoundException("Logo inconnu : " + uri);
        File file = new File(getContext().getCacheDir(), "artwork-" + channelId.replaceAll("[^A-Za-z0-9_-]", "_"));
        if (!file.isFile()) download(iconUrl, file);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Writes to a temporary file first, so a failed download never leaves a partial logo behind.
     */
    private void download(String address, File target) throws FileNotFoundException {
        File partial = new File(target.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            } finally {
                connection.disconnect();
            }
            if (!partial.renameTo(target)) throw new IOException("Cache illisible");
        } catch (IOException exception) {
            partial.delete();
            throw new FileNotFoundException("Logo indisponible : " + exception.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
