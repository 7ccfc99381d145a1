/*
 * Checks the ads of every screen: each shows its banner and hides it once destroyed. The category,
 * trend, image and name screens load an interstitial at once, show it on each timer tick, load the
 * next after it closes, and cancel the timer when stopped. Screens are reached by tapping the
 * launcher's menu rows and following the intents they start, except the name screen, which is
 * built directly. The interstitial, the timer and its task are read from the activities' private
 * fields.
 */
package com.valvavio.FeelMyLoveMarathi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.ads.InterstitialAd;
import com.valvavio.FeelMyLoveMarathi.Activities.ImagesSubsActivity;
import com.valvavio.FeelMyLoveMarathi.Activities.Main2Activity;
import com.valvavio.FeelMyLoveMarathi.Activities.ReaderSubsActivity;
import com.valvavio.FeelMyLoveMarathi.Activities.TrendSubsActivity;
import com.valvavio.FeelMyLoveMarathi.Activities.nameActivity;
import com.valvavio.FeelMyLoveMarathi.Fragments.LatestFeedFragment;
import com.valvavio.hindiStatus.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

/** The banner of every screen, and the interstitial of the category and name screens. */
public class AdsTest extends FeedTestBase {

    /**
     * Reads the private interstitialAd field; the wait below treats null as not yet created.
     */
    private static InterstitialAd interstitial(Activity screen) {
        return ReflectionHelpers.getField(screen, "interstitialAd");
    }

    @Test
    public void everyScreenLoadsItsBannerAndDestroysItOnExit() throws Exception {
        // Home stays alive for the whole test, because every menu row is tapped on it.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        screens.add(home);
        ActivityController<ReaderSubsActivity> reader = openFromMenu(home.get(), R.id.row_blog_posts, ReaderSubsActivity.class);
        screens.add(reader);
        screens.add(openFromMenu(home.get(), R.id.row_trendSTatus, TrendSubsActivity.class));
        screens.add(openFromMenu(home.get(), R.id.row_blog_posts1, ImagesSubsActivity.class));
        ((EditText) home.get().findViewById(R.id.searchEditText)).setText("love");
        // The search row starts SearchSubsActivity with the word typed into the menu's search box
        // just before.
        screens.add(openFromMenu(home.get(), R.id.search_container, SearchSubsActivity.class));
        final RecyclerView statuses = listOf(fragmentOf(reader.get(), LatestFeedFragment.class));
        // The detail screen is opened from a real status card, so the reader's latest feed must
        // first show at least one item from the feed server.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return statuses.getAdapter().getItemCount() > 0;
            }
        });
        // Tapping the card's title starts the detail screen; follow builds it from that intent.
        statuses.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.titleText).performClick();
        screens.add(follow(reader.get(), Main2Activity.class));
        // no screen opens it; built as Android would start it
        screens.add(Robolectric.buildActivity(nameActivity.class).setup());

        for (ActivityController<? extends Activity> screen : screens) {
            View banner = screen.get().findViewById(R.id.adView1);
            String name = screen.get().getClass().getSimpleName();
            assertEquals(name, View.VISIBLE, banner.getVisibility());
            // The banner is looked up before the exit, so the same view is checked after destroy.
            screen.pause().stop().destroy();
            assertEquals(name, View.GONE, banner.getVisibility());
        }
    }

    @Test
    public void adScreensOfferAnInterstitialAtOnceAndEveryMinuteWhileStarted() throws Exception {
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The search screen is left out: only these four screens are checked for an interstitial.
        List<ActivityController<? extends Activity>> screens = Arrays.asList(
                openFromMenu(home, R.id.row_blog_posts, ReaderSubsActivity.class),
                openFromMenu(home, R.id.row_trendSTatus, TrendSubsActivity.class),
                openFromMenu(home, R.id.row_blog_posts1, ImagesSubsActivity.class),
                Robolectric.buildActivity(nameActivity.class).setup());
        for (ActivityController<? extends Activity> screen : screens) {
            final Activity activity = screen.get();
            String name = activity.getClass().getSimpleName();
            // at once: none is loaded yet, so one is loaded
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return interstitial(activity) != null && interstitial(activity).isLoaded();
                }
            });
            // the tick has run and stays scheduled to repeat (cancel() tells; the minute itself is
            // private to java.util), so it is run here as the timer would run it a minute later
            TimerTask tick = ReflectionHelpers.getField(activity, "refreshTask");
            // cancel() returns true only while the task still has a run pending, which for a
            // repeating task shows it was scheduled to run again.
            assertTrue(name, tick.cancel());

            // the loaded one is shown, and when it closes the next one loads
            InterstitialAd shown = interstitial(activity);
            // Once the tick has shown the ad, that ad no longer reports itself as loaded.
            tick.run();
            assertFalse(name, shown.isLoaded());
            // Idling the main looper delivers the close callback, which must replace the field
            // with a new interstitial that is loaded.
            shadowOf(Looper.getMainLooper()).idle();
            assertNotSame(name, shown, interstitial(activity));
            assertTrue(name, interstitial(activity).isLoaded());

            // stopped: the timer is cancelled
            screen.pause().stop();
            Timer timer = ReflectionHelpers.getField(activity, "refreshTimer");
            // Timer.schedule throws IllegalStateException once the timer is cancelled, so the call
            // succeeds only if onStop left the timer running.
            try {
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                    }
                }, 0);
                fail(name + " still ticks");
            } catch (IllegalStateException cancelled) {
                // expected
            }
            screen.destroy();
        }
    }
}
