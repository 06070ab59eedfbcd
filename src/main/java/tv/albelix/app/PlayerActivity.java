/*
 * Plays one live channel full-screen as a DRM-protected DASH stream through Media3 ExoPlayer, with
 * every view built in code. onCreate reads the intent extras and builds the view tree first. It
 * then checks the stored session and the stream id, and only then creates the player with Widevine
 * multi-session DRM. When start-over is allowed it also fetches the channel guide. While the
 * controller is visible, a one-second runnable converts player positions to wall-clock time
 * through the live offset, refreshing the clock panel and the previous/next program strip.
 * License, load and DRM events fill a rolling diagnostic panel that is hidden once playback is
 * ready.
 */
package tv.albelix.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaDrm;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.OptIn;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TimeBar;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tv.albelix.app.data.AuthSession;
import tv.albelix.app.data.CatalogRepository;
import tv.albelix.app.data.CredentialStore;
import tv.albelix.app.data.FreeApiClient;
import tv.albelix.app.model.ProgramInfo;
import tv.albelix.app.player.OqeeDrmCallback;

/**
 * The class uses Media3 APIs marked unstable, such as the DRM session manager, analytics listener
 * and decoder fallback, so the opt-in is made once for every member.
 */
@OptIn(markerClass = UnstableApi.class)
public final class PlayerActivity extends Activity {
    /**
     * Intent extra keys read by onCreate and buildInterface. A missing or empty dash id stops
     * setup with an error, and a channel number of 0 or less drops the number prefix from the
     * label.
     */
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_DASH_ID = "dash_id";
    public static final String EXTRA_CHANNEL_NAME = "channel_name";
    public static final String EXTRA_CHANNEL_NUMBER = "channel_number";
    /**
     * Defaults to false when absent; when false the guide is never loaded and the program strip
     * stays hidden.
     */
    public static final String EXTRA_START_OVER_ALLOWED = "start_over_allowed";

    /**
     * Preferences file for subtitle choices; the key is the prefix plus the dash id, so each
     * stream keeps its own on/off state.
     */
    private static final String PLAYBACK_PREFERENCES = "channel_playback_settings";
    private static final String SUBTITLES_KEY_PREFIX = "subtitles_";
    /**
     * How far playback must trail the wall clock before the return-to-live button is enabled; 25 s
     * behind enables it, 15 s behind keeps it dimmed.
     */
    private static final long LIVE_EDGE_THRESHOLD_MS = 20_000L;

    private PlayerView playerView;
    private TextView channelLabel;
    private TextView status;
    private TextView diagnostic;
    private TextView retryButton;
    private LinearLayout statusPanel;
    private LinearLayout timelineClockPanel;
    private TextView timelinePositionClock;
    private TextView timelineLiveClock;
    /**
     * Null until startPlayer runs and again after onDestroy, so every callback and delayed task
     * checks it before use.
     */
    private ExoPlayer player;
    private String channelId;
    private CatalogRepository guideRepository;
    private boolean startOverAllowed;
    /**
     * Mirrors the controller's visibility; it gates both the overlays and whether the updater
     * runnable reschedules itself.
     */
    private boolean controllerVisible;
    /**
     * While true, updateTimelineClock leaves the position text alone, so the scrub preview from
     * showTimelinePosition is not overwritten by the periodic refresh.
     */
    private boolean timelineScrubbing;
    private LinearLayout programNavigation;
    private TextView previousProgramButton;
    private TextView nextProgramButton;
    private TextView programPlaybackLabel;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts empty so the isEmpty checks work before the guide arrives; it is replaced wholesale
     * on the UI thread, and its start/end values are in seconds.
     */
    private List<ProgramInfo> channelPrograms = Collections.emptyList();
    /**
     * Targets for the previous/next buttons, recomputed by updateProgramNavigation, with -1
     * meaning no target; the click listeners read them at click time.
     */
    private int previousProgramIndex = -1;
    private int nextProgramIndex = -1;
    /**
     * Refreshes both overlays and reposts itself. The visibility listener removes pending copies
     * before posting, so one chain runs at a time.
     */
    private final Runnable programNavigationUpdater = new Runnable() {
        @Override public void run() {
            updateTimelineClock();
            updateProgramNavigation();
            // The chain ends as soon as the controller hides; the visibility listener starts it
            // again on the next show.
            if (controllerVisible) mainHandler.postDelayed(this, 1000L);
        }
    };
    /**
     * Set in startPlayer from MediaDrm; "L3" selects the SD caps, and the value is appended to
     * error details.
     */
    private String widevineSecurityLevel = "inconnu";
    /**
     * Counts license requests so each diagnostic line carries its sequence number.
     */
    private int licenseRequestCount;
    /**
     * Rolling buffer behind the diagnostic text, capped at eight lines and touched only inside
     * runOnUiThread.
     */
    private final List<String> diagnosticLines = new ArrayList<>();
    /**
     * Each flag makes its milestone log only once per activity, however many later loads complete.
     */
    private boolean manifestLoaded;
    private boolean videoSegmentLoaded;
    private boolean audioSegmentLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for the whole time this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Applied here and again in onResume, because the system bars can come back while the
        // activity is in the background.
        enterImmersiveMode();

