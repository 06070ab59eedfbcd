/*
 * Shows a channel preview as a poster image that a muted live video can replace. show resets to
 * the poster for a new channel. play records a URL and prepares a MediaPlayer once the
 * TextureView's surface exists, either immediately or later from onSurfaceTextureAvailable. A
 * generation counter, bumped by show and stop, works with the current player reference so that
 * callbacks from superseded players are discarded. Playback errors fall back to the poster with an
 * image status.
 */
package tv.albelix.app.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import tv.albelix.app.R;
import tv.albelix.app.data.ImageLoader;
import tv.albelix.app.model.Channel;

public final class PreviewPlayerView extends FrameLayout implements TextureView.SurfaceTextureListener {
    private final ImageLoader imageLoader;
    private final ImageView poster;
    private final TextureView video;
    private final TextView status;
    /**
     * Holds the current MediaPlayer. Callbacks compare against this field to tell whether their
     * player is still current.
     */
    private MediaPlayer player;
    /**
     * URL waiting for a surface. show and stop clear it, but it survives prepare, so a recreated
     * surface starts the same preview again.
     */
    private String pendingUrl;
    /**
     * Each prepare captures this value. If prepare captured 3 and show then raised it to 4, the
     * prepared callback sees 3 != 4 and releases its player instead of starting it.
     */
    private int generation;

    public PreviewPlayerView(Context context, ImageLoader imageLoader) {
        super(context);
        this.imageLoader = imageLoader;
        setBackgroundResource(R.drawable.preview_background);
        setClipToOutline(true);
        setPadding(dp(3), dp(3), dp(3), dp(3));

        poster = new ImageView(context);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(poster, new LayoutParams(MATCH_PARENT, MATCH_PARENT));

        video = new TextureView(context);
        video.setSurfaceTextureListener(this);
        video.setVisibility(INVISIBLE);
        addView(video, new LayoutParams(MATCH_PARENT, MATCH_PARENT));

        status = new TextView(context);
        status.setText("APERÇU IMAGE");
        status.setTextSize(11);
        status.setTextColor(Color.WHITE);
        status.setGravity(Gravity.CENTER);
        status.setBackgroundColor(Color.argb(190, 7, 16, 31));
        status.setPadding(dp(10), 0, dp(10), 0);
        LayoutParams statusParams = new LayoutParams(WRAP_CONTENT, dp(28), Gravity.BOTTOM | Gravity.START);
        statusParams.leftMargin = dp(8);
        statusParams.bottomMargin = dp(8);
        addView(status, statusParams);
    }

    public void show(Channel channel) {
        generation++;
        pendingUrl = null;
        releasePlayer();
        video.setVisibility(INVISIBLE);
        poster.setVisibility(VISIBLE);
        // A null programme gives an empty string, and a null picture URL stays null. Both fall
        // back to the channel icon.
        String imageUrl = channel.program == null ? "" : channel.program.pictureUrl;
        imageLoader.load(poster, imageUrl != null && !imageUrl.isEmpty() ? imageUrl : channel.iconUrl);
        // Only updates the label from previewUrl. Playback starts only when play is called.
        status.setText(channel.previewUrl == null ? "APERÇU IMAGE" : "APERÇU DISPONIBLE");
    }

    public void play(String url) {
        // Null or empty URLs are ignored and leave the current state untouched.
        if (url == null || url.isEmpty()) return;
        pendingUrl = url;
        // Without an available surface, onSurfaceTextureAvailable picks up pendingUrl later.
        if (video.isAvailable()) prepare(url, generation);
    }

    public void stop() {
        generation++;
        pendingUrl = null;
        releasePlayer();
        video.setVisibility(INVISIBLE);
        poster.setVisibility(VISIBLE);
    }

    private void prepare(String url, int requestedGeneration) {
        releasePlayer();
        status.setText("CHARGEMENT APERÇU…");
        MediaPlayer candidate = new MediaPlayer();
        // The player is assigned before setup so the listeners and releasePlayer already treat it
        // as current.
        player = candidate;
        try {
            candidate.setAudioStreamType(AudioManager.STREAM_MUSIC);
            candidate.setVolume(0f, 0f);
            Surface surface = new Surface(video.getSurfaceTexture());
            candidate.setSurface(surface);
            surface.release();
            candidate.setDataSource(url);
            candidate.setOnPreparedListener(prepared -> {
                // Either check alone can reject: a later show or stop changes generation, and a
                // later prepare replaces player.
                if (requestedGeneration != generation || prepared != player) {
                    prepared.release();
                    return;
                }
                prepared.setVolume(0f, 0f);
                video.setVisibility(VISIBLE);
                poster.setVisibility(INVISIBLE);
                status.setText("APERÇU EN DIRECT  •  SANS SON");
                prepared.start();
            });
            // Errors from superseded players are ignored but still return true. Returning true
            // marks the error as handled, so MediaPlayer does not also call an
            // OnCompletionListener.
            candidate.setOnErrorListener((failed, what, extra) -> {
                if (failed == player) {
                    releasePlayer();
                    video.setVisibility(INVISIBLE);
                    poster.setVisibility(VISIBLE);
                    status.setText("APERÇU IMAGE");
                }
                return true;
            });
            candidate.prepareAsync();
        } catch (Exception ignored) {
            releasePlayer();
            status.setText("APERÇU IMAGE");
        }
    }

    private void releasePlayer() {
        // The field is cleared before release, so later callbacks from this player no longer match
        // it. A RuntimeException from reset is swallowed so that release still runs.
        MediaPlayer current = player;
        player = null;
        if (current == null) return;
        try { current.reset(); } catch (RuntimeException ignored) {}
        current.release();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Uses the current generation, so a surface that appears after show or play starts the
        // preview that is pending now.
        if (pendingUrl != null) prepare(pendingUrl, generation);
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets TextureView release the SurfaceTexture itself. pendingUrl is kept,
        // so a new surface restarts the preview.
        releasePlayer();
        return true;
    }

    @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

    /**
     * Converts dp to pixels rounded to the nearest integer, for example dp(28) at density 2.0
     * gives 56.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
