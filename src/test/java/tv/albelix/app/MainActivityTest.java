/*
 * Runs MainActivity under Robolectric on a landscape television screen while ApiStandIn serves the
 * catalogue over loopback, then reads the built screen through Views and waits on asynchronous
 * work through Idle. setUp starts the server, builds the activity and blocks until the live
 * catalogue has been shown. Each test then finds a ChannelCardView by channel name, acts on it and
 * checks the result: the headings and cards in the view tree, the text drawn by the schedule, the
 * favourites stored in shared preferences, or the Intent recorded for PlayerActivity. tearDown
 * stops the server after every test.
 */
package tv.albelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tv.albelix.app.model.Channel;
import tv.albelix.app.ui.ChannelCardView;
import tv.albelix.app.ui.ProgramScheduleView;
import tv.albelix.stubs.ApiStandIn;

/**
 * The qualifiers give a 960x540dp landscape TV screen. Legacy graphics mode is needed because the
 * schedule test reads the text drawn on a Canvas through Robolectric's shadow, which records that
 * text in this mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MainActivityTest {
    private ApiStandIn api;
    private Activity activity;
    private View root;

    @Before
    public void setUp() throws Exception {
        // The server must be running before the activity is built, because the catalogue load that
        // setup() starts connects to it.
        api = ApiStandIn.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.findViewById(android.R.id.content);
        // Waiting for the live source label means the catalogue came from the API. The cache and
        // asset fallbacks use other labels (see CatalogRepositoryTest).
        Idle.until(() -> Views.withText(root, "Catalogue Free en direct") != null);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /**
     * Linear search over every card in the tree. An unknown name throws an AssertionError carrying
     * that name, so a missing channel fails at the lookup rather than later with a null.
     */
    private ChannelCardView card(String name) {
        for (ChannelCardView card : Views.all(root, ChannelCardView.class)) {
            if (card.getChannel().name.equals(name)) return card;
        }
        throw new AssertionError(name);
    }

    @Test
    public void showsTheCatalogByCategoryWithProgrammeTitles() {
        List<String> texts = new ArrayList<>();
        for (TextView view : Views.texts(root)) texts.add(view.getText().toString());
        List<String> headings = List.of("Généralistes", "Information", "Sport", "Jeunesse", "Découverte");
        // Each heading must come after the previous one in layout order. previous starts at -1, so
        // indexOf's -1 for a missing heading fails the first check: Généralistes at index 0 passes
        // because 0 > -1.
        int previous = -1;
        for (String heading : headings) {
            assertTrue(heading, texts.indexOf(heading) > previous);
            previous = texts.indexOf(heading);
        }
        // M6 falls before the Information heading, so it sits in the first category, and Arte
        // comes after Découverte.
        assertTrue(texts.indexOf("M6") < texts.indexOf("Information"));
        assertTrue(texts.indexOf("Arte") > texts.indexOf("Découverte"));
        List<ChannelCardView> cards = Views.all(root, ChannelCardView.class);
        // Ten cards, one per channel of the live plan, including the sport channel.
        assertEquals(10, cards.size());
        for (ChannelCardView card : cards) {
            Channel channel = card.getChannel();
            assertTrue(channel.name, Views.withText(card, channel.program.title) != null);
        }
    }

    @Test
    public void focusingACardLoadsItsGuideIntoTheSchedule() {
        ChannelCardView card = card("Arte");
        card.requestFocus();
        assertTrue(card.isFocused());
        ProgramScheduleView schedule = Views.all(root, ProgramScheduleView.class).get(0);
        // The schedule paints its text onto a Canvas instead of using TextViews. Each poll
        // therefore renders it into a fresh bitmap of its own size and joins the drawn strings,
        // until the Arte header and the card's current programme title both appear, since the
        // guide loads asynchronously after the focus change.
        Idle.until(() -> {
            Canvas canvas = new Canvas(Bitmap.createBitmap(schedule.getWidth(), schedule.getHeight(), Bitmap.Config.ARGB_8888));
            schedule.draw(canvas);
            StringBuilder drawn = new StringBuilder();
            for (int index = 0; index < shadowOf(canvas).getTextHistoryCount(); index++) {
                drawn.append(shadowOf(canvas).getDrawnTextEvent(index).text).append('\n');
            }
            String text = drawn.toString();
            return text.contains("PROGRAMMES  •  Arte") && text.contains(card.getChannel().program.title);
        });
    }

    @Test
    public void longPressTogglesTheFavouriteThatTheCarReads() {
        ChannelCardView card = card("France 5");
        TextView star = Views.withText(card, "★");
        card.performLongClick();
        // Favourites are stored as channel ids, so France 5 shows up as "5". The star stays in the
        // tree and only its visibility changes.
        Set<String> favorites = activity.getSharedPreferences("free_twin_tv", 0).getStringSet("favorites", Set.of());
        assertEquals(Set.of("5"), favorites);
        assertEquals(View.VISIBLE, star.getVisibility());
        // A second long press removes the id again, leaving an empty set and a hidden star.
        card.performLongClick();
        assertTrue(activity.getSharedPreferences("free_twin_tv", 0).getStringSet("favorites", Set.of()).isEmpty());
        assertFalse(star.isShown());
    }

    @Test
    public void clickOpensThePlayerWithTheChannelsExtras() {
        card("France 2").performClick();
        // Robolectric records the Intent instead of starting PlayerActivity, so the extras can be
        // read from it directly.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra(PlayerActivity.EXTRA_CHANNEL_ID));
        // Each channel's DASH id and start-over flag come from the catalogue. France 2 allows
        // start-over, as CatalogRepositoryTest also checks.
        assertEquals("live-2", intent.getStringExtra(PlayerActivity.EXTRA_DASH_ID));
        assertEquals("France 2", intent.getStringExtra(PlayerActivity.EXTRA_CHANNEL_NAME));
        assertEquals(2, intent.getIntExtra(PlayerActivity.EXTRA_CHANNEL_NUMBER, 0));
        assertTrue(intent.getBooleanExtra(PlayerActivity.EXTRA_START_OVER_ALLOWED, false));
    }
}