        channelId = getIntent().getStringExtra(EXTRA_CHANNEL_ID);
        startOverAllowed = getIntent().getBooleanExtra(EXTRA_START_OVER_ALLOWED, false);
        // Views must exist before the early returns below, since showAccountRequired and showError
        // write to them.
        buildInterface();

        CredentialStore credentialStore = new CredentialStore(this);
        AuthSession session = credentialStore.read();
        // Without a usable session, nothing else runs: no player and no guide, only the prompt to
        // open the account screen.
        if (session == null || !session.isUsable()) {
            showAccountRequired("Connectez d’abord votre compte Free.");
            return;
        }
        String dashId = getIntent().getStringExtra(EXTRA_DASH_ID);
        // Without a stream id no manifest URI can be built, so only the error panel is shown.
        if (dashId == null || dashId.isEmpty()) {
            showError("Cette chaîne ne fournit pas de flux TV compatible.");
            return;
        }
        // The player is created before the guide loads, because updateProgramNavigation shows
        // nothing while the player is null.
        startPlayer(dashId, new FreeApiClient(credentialStore));
        loadChannelGuide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        enterImmersiveMode();
        // Resumes playback; the player is null when onCreate returned early.
        if (player != null) player.play();
    }

    @Override
    protected void onPause() {
        // Pausing before super stops audio and video as soon as the activity leaves the
        // foreground.
        if (player != null) player.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops the updater and every delayed refresh posted on mainHandler, so none of them run
        // after release.
        mainHandler.removeCallbacksAndMessages(null);
        // The repository exists only when start-over was allowed and a channel id was given.
        if (guideRepository != null) guideRepository.shutdown();
        // The view is detached before release so it no longer references the player.
        if (playerView != null) playerView.setPlayer(null);
        if (player != null) {
            player.release();
            // Clearing the field makes the null checks in later callbacks skip their work.
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A centre or Enter key press reveals the controller; the event is still passed to super
        // so the focused button also receives it.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                && playerView != null) {
            playerView.showController();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Stacks the player, the bottom program strip, the bottom-left clock panel, the top-left
     * channel label and the centred status panel in one FrameLayout. Views added later draw above
     * earlier ones.
     */
    private void buildInterface() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        playerView = new PlayerView(this);
        playerView.setUseController(true);
        // The controller appears only on key presses or showController calls, and it hides after
        // eight seconds.
        playerView.setControllerAutoShow(false);
        playerView.setControllerShowTimeoutMs(8_000);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        playerView.setShowSubtitleButton(true);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // This listener is the only place the one-second updater starts. On show it refreshes at
        // once and schedules the next tick; on hide it removes pending ticks and hides both
        // overlays.
        playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
            controllerVisible = visibility == View.VISIBLE;
            mainHandler.removeCallbacks(programNavigationUpdater);
            if (controllerVisible) {
                updateTimelineClock();
                updateProgramNavigation();
                mainHandler.postDelayed(programNavigationUpdater, 1000L);
            } else if (programNavigation != null) {
                programNavigation.setVisibility(View.GONE);
                if (timelineClockPanel != null) {
                    timelineClockPanel.setVisibility(View.GONE);
                }
            }
        });
        root.addView(playerView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        programNavigation = new LinearLayout(this);
        programNavigation.setOrientation(LinearLayout.HORIZONTAL);
        programNavigation.setGravity(Gravity.CENTER_VERTICAL);
        programNavigation.setPadding(dp(24), dp(8), dp(24), dp(8));
        // Semi-transparent dark background so the video stays visible behind the strip.
        programNavigation.setBackgroundColor(Color.argb(210, 7, 16, 31));
        programNavigation.setVisibility(View.GONE);

        previousProgramButton = programButton("◀  Programme précédent");
        previousProgramButton.setId(View.generateViewId());
        // The index is read when clicked, so updates made after the view was built take effect.
        previousProgramButton.setOnClickListener(view -> seekToProgram(previousProgramIndex));
        programNavigation.addView(previousProgramButton,
                new LinearLayout.LayoutParams(0, dp(54), 1));

        programPlaybackLabel = text("", 15, Color.WHITE, Typeface.BOLD);
        programPlaybackLabel.setGravity(Gravity.CENTER);
        programPlaybackLabel.setSingleLine(true);
        programPlaybackLabel.setEllipsize(TextUtils.TruncateAt.END);
        // With weights 1, 1.35 and 1, the label gets about 40% of the row width and each button
        // about 30%.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, dp(54), 1.35f);
        labelParams.setMargins(dp(16), 0, dp(16), 0);
        programNavigation.addView(programPlaybackLabel, labelParams);

        nextProgramButton = programButton("Programme suivant  ▶");
        nextProgramButton.setId(View.generateViewId());
        nextProgramButton.setOnClickListener(view -> seekToProgram(nextProgramIndex));
        // Explicit D-pad links let left and right move between the two program buttons.
        previousProgramButton.setNextFocusRightId(nextProgramButton.getId());
        nextProgramButton.setNextFocusLeftId(previousProgramButton.getId());
        programNavigation.addView(nextProgramButton,
                new LinearLayout.LayoutParams(0, dp(54), 1));

        FrameLayout.LayoutParams navigationParams = new FrameLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        // The strip sits 108 dp above the bottom edge, with 40 dp side margins.
        navigationParams.setMargins(dp(40), 0, dp(40), dp(108));
        root.addView(programNavigation, navigationParams);

        // Hides the library's relative time text but keeps its layout space; the wall-clock panel
        // shows absolute times instead.
        View relativeTimeline = playerView.findViewById(androidx.media3.ui.R.id.exo_time);
        if (relativeTimeline != null) relativeTimeline.setVisibility(View.INVISIBLE);

        timelineClockPanel = new LinearLayout(this);
        timelineClockPanel.setOrientation(LinearLayout.HORIZONTAL);
        timelineClockPanel.setGravity(Gravity.CENTER_VERTICAL);
        timelineClockPanel.setPadding(dp(18), 0, dp(18), 0);
        timelineClockPanel.setVisibility(View.GONE);
        timelinePositionClock = text("Lecture --:--", 15, Color.WHITE, Typeface.BOLD);
        timelineClockPanel.addView(timelinePositionClock);
        TextView clockSeparator = text("  /  ", 15, Color.rgb(169, 183, 203), Typeface.NORMAL);
        timelineClockPanel.addView(clockSeparator);
        // A focusable chip whose enabled state and time text updateLiveButton rewrites on each
        // refresh.
        timelineLiveClock = programButton("Revenir au direct  •  --:--");
        timelineLiveClock.setId(View.generateViewId());
        timelineLiveClock.setMinHeight(dp(40));
        timelineLiveClock.setOnClickListener(view -> returnToLive());
        // From either program button, pressing down focuses the live button; pressing up from it
        // returns to the previous-program button.
        previousProgramButton.setNextFocusDownId(timelineLiveClock.getId());
        nextProgramButton.setNextFocusDownId(timelineLiveClock.getId());
        timelineLiveClock.setNextFocusUpId(previousProgramButton.getId());
        timelineClockPanel.addView(timelineLiveClock);
        FrameLayout.LayoutParams clockParams = new FrameLayout.LayoutParams(
                WRAP_CONTENT, dp(48), Gravity.BOTTOM | Gravity.START);
        clockParams.leftMargin = dp(12);
        root.addView(timelineClockPanel, clockParams);

        View progressBar = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
        // The scrub listener is attached only when the progress view is a TimeBar.
        if (progressBar instanceof TimeBar) {
            ((TimeBar) progressBar).addListener(new TimeBar.OnScrubListener() {
                @Override public void onScrubStart(TimeBar timeBar, long position) {
                    timelineScrubbing = true;
                    // Scrub positions are player positions; showTimelinePosition converts them to
                    // wall-clock time for the preview.
                    showTimelinePosition(position);
                }

                @Override public void onScrubMove(TimeBar timeBar, long position) {
                    showTimelinePosition(position);
                }

                @Override public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
                    timelineScrubbing = false;
                    // The clock refresh waits 150 ms instead of running at once, giving the player
                    // time to report the position after the scrub.
                    mainHandler.postDelayed(() -> updateTimelineClock(), 150L);
                }
            });
        }

        channelLabel = text("", 20, Color.WHITE, Typeface.BOLD);
        channelLabel.setPadding(dp(28), dp(14), dp(28), dp(14));
        channelLabel.setBackgroundColor(Color.argb(190, 7, 16, 31));
        FrameLayout.LayoutParams channelLabelParams = new FrameLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.START);
        channelLabelParams.setMargins(dp(24), dp(22), 0, 0);
        root.addView(channelLabel, channelLabelParams);

        statusPanel = new LinearLayout(this);
        statusPanel.setOrientation(LinearLayout.VERTICAL);
        statusPanel.setGravity(Gravity.CENTER);
        statusPanel.setPadding(dp(34), dp(24), dp(34), dp(24));
        statusPanel.setBackgroundColor(Color.argb(220, 7, 16, 31));
        status = text("Ouverture du direct…", 21, Color.WHITE, Typeface.BOLD);
        status.setGravity(Gravity.CENTER);
        status.setMaxWidth(dp(980));
        statusPanel.addView(status, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        diagnostic = text("", 14, Color.rgb(180, 205, 235), Typeface.NORMAL);
        diagnostic.setGravity(Gravity.START);
        diagnostic.setMaxWidth(dp(980));
        diagnostic.setVisibility(View.GONE);
        LinearLayout.LayoutParams diagnosticParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        diagnosticParams.topMargin = dp(14);
        statusPanel.addView(diagnostic, diagnosticParams);
        retryButton = text("Réessayer", 17, Color.rgb(7, 16, 31), Typeface.BOLD);
        retryButton.setGravity(Gravity.CENTER);
        retryButton.setFocusable(true);
        retryButton.setClickable(true);
        retryButton.setBackgroundResource(R.drawable.button_background);
        retryButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(dp(220), dp(56));
        retryParams.topMargin = dp(20);
        statusPanel.addView(retryButton, retryParams);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER);
        root.addView(statusPanel, statusParams);

        // Number 5 with name X gives "5  •  X". Number 0 drops the prefix, and a null name falls
        // back to a generic live label.
        int number = getIntent().getIntExtra(EXTRA_CHANNEL_NUMBER, 0);
        String name = getIntent().getStringExtra(EXTRA_CHANNEL_NAME);
        channelLabel.setText((number > 0 ? number + "  •  " : "")
                + (name == null ? "En direct" : name));
        setContentView(root);
    }

    /**
     * Skipped unless start-over is allowed and a channel id exists. The result is applied on the
     * UI thread. On error, channelPrograms stays empty, so the strip stays hidden.
     */
    private void loadChannelGuide() {
        if (!startOverAllowed || channelId == null || channelId.isEmpty()) return;
        guideRepository = new CatalogRepository(this);
        guideRepository.loadChannelGuide(channelId, new CatalogRepository.ChannelGuideCallback() {
            @Override public void onLoaded(List<ProgramInfo> programs) {
                runOnUiThread(() -> {
                    channelPrograms = programs;
                    updateProgramNavigation();
                });
            }

            @Override public void onError() { }
        });
    }

    /**
     * Hides the strip unless the controller is visible, start-over is allowed, the player exists
     * and programs are loaded. Otherwise it finds the program airing at the playback time and
     * recomputes both navigation targets.
     */
    private void updateProgramNavigation() {
        if (programNavigation == null) return;
        if (!controllerVisible || !startOverAllowed || player == null || channelPrograms.isEmpty()) {
            programNavigation.setVisibility(View.GONE);
            return;
        }
        long currentMillis = playbackTimeMs();
        // The lookup is done in seconds because ProgramInfo start and end are compared as seconds.
        int current = findProgramIndex(currentMillis / 1000L);
        // A playback time in a guide gap, or outside the guide, hides the strip.
        if (current < 0) {
            programNavigation.setVisibility(View.GONE);
            return;
        }
        ProgramInfo program = channelPrograms.get(current);
        programPlaybackLabel.setText(formatTime(program.start) + "–" + formatTime(program.end)
                + "  •  " + program.title);

        // Wall-clock time of player position 0. At playback 20:00:00 with position 3 600 000 ms,
        // this is 19:00:00, and a previous program starting at 18:55 gets no button.
        long oldestAvailableMillis = currentMillis - player.getCurrentPosition();
        previousProgramIndex = current > 0
                && channelPrograms.get(current - 1).start * 1000L >= oldestAvailableMillis
                ? current - 1 : -1;
        // The next program is offered only if it has already started in real time. With now at
        // 20:15, a program starting at 20:30 yields -1.
        nextProgramIndex = current + 1 < channelPrograms.size()
                && channelPrograms.get(current + 1).start * 1000L < System.currentTimeMillis()
                ? current + 1 : -1;
        updateProgramButton(previousProgramButton, previousProgramIndex, true);
        updateProgramButton(nextProgramButton, nextProgramIndex, false);
        programNavigation.setVisibility(View.VISIBLE);
    }

    /**
     * An unavailable button is disabled, unfocusable and drawn at 35% alpha with a generic title,
     * so D-pad focus skips it.
     */
    private void updateProgramButton(
            TextView button, int programIndex, boolean previous) {
        boolean available = programIndex >= 0;
        button.setEnabled(available);
        button.setFocusable(available);
        button.setAlpha(available ? 1f : 0.35f);
        String title = available ? channelPrograms.get(programIndex).title : "Programme";
        button.setText(previous ? "◀  " + title : title + "  ▶");
    }

    /**
     * Converts a wall-clock target into a player position by shifting the current position by the
     * time difference.
     */
    private void seekToProgram(int programIndex) {
        if (player == null || programIndex < 0 || programIndex >= channelPrograms.size()) return;
        ProgramInfo program = channelPrograms.get(programIndex);
        long programStartMillis = program.start * 1000L;
        // Land one second after the program start.
        long targetLivePositionMillis = programStartMillis + 1_000L;
        long playbackPositionMillis = playbackTimeMs();
        // Position 3 600 000 ms at playback time 20:00:00, seeking to a program starting 19:30:00:
        // the target is 19:30:01, the difference is −1 799 000 ms, and the new position is 1 801
        // 000 ms.
        long targetPositionMillis = player.getCurrentPosition()
                + targetLivePositionMillis - playbackPositionMillis;
        long duration = player.getDuration();
        // With a known duration the target is capped at one second before the end; the seek below
        // also clamps it to at least 0.
        if (duration != C.TIME_UNSET) {
            targetPositionMillis = Math.min(targetPositionMillis, Math.max(0L, duration - 1_000L));
        }
        player.seekTo(Math.max(0L, targetPositionMillis));
        player.play();
        // The label changes at once, while the full recomputation runs 400 ms later, after the
        // player reports the new position.
        programPlaybackLabel.setText(formatTime(program.start) + "–" + formatTime(program.end)
                + "  •  " + program.title);
        playerView.showController();
        mainHandler.postDelayed(this::updateProgramNavigation, 400L);
    }

    /**
     * Linear scan over half-open intervals [start, end) in seconds. The first match wins, and -1
     * means no program covers the time.
     */
    private int findProgramIndex(long timestamp) {
        for (int index = 0; index < channelPrograms.size(); index++) {
            ProgramInfo program = channelPrograms.get(index);
            if (program.start <= timestamp && timestamp < program.end) return index;
        }
        return -1;
    }

    /**
     * Playback wall-clock time is now minus the live offset: at 20:00:30 with a 30 000 ms offset
     * it returns 20:00:00. Without a player or a known offset it returns now.
     */
    private long playbackTimeMs() {
        if (player == null) return System.currentTimeMillis();
        long liveOffset = player.getCurrentLiveOffset();
        return liveOffset == C.TIME_UNSET
                ? System.currentTimeMillis()
                : System.currentTimeMillis() - liveOffset;
    }

    /**
     * Hides the panel when the controller is hidden or there is no player. Otherwise it shows the
     * panel, refreshing the text only when not scrubbing.
     */
    private void updateTimelineClock() {
        if (timelineClockPanel == null || !controllerVisible || player == null) {
            if (timelineClockPanel != null) timelineClockPanel.setVisibility(View.GONE);
            return;
        }
        if (!timelineScrubbing) {
            long positionMillis = playbackTimeMs();
            timelinePositionClock.setText("Lecture " + formatTimeMillis(positionMillis));
            updateLiveButton(positionMillis);
        }
        timelineClockPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Maps a scrub position to wall-clock time as playback time plus the scrub-to-current
     * difference; scrubbing 60 s back from 20:00:00 shows 19:59:00.
     */
    private void showTimelinePosition(long positionWithinBroadcast) {
        if (player == null) return;
        long absolutePositionMillis = playbackTimeMs()
                + positionWithinBroadcast - player.getCurrentPosition();
        timelinePositionClock.setText("Lecture " + formatTimeMillis(absolutePositionMillis));
        updateLiveButton(absolutePositionMillis);
        timelineClockPanel.setVisibility(View.VISIBLE);
    }

    /**
     * The button always shows the current wall time, and it is enabled only when playback trails
     * it by more than the threshold.
     */
    private void updateLiveButton(long positionMillis) {
        boolean behindLiveEdge = System.currentTimeMillis() - positionMillis > LIVE_EDGE_THRESHOLD_MS;
        timelineLiveClock.setEnabled(behindLiveEdge);
        timelineLiveClock.setFocusable(behindLiveEdge);
        timelineLiveClock.setAlpha(behindLiveEdge ? 1f : 0.45f);
        timelineLiveClock.setText("Revenir au direct  •  "
                + formatTimeMillis(System.currentTimeMillis()));
    }

    /**
     * Clears the scrubbing flag so periodic updates resume, then seeks to the window's default
     * position and resumes play. Both overlays refresh after 250 ms, once the player reports the
     * new position.
     */
    private void returnToLive() {
        if (player == null) return;
        timelineScrubbing = false;
        player.seekToDefaultPosition();
        player.play();
        playerView.showController();
        mainHandler.postDelayed(this::updateTimelineClock, 250L);
        mainHandler.postDelayed(this::updateProgramNavigation, 250L);
    }

    /**
     * Guide times are seconds, so they are scaled to milliseconds before formatting.
     */
    private String formatTime(long seconds) {
        return formatTimeMillis(seconds * 1000L);
    }

    private String formatTimeMillis(long milliseconds) {
        // A new formatter on each call, using 24-hour HH:mm in the device's default time zone.
        return new SimpleDateFormat("HH:mm", Locale.FRENCH).format(new Date(milliseconds));
    }

    /**
     * Shared chip style for the program buttons and the live button: single line, ellipsized,
     * focusable and clickable.
     */
    private TextView programButton(String value) {
        TextView button = text(value, 15, Color.WHITE, Typeface.BOLD);
        button.setTextColor(getColorStateList(R.color.chip_text));
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setPadding(dp(18), 0, dp(18), 0);
        button.setFocusable(true);
        button.setClickable(true);
        button.setBackgroundResource(R.drawable.chip_background);
        return button;
    }

    /**
     * Builds the DRM media source, the renderers and the track-selection rules, attaches the
     * listeners, then prepares the stream and queues a 12-second buffering check.
     */
    private void startPlayer(String dashId, FreeApiClient apiClient) {
        String manifestUri = "https://api-proxad.oqee.net/playlist/v1/live/"
                + dashId + "/1/live.mpd";
        // Read before the track parameters are built, because the L3 branch below depends on it.
        widevineSecurityLevel = readWidevineSecurityLevel();
        addDiagnostic("Widevine " + widevineSecurityLevel + " • DRM multi-clé activé");
        // The license callback reports each request's start, success with its byte count, and
        // failure into the diagnostics.
        OqeeDrmCallback licenseCallback = new OqeeDrmCallback(apiClient,
                new OqeeDrmCallback.Listener() {
                    @Override public void onLicenseRequestStarted() {
                        licenseRequestCount++;
                        addDiagnostic("Licence Free #" + licenseRequestCount + " demandée");
                    }

                    @Override public void onLicenseRequestSucceeded(int responseBytes) {
                        addDiagnostic("Licence Free reçue (" + responseBytes + " octets)");
                    }

                    @Override public void onLicenseRequestFailed(Throwable error) {
                        addDiagnostic("Échec licence : " + throwableSummary(error));
                    }
                });
        // The provider builds a Widevine session manager for each media item. Multi-session allows
        // several keys, and clear samples may play before their keys arrive.
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(this)
                .setDrmSessionManagerProvider(mediaItem ->
                        new DefaultDrmSessionManager.Builder()
                                .setUuidAndExoMediaDrmProvider(
                                        C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                                .setMultiSession(true)
                                .setPlayClearSamplesWithoutKeys(true)
                                .build(licenseCallback));
        // Fall back to another decoder when the preferred one fails to initialize.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true);
        player = new ExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory).build();
        // Subtitles default to off for a stream that has never been toggled.
        String subtitlePreferenceKey = SUBTITLES_KEY_PREFIX + dashId;
        boolean subtitlesEnabled = getSharedPreferences(
                PLAYBACK_PREFERENCES, MODE_PRIVATE)
                .getBoolean(subtitlePreferenceKey, false);
        // Stereo audio, per-channel subtitle choice, AVC video preferred.
        TrackSelectionParameters.Builder trackSelectionParameters =
                player.getTrackSelectionParameters().buildUpon()
                .setMaxAudioChannelCount(2)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                .setPreferredVideoMimeTypes(MimeTypes.VIDEO_H264);
        // The case-insensitive match also accepts "l3"; an unknown level gets no SD caps.
        if ("L3".equalsIgnoreCase(widevineSecurityLevel)) {
            // Software-only Widevine: cap video to SD resolution and bitrate.
            trackSelectionParameters
                    .setMaxVideoSize(1024, 576)
                    .setMaxVideoBitrate(2_000_000);
            status.setText("Chargement du direct en mode compatible Widevine L3…");
        }
        player.setTrackSelectionParameters(trackSelectionParameters.build());
        playerView.setPlayer(player);
        addPlaybackDiagnostics();
        // READY hides the whole status panel and hides the channel label 4 s later. BUFFERING
        // brings the panel back with a loading text and the diagnostics.
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_READY) {
                    status.setVisibility(View.GONE);
                    diagnostic.setVisibility(View.GONE);
                    retryButton.setVisibility(View.GONE);
                    statusPanel.setVisibility(View.GONE);
                    channelLabel.postDelayed(() -> channelLabel.setVisibility(View.GONE), 4_000L);
                } else if (playbackState == Player.STATE_BUFFERING) {
                    statusPanel.setVisibility(View.VISIBLE);
                    status.setVisibility(View.VISIBLE);
                    status.setText("Chargement du direct…");
                    diagnostic.setVisibility(View.VISIBLE);
                }
            }

            // The status shows a one-line summary, while the diagnostic area is replaced with the
            // full cause chain.
            @Override public void onPlayerError(PlaybackException error) {
                showError("Lecture refusée : " + errorDetail(error));
                showTechnicalError(error);
            }

            // Saves the text-track state whenever the parameters change, including through the
            // subtitle button. The key is per stream, so the next launch of this channel restores
            // it.
            @Override public void onTrackSelectionParametersChanged(
                    TrackSelectionParameters parameters) {
                boolean isEnabled = !parameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
                getSharedPreferences(PLAYBACK_PREFERENCES, MODE_PRIVATE)
                        .edit()
                        .putBoolean(subtitlePreferenceKey, isEnabled)
                        .apply();
            }
        });
        // Forcing the default license URI makes the given URI take precedence over any license URL
        // in the manifest.
        MediaItem.DrmConfiguration drmConfiguration = new MediaItem.DrmConfiguration.Builder(
                C.WIDEVINE_UUID)
                .setLicenseUri("https://license.oqee.net/api/v1/live/license/widevine")
                .setForceDefaultLicenseUri(true)
                .build();
        MediaItem mediaItem = new MediaItem.Builder()
                .setMediaId("live-" + dashId)
                .setUri(manifestUri)
                .setMimeType(MimeTypes.APPLICATION_MPD)
                .setDrmConfiguration(drmConfiguration)
                .build();
        player.setMediaItem(mediaItem);
        player.prepare();
        player.setPlayWhenReady(true);
        // Runs once, 12 s after prepare; if still buffering it logs the buffered amount in whole
        // seconds, so 7 500 ms shows as 7.
        status.postDelayed(() -> {
            if (player != null && player.getPlaybackState() == Player.STATE_BUFFERING) {
                long bufferedMilliseconds = player.getBufferedPosition()
                        - player.getCurrentPosition();
                addDiagnostic("Toujours en attente • tampon "
                        + bufferedMilliseconds / 1_000L + " s");
            }
        }, 12_000L);
    }

    /**
     * The else-if order means a manifest load never counts as a segment, and each flag keeps its
     * milestone to a single line.
     */
    private void addPlaybackDiagnostics() {
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override public void onLoadCompleted(
                    EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                if (mediaLoadData.dataType == C.DATA_TYPE_MANIFEST && !manifestLoaded) {
                    manifestLoaded = true;
                    addDiagnostic("Manifeste TV reçu");
                } else if (mediaLoadData.trackType == C.TRACK_TYPE_VIDEO && !videoSegmentLoaded) {
                    videoSegmentLoaded = true;
                    addDiagnostic("Premier segment vidéo reçu");
                } else if (mediaLoadData.trackType == C.TRACK_TYPE_AUDIO && !audioSegmentLoaded) {
                    audioSegmentLoaded = true;
                    addDiagnostic("Premier segment audio reçu");
                }
            }

            @Override public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo,
                    MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
                addDiagnostic("Échec réseau : " + throwableSummary(error));
            }

            // The session state is logged as the raw integer the library passes.
            @Override public void onDrmSessionAcquired(EventTime eventTime, int state) {
                addDiagnostic("Session DRM ouverte (état " + state + ")");
            }

            @Override public void onDrmKeysLoaded(EventTime eventTime) {
                addDiagnostic("Clés Widevine chargées");
            }

            @Override public void onDrmSessionManagerError(EventTime eventTime, Exception error) {
                addDiagnostic("Erreur DRM : " + throwableSummary(error));
            }

            @Override public void onAudioDecoderInitialized(EventTime eventTime,
                    String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                addDiagnostic("Décodeur audio : " + decoderName);
            }

            @Override public void onVideoDecoderInitialized(EventTime eventTime,
                    String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                addDiagnostic("Décodeur vidéo : " + decoderName);
            }

            @Override public void onRenderedFirstFrame(
                    EventTime eventTime, Object output, long renderTimeMs) {
                addDiagnostic("Première image affichée");
            }
        });
    }

    /**
     * Reuses the retry button as a link to the account screen. This activity finishes, so going
     * back does not return to a player without a session.
     */
    private void showAccountRequired(String message) {
        statusPanel.setVisibility(View.VISIBLE);
        status.setText(message);
        status.setVisibility(View.VISIBLE);
        retryButton.setText("Ouvrir Compte Free");
        retryButton.setVisibility(View.VISIBLE);
        retryButton.setOnClickListener(view -> {
            startActivity(new Intent(this, AccountActivity.class));
            finish();
        });
        retryButton.requestFocus();
    }

    /**
     * Turns the retry button into a way back to the channel list by finishing this activity.
     */
    private void showError(String message) {
        statusPanel.setVisibility(View.VISIBLE);
        status.setText(message);
        status.setVisibility(View.VISIBLE);
        retryButton.setText("Retour aux chaînes");
        retryButton.setVisibility(View.VISIBLE);
        retryButton.setOnClickListener(view -> finish());
        retryButton.requestFocus();
    }

    /**
     * Runs on the UI thread for callers on any thread. A ninth line drops the oldest, so only the
     * last eight show.
     */
    private void addDiagnostic(String line) {
        runOnUiThread(() -> {
            diagnosticLines.add(line);
            while (diagnosticLines.size() > 8) diagnosticLines.remove(0);
            diagnostic.setText(String.join("\n", diagnosticLines));
            diagnostic.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Walks up to five causes and shows three stack frames each. It replaces the displayed text
     * but not diagnosticLines, so the next addDiagnostic call shows the rolling list again.
     */
    private void showTechnicalError(Throwable error) {
        runOnUiThread(() -> {
            StringBuilder output = new StringBuilder();
            int depth = 0;
            Throwable current = error;
            while (current != null && depth < 5) {
                if (output.length() > 0) output.append("\ncausé par ");
                output.append(current.getClass().getName());
                if (current.getMessage() != null && !current.getMessage().isEmpty()) {
                    output.append(" : ").append(current.getMessage());
                }
                StackTraceElement[] elements = current.getStackTrace();
                for (int i = 0; i < Math.min(elements.length, 3); i++) {
                    output.append("\n  ").append(elements[i]);
                }
                current = current.getCause();
                depth++;
            }
            diagnostic.setText(output.toString());
            diagnostic.setVisibility(View.VISIBLE);
        });
    }

    /**
     * The code name comes from the outer PlaybackException, and the message from the deepest
     * cause, prefixed with its class name unless it already starts with it. The Widevine level is
     * appended at the end.
     */
    private String errorDetail(Throwable error) {
        Throwable root = error;
        while (root.getCause() != null) root = root.getCause();
        String code = error instanceof PlaybackException
                ? ((PlaybackException) error).getErrorCodeName() : error.getClass().getSimpleName();
        String message = root.getMessage();
        String rootName = root.getClass().getSimpleName();
        if (message == null || message.isEmpty()) message = rootName;
        else if (!message.startsWith(rootName)) message = rootName + " : " + message;
        return code + " — " + message + " — Widevine " + widevineSecurityLevel;
    }

    /**
     * Like errorDetail but without an error code: the deepest cause's class name, plus its message
     * when there is one.
     */
    private String throwableSummary(Throwable error) {
        Throwable root = error;
        while (root.getCause() != null) root = root.getCause();
        String message = root.getMessage();
        return root.getClass().getSimpleName()
                + (message == null || message.isEmpty() ? "" : " : " + message);
    }

    /**
     * Opens a temporary MediaDrm only to read its security level and releases it in finally. Any
     * exception, or a null or empty value, yields "inconnu", which skips the L3 caps.
     */
    private String readWidevineSecurityLevel() {
        try {
            MediaDrm drm = new MediaDrm(C.WIDEVINE_UUID);
            try {
                String level = drm.getPropertyString("securityLevel");
                return level == null || level.isEmpty() ? "inconnu" : level;
            } finally {
                drm.release();
            }
        } catch (Exception ignored) {
            return "inconnu";
        }
    }

    /**
     * Common text factory with a size in sp, a colour and a sans-serif typeface in the given
     * style.
     */
    private TextView text(String value, int sp, int color, int style) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans", style));
        return view;
    }

    /**
     * Sticky immersive mode hides the status and navigation bars; a swipe shows them briefly, then
     * they hide again.
     */
    private void enterImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Converts dp to pixels with rounding; at density 1.5, 24 dp becomes 36 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
