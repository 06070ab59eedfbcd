/*
 * Supplies DRM key and provisioning exchanges for a media3 player. Key requests go through
 * FreeApiClient.acquireLicense and are reported to the Listener as started, then as either
 * succeeded with the response size or failed with the error. Provisioning requests are passed to a
 * plain HttpMediaDrmCallback.
 */
package tv.albelix.app.player;

import android.net.Uri;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;

import java.util.Collections;
import java.util.UUID;

import tv.albelix.app.data.FreeApiClient;

public final class OqeeDrmCallback implements MediaDrmCallback {
    public interface Listener {
        void onLicenseRequestStarted();
        void onLicenseRequestSucceeded(int responseSize);
        void onLicenseRequestFailed(Throwable error);
    }

    private final FreeApiClient apiClient;
    private final Listener listener;
    private final HttpMediaDrmCallback provisioningDelegate;

    public OqeeDrmCallback(FreeApiClient apiClient, Listener listener) {
        this.apiClient = apiClient;
        this.listener = listener;
        // Serves provisioning only, with a 10 s connect timeout and a 20 s read timeout. Key
        // requests never go through it.
        this.provisioningDelegate = new HttpMediaDrmCallback(
            "",
            false,
            new DefaultHttpDataSource.Factory()
                .setUserAgent("AlbeLixTV/1.2 Android")
                .setConnectTimeoutMs(10_000)
                .setReadTimeoutMs(20_000)
        );
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request)
        throws MediaDrmCallbackException {
        return provisioningDelegate.executeProvisionRequest(uuid, request);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request)
        throws MediaDrmCallbackException {
        listener.onLicenseRequestStarted();
        try {
            // request.getData() is the key request payload produced by the DRM session. The bytes
            // from the API client are returned unchanged as the license.
            byte[] response = apiClient.acquireLicense(request.getData());
            listener.onLicenseRequestSucceeded(response.length);
            return response;
        } catch (Exception error) {
            listener.onLicenseRequestFailed(error);
            DataSpec dataSpec = new DataSpec.Builder()
                .setUri("https://license.oqee.net/api/v1/live/license/widevine")
                .setHttpMethod(DataSpec.HTTP_METHOD_POST)
                .build();
            throw new MediaDrmCallbackException(
                dataSpec,
                Uri.parse("https://license.oqee.net/api/v1/live/license/widevine"),
                Collections.emptyMap(),
                0,
                error
            );
        }
    }
}
