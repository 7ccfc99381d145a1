package com.valvavio.FeelMyLoveMarathi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import feedserver.FeedServer;

/**
 * Runs the app under Robolectric against the feed server stand-in on this machine, where
 * R.string.valvavio points.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FeedTestBase {
    private static HttpServer server;

    @BeforeClass
    public static void startFeedServer() throws Exception {
        server = FeedServer.start(8080);
    }

    @AfterClass
    public static void stopFeedServer() {
        server.stop(0);
    }

    /** Runs the main looper, while Volley's threads answer, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** Lets the screen's requests come back and its animations run to their end. */
    public static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /**
     * Scrolls the list to its end, as the user would, and returns where the page that the
     * fragment then loads was inserted: {position, count}.
     */
    public static int[] scrollToEndAndGetInsert(final RecyclerView list) throws Exception {
        final int[] inserted = {-1, 0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] = positionStart;
                inserted[1] = itemCount;
            }
        });
        list.scrollBy(0, 1000000);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return inserted[0] >= 0;
            }
        });
        return inserted;
    }

    /** The list of a fragment. */
    public static RecyclerView listOf(Fragment fragment) {
        return lists(fragment.getView()).get(0);
    }

    /** The lists of a screen, in view order. */
    public static List<RecyclerView> lists(View view) {
        List<RecyclerView> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    private static void collect(View view, List<RecyclerView> found) {
        if (view instanceof RecyclerView) {
            found.add((RecyclerView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** Builds the screen that the activity has just started, from its intent, as Android would. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Taps the menu row of the launcher and builds the screen it starts. */
    public static <T extends Activity> ActivityController<T> openFromMenu(Activity home, int row, Class<T> type) {
        home.findViewById(row).performClick();
        return follow(home, type);
    }

    /** The screen's fragment of that type. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError(type + " is not shown");
    }

    /** Waits for the picture that the view loads; the image loader hands bitmaps on after 100 ms. */
    public static Bitmap pictureOf(ImageView view) throws Exception {
        for (int i = 0; i < 100 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue("no picture", view.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
