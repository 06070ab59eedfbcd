package tv.albelix.stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tv.albelix.app.Idle;
import tv.albelix.app.MainActivity;
import tv.albelix.app.Views;
import tv.albelix.app.ui.ChannelCardView;

/**
 * Start of the channel screen on this machine, where no Android TV runs: Robolectric hosts
 * MainActivity on a 1920x1080 TV screen, with the app's hosts routed to ApiStandIn. It prints the
 * screen's texts in order and writes target/channel-screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelScreenStart {
    @Test
    public void start() throws Exception {
        ApiStandIn api = ApiStandIn.start();
        try {
            // A TV is driven with the D-pad, so its window is never in touch mode.
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View root = activity.findViewById(android.R.id.content);
            Idle.until(() -> !Views.all(root, ChannelCardView.class).isEmpty() || Views.withText(root, "Catalogue indisponible") != null);
            // The first card takes the D-pad focus, as on the TV, which fills the preview and the guide.
            Views.all(root, ChannelCardView.class).get(0).requestFocus();
            Idle.until(() -> Views.all(root, ImageView.class).stream().allMatch(image -> image.getDrawable() != null));
            long guideDeadline = System.currentTimeMillis() + 1_500L;
            Idle.until(() -> System.currentTimeMillis() > guideDeadline);
            for (TextView text : Views.texts(root)) {
                if (text.isShown() && text.getText().length() > 0) System.out.println(text.getText());
            }

            View decor = activity.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1920, 1080);
            Bitmap screen = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(screen));
            try (OutputStream output = new FileOutputStream("target/channel-screen.png")) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            System.out.println("Capture : target/channel-screen.png");
        } finally {
            api.stop();
        }
    }
}
