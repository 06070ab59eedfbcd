/*
 * Builds a focusable card for one channel entirely in code. It has a top artwork area, a dark
 * bottom strip with the name and current programme title, a channel number and a hidden favourite
 * star. When the programme has a picture, the artwork shows that picture cropped and the channel
 * icon moves to a top-end badge; otherwise the icon is shown inset. A progress bar is added
 * whenever a programme exists. Focus changes scale and raise the card, then are forwarded to an
 * optional detail listener.
 */
package tv.albelix.app.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import tv.albelix.app.R;
import tv.albelix.app.data.ImageLoader;
import tv.albelix.app.model.Channel;

public final class ChannelCardView extends FrameLayout {
    private final Channel channel;
    private final TextView favoriteView;
    /**
     * Optional and replaceable at any time, because the focus lambda reads this field on each
     * event.
     */
    private View.OnFocusChangeListener detailFocusListener;

    public ChannelCardView(Context context, Channel channel, ImageLoader imageLoader) {
        super(context);
        this.channel = channel;
        setId(View.generateViewId());
        // Takes D-pad focus but not focus in touch mode, so touching the card does not leave it
        // focused.
        setFocusable(true);
        setFocusableInTouchMode(false);
        setClickable(true);
        setLongClickable(true);
        setBackgroundResource(R.drawable.card_background);
        setClipChildren(true);
        setClipToPadding(true);
        // Outline clipping, which by default takes its shape from the background drawable, keeps
        // the full-width artwork inside the card's shape.
        setClipToOutline(true);
        setContentDescription(channel.number + " " + channel.name);
        setPadding(dp(8), dp(8), dp(8), dp(8));

        // Null and empty picture URLs both count as having no image. This one flag drives the
        // artwork's scale type, alpha, padding and source, and whether a logo badge is added.
        boolean hasProgramImage = channel.program != null
            && channel.program.pictureUrl != null
            && !channel.program.pictureUrl.isEmpty();

        ImageView artwork = new ImageView(context);
        artwork.setScaleType(hasProgramImage ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);
        artwork.setAlpha(hasProgramImage ? 0.88f : 1f);
        // Without a programme picture, the icon is inset by 24, 14, 24 and 8 dp and scaled to fit
        // inside that area.
        artwork.setPadding(hasProgramImage ? 0 : dp(24), hasProgramImage ? 0 : dp(14),
            hasProgramImage ? 0 : dp(24), hasProgramImage ? 0 : dp(8));
        LayoutParams artworkParams = new LayoutParams(MATCH_PARENT, dp(99), Gravity.TOP);
        addView(artwork, artworkParams);
        imageLoader.load(artwork, hasProgramImage ? channel.program.pictureUrl : channel.iconUrl);

        LinearLayout labels = new LinearLayout(context);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setGravity(Gravity.CENTER_VERTICAL);
        labels.setPadding(dp(9), dp(3), dp(9), dp(3));
        // Alpha 225 of 255 makes the strip about 88% opaque, so artwork behind it stays faintly
        // visible.
        labels.setBackgroundColor(Color.argb(225, 7, 16, 31));
        TextView title = text(channel.name, 14, Typeface.BOLD);
        title.setTextColor(Color.WHITE);
        title.setSingleLine(true);
        labels.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, dp(24)));
        // Falls back to "En direct" when no programme is known.
        TextView program = text(channel.program == null ? "En direct" : channel.program.title, 11, Typeface.NORMAL);
        program.setTextColor(Color.rgb(190, 207, 226));
        program.setSingleLine(true);
        labels.addView(program, new LinearLayout.LayoutParams(MATCH_PARENT, dp(19)));
        LayoutParams labelParams = new LayoutParams(MATCH_PARENT, dp(51), Gravity.BOTTOM);
        labelParams.bottomMargin = dp(3);
        addView(labels, labelParams);

        TextView number = text(String.valueOf(channel.number), 15, Typeface.BOLD);
        number.setTextColor(Color.WHITE);
        number.setShadowLayer(dp(4), 0, dp(1), Color.BLACK);
        LayoutParams numberParams = new LayoutParams(dp(48), dp(28), Gravity.START | Gravity.TOP);
        addView(number, numberParams);

        // Starts hidden. setFavorite toggles it between VISIBLE and INVISIBLE.
        favoriteView = text("★", 19, Typeface.BOLD);
        favoriteView.setTextColor(Color.rgb(66, 232, 245));
        favoriteView.setGravity(Gravity.END);
        favoriteView.setVisibility(INVISIBLE);
        LayoutParams favoriteParams = new LayoutParams(dp(38), dp(30), Gravity.END | Gravity.TOP);
        addView(favoriteView, favoriteParams);

        // The badge is added after the star at the same top-end corner. Children draw in the order
        // they are added, so the badge is drawn above the star where they overlap.
        if (hasProgramImage) {
            ImageView logo = new ImageView(context);
            logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            logo.setBackgroundColor(Color.argb(145, 7, 16, 31));
            logo.setPadding(dp(5), dp(3), dp(5), dp(3));
            LayoutParams logoParams = new LayoutParams(dp(70), dp(34), Gravity.END | Gravity.TOP);
            logoParams.topMargin = dp(2);
            logoParams.rightMargin = dp(2);
            addView(logo, logoParams);
            imageLoader.load(logo, channel.iconUrl);
        }

        if (channel.program != null) {
            ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(100);
            // Seconds are passed because progressPercent compares against start and end in
            // seconds. The bar is not kept in a field, so this value stays as computed at
            // construction.
            progress.setProgress(channel.program.progressPercent(System.currentTimeMillis() / 1000));
            progress.setProgressTintList(ColorStateList.valueOf(Color.rgb(66, 232, 245)));
            progress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(43, 61, 84)));
            LayoutParams progressParams = new LayoutParams(MATCH_PARENT, dp(4), Gravity.BOTTOM);
            addView(progress, progressParams);
        }

        // The focus animation runs first. Then the detail listener, if one is set, receives the
        // same view and focus flag.
        setOnFocusChangeListener((view, focused) -> {
            animateFocus(focused);
            if (detailFocusListener != null) detailFocusListener.onFocusChange(view, focused);
        });
    }

    public Channel getChannel() {
        return channel;
    }

    public void setFavorite(boolean favorite) {
        favoriteView.setVisibility(favorite ? VISIBLE : INVISIBLE);
    }

    public void setDetailFocusListener(View.OnFocusChangeListener listener) {
        detailFocusListener = listener;
    }

    /**
     * Cancelling first lets a quick focus toggle continue from the current scale. Cancelling a
     * running blur animation can fire its end callback and reset elevation to 0, so the 18 dp
     * elevation is set only after cancel(). setListener(null) clears the blur listener kept by the
     * shared ViewPropertyAnimator; otherwise it would drop the elevation when the grow animation
     * ends. On focus the card grows to 106.5% over 140 ms, and on blur it shrinks back over 110
     * ms.
     */
    private void animateFocus(boolean focused) {
        animate().cancel();
        if (focused) {
            setTranslationZ(dp(18));
            animate().scaleX(1.065f).scaleY(1.065f).setDuration(140).setListener(null).start();
        } else {
            animate().scaleX(1f).scaleY(1f).setDuration(110).setListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) { setTranslationZ(0f); }
            }).start();
        }
    }

    /**
     * Sizes are in sp, since setTextSize with a single argument uses scaled pixels.
     */
    private TextView text(String value, int sp, int style) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sp);
        view.setTypeface(Typeface.create("sans", style));
        return view;
    }

    /**
     * Converts dp to pixels rounded to the nearest integer. At density 1.5, dp(99) gives 148.5,
     * which rounds to 149.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
