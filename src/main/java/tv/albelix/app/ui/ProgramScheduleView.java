/*
 * Draws a horizontal TV schedule strip for one channel: a heading with the channel name and
 * current time, program blocks spread along a time axis, and a cursor at the present moment.
 * Callers feed it through showLoading or setPrograms, which replace the list and status text and
 * request a redraw. onDraw keeps the programs overlapping the next four hours, derives a time
 * window from them, and maps seconds to x positions. While the view is attached, a self-reposting
 * runnable invalidates it every 30 seconds so the clock and cursor advance. Program times are Unix
 * seconds, compared against currentTimeMillis divided by 1000.
 */
package tv.albelix.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tv.albelix.app.model.ProgramInfo;

public final class ProgramScheduleView extends View {
    /**
     * Four hours in seconds (14400); programs starting at or after now plus this are left out.
     */
    private static final long HORIZON_SECONDS = 4L * 60L * 60L;
    /**
     * Cap on drawn blocks; visiblePrograms stops collecting once it has this many, in list order.
     */
    private static final int MAX_PROGRAMS = 8;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint blockPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint headingPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint timePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.FRENCH);
    /**
     * Reposts itself after each redraw request, so a single post starts a 30-second loop that only
     * removeCallbacks ends.
     */
    private final Runnable clockTick = new Runnable() {
        @Override
        public void run() {
            invalidate();
            postDelayed(this, 30_000L);
        }
    };

    /**
     * Always a fresh list owned by this view, so later changes to the caller's list don't reach
     * the drawing.
     */
    private List<ProgramInfo> programs = new ArrayList<>();
    private String channelName = "";
    /**
     * Drawn in place of the blocks when no program is visible; setPrograms empties it when the
     * list is non-empty.
     */
    private String status = "Sélectionnez une chaîne pour afficher son programme.";

    public ProgramScheduleView(Context context) {
        super(context);
        setFocusable(false);
        backgroundPaint.setColor(Color.rgb(12, 27, 47));
        cursorPaint.setColor(Color.rgb(66, 232, 245));
        cursorPaint.setStrokeWidth(dp(3));
        headingPaint.setColor(Color.rgb(183, 201, 220));
        headingPaint.setTextSize(sp(12));
        headingPaint.setFakeBoldText(true);
        timePaint.setColor(Color.rgb(137, 229, 238));
        timePaint.setTextSize(sp(11));
        timePaint.setFakeBoldText(true);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextSize(sp(13));
        titlePaint.setFakeBoldText(true);
    }

    public void showLoading(String name) {
        channelName = name == null ? "" : name;
        programs = new ArrayList<>();
        status = "Chargement du guide…";
        invalidate();
    }

    public void setPrograms(String name, List<ProgramInfo> loadedPrograms) {
        channelName = name == null ? "" : name;
        programs = loadedPrograms == null ? new ArrayList<ProgramInfo>() : new ArrayList<>(loadedPrograms);
        status = programs.isEmpty() ? "Guide des programmes indisponible." : "";
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps a repeated attach from running two overlapping loops.
        removeCallbacks(clockTick);
        postDelayed(clockTick, 30_000L);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(clockTick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float width = getWidth();
        final float height = getHeight();
        final float radius = dp(10);
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, backgroundPaint);

        final long now = System.currentTimeMillis() / 1000L;
        String heading = "PROGRAMMES";
        if (!channelName.isEmpty()) heading += "  •  " + channelName;
        heading += "  •  MAINTENANT " + timeFormat.format(new Date(now * 1000L));
        canvas.drawText(heading, dp(14), dp(18), headingPaint);

        List<ProgramInfo> visible = visiblePrograms(now);
        if (visible.isEmpty()) {
            canvas.drawText(status, dp(14), dp(51), titlePaint);
            return;
        }

        // Starts at the earlier of now and the first visible entry's start, so a program already
        // running extends left of the cursor; for example, now 1000 with a first start of 400
        // gives windowStart 400.
        long windowStart = Math.min(now, visible.get(0).start);
        // The +1 keeps the span positive; the loop then widens windowEnd to the latest visible
        // end. Programs 400–1800 and 1800–5000 give a window of 400–5000, duration 4600.
        long windowEnd = windowStart + 1;
        for (ProgramInfo program : visible) windowEnd = Math.max(windowEnd, program.end);
        long windowDuration = Math.max(1L, windowEnd - windowStart);

        float rowLeft = dp(10);
        float rowRight = width - dp(10);
        float rowTop = dp(27);
        float rowBottom = height - dp(8);
        float rowWidth = Math.max(1, rowRight - rowLeft);

        for (int index = 0; index < visible.size(); index++) {
            ProgramInfo program = visible.get(index);
            // Linear mapping x = rowLeft + (t − windowStart) × rowWidth / duration, with times
            // clamped to the window; with rowWidth 460 and the window above, a start at 1800 lands
            // at rowLeft + 140.
            float left = rowLeft + (Math.max(windowStart, program.start) - windowStart)
                    * rowWidth / windowDuration;
            float right = rowLeft + (Math.min(windowEnd, program.end) - windowStart)
                    * rowWidth / windowDuration;
            // A very short program still gets a 2dp sliver instead of a zero or negative width.
            right = Math.max(left + dp(2), right);
            // Half-open interval: a program ending exactly now is not highlighted.
            boolean current = program.start <= now && now < program.end;
            blockPaint.setColor(current ? Color.rgb(30, 91, 112)
                    : (index % 2 == 0 ? Color.rgb(24, 47, 72) : Color.rgb(29, 55, 82)));
            RectF rectangle = new RectF(left + dp(1), rowTop, right - dp(1), rowBottom);
            canvas.drawRoundRect(rectangle, dp(6), dp(6), blockPaint);

            float availableTextWidth = Math.max(0, rectangle.width() - dp(12));
            // Blocks with under 18dp of room get no text at all.
            if (availableTextWidth < dp(18)) continue;
            // Clipping to the block keeps the time label, which is not ellipsized, from spilling
            // into neighbours; restoreToCount drops the clip before the next block.
            int save = canvas.save();
            canvas.clipRect(rectangle);
            float textX = rectangle.left + dp(6);
            canvas.drawText(timeFormat.format(new Date(program.start * 1000L)),
                    textX, rowTop + dp(15), timePaint);
            CharSequence title = TextUtils.ellipsize(program.title, titlePaint,
                    availableTextWidth, TextUtils.TruncateAt.END);
            canvas.drawText(title.toString(), textX, rowTop + dp(34), titlePaint);
            canvas.restoreToCount(save);
        }

        if (windowStart <= now && now <= windowEnd) {
            float x = rowLeft + (now - windowStart) * rowWidth / windowDuration;
            // The cursor is a vertical line plus a downward triangle 10dp wide straddling the top
            // edge of the row.
            canvas.drawLine(x, rowTop - dp(3), x, rowBottom, cursorPaint);
            Path marker = new Path();
            marker.moveTo(x - dp(5), rowTop - dp(3));
            marker.lineTo(x + dp(5), rowTop - dp(3));
            marker.lineTo(x, rowTop + dp(4));
            marker.close();
            canvas.drawPath(marker, cursorPaint);
        }
    }

    /**
     * Keeps programs overlapping [now, now + 4h) in list order; a program ending exactly now or
     * starting exactly at the horizon is dropped.
     */
    private List<ProgramInfo> visiblePrograms(long now) {
        List<ProgramInfo> visible = new ArrayList<>();
        long horizon = now + HORIZON_SECONDS;
        for (ProgramInfo program : programs) {
            if (program.end <= now || program.start >= horizon) continue;
            visible.add(program);
            if (visible.size() >= MAX_PROGRAMS) break;
        }
        return visible;
    }

    /**
     * dp scales by screen density; sp uses scaledDensity, so text sizes also follow the user's
     * font scale.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float sp(float value) {
        return value * getResources().getDisplayMetrics().scaledDensity;
    }
}
