package com.valvavio.FeelMyLoveMarathi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.valvavio.FeelMyLoveMarathi.Activities.Main2Activity;
import com.valvavio.FeelMyLoveMarathi.Fragments.MySiteFragment;
import com.valvavio.FeelMyLoveMarathi.Model.StatusItem;
import com.valvavio.hindiStatus.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import feedserver.FeedServer;

/**
 * Runs the app under Robolectric against the feed server stand-in on this machine, where
 * R.string.valvavio points.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FeedTestBase {
    private static HttpServer server;
    /**
     * Must match the FileProvider authority the app declares. The URIs sent to other apps are
     * checked against it.
     */
    private static final String AUTHORITY = "com.valvavio.hindiStatus.com.valvavio.FeelMyLoveMarathi.Model.GenericFileProvider";

    @BeforeClass
    public static void startFeedServer() throws Exception {
        // Started once per test class on port 8080, where R.string.valvavio points. The port must
        // be free.
        server = FeedServer.start(8080);
    }

    @AfterClass
    public static void stopFeedServer() {
        // 0 stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    /**
     * FileProvider keeps its roots in a static cache, while each test gets its own external
     * storage: clear it, as a new process would start.
     */
    @Before
    public void clearFileProviderRoots() {
        // Found by its private name, so a support library that renames the field fails here.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Runs the main looper, while Volley's threads answer, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds with a 50 ms sleep each, about 10 seconds, before the test fails.
        for (int i = 0; i < 200; i++) {
            // Idles first, so callbacks already posted run before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** Lets the screen's requests come back and its animations run to their end. */
    public static void settle() throws Exception {
        // Ten rounds of 50 ms give network answers about half a second to arrive. Then five
        // seconds of looper time let animations finish.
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
        // -1 marks that nothing has been inserted yet. The wait ends at the first insert.
        final int[] inserted = {-1, 0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] = positionStart;
                inserted[1] = itemCount;
            }
        });
        // The distance is far beyond any list's length, so the scroll lands at the end.
        list.scrollBy(0, 1000000);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return inserted[0] >= 0;
            }
        });
        return inserted;
    }

    /**
     * Opens the launcher, taps the menu row (of MySiteFragment), and builds the screen the row
     * starts from the started intent, as Android would.
     */
    public static <T extends Activity> T openFromMenu(int rowId, Class<T> screen) {
        // Builds a new launcher on each call.
        return openFromMenu(Robolectric.buildActivity(MainActivity.class).setup().get(), rowId, screen).get();
    }

    /** Waits until every list of the screen holds at least the given number of items. */
    public static void waitForLists(final Activity activity, final int size) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<RecyclerView> found = lists(activity.getWindow().getDecorView());
                for (RecyclerView list : found) {
                    // A list that is still empty or short keeps the wait going.
                    if (list.getAdapter().getItemCount() < size) return false;
                }
                // A screen that has no lists yet does not count as ready.
                return !found.isEmpty();
            }
        });
    }

    /** The screen's fragment of that type. */
    public static <T> T fragmentOf(FragmentActivity activity, Class<T> type) {
        // getFragments lists only the fragments added to this manager, not their child fragments.
        // The first match wins.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    /**
     * Selects the tab, scrolls its list down, selects the tab again and checks the list is back
     * at its first row (positions 0 and 1 of a two-column grid).
     */
    public static void assertReselectScrollsToTop(TabLayout tabs, int tab, Fragment fragment) throws Exception {
        tabs.getTabAt(tab).select();
        settle();
        RecyclerView list = listOf(fragment);
        // Position 30 lies well past the first row, so afterwards the first visible child is past
        // position 1.
        list.scrollToPosition(30);
        settle();
        // Checks that the scroll moved at all. Otherwise the final check would pass without
        // proving anything.
        assertTrue(list.getChildAdapterPosition(list.getChildAt(0)) > 1);
        // Selecting the tab that is already selected counts as a reselect.
        tabs.getTabAt(tab).select();
        settle();
        assertTrue(fragment.getClass().getSimpleName(), list.getChildAdapterPosition(list.getChildAt(0)) <= 1);
    }

    /**
     * Rotates the screen, which Android rebuilds with the fragments it restores, and checks that
     * reselecting each tab (the first at position firstTab) scrolls the list it shows to the top.
     */
    public static void assertReselectAfterRotationScrollsToTop(ActivityController<? extends FragmentActivity> screen, int firstTab, Class<?>... tabs) throws Exception {
        // recreate yields a new activity whose fragments come from the saved state.
        FragmentActivity activity = screen.recreate().get();
        // 50 items per list, enough to scroll to position 30.
        waitForLists(activity, 50);
        TabLayout tabLayout = (TabLayout) activity.findViewById(R.id.tab_layout);
        for (int t = 0; t < tabs.length; t++) {
            // Tab positions follow the order of tabs, starting at firstTab.
            assertReselectScrollsToTop(tabLayout, firstTab + t, (Fragment) fragmentOf(activity, tabs[t]));
        }
    }

    /**
     * Detaches and attaches the fragment, as a pager does with a page that leaves its window and
     * comes back: its list must come back inside its pull-to-refresh layout.
     */
    public static void assertListComesBackInItsSwipeLayout(Fragment fragment) {
        RecyclerView list = listOf(fragment);
        // commitNow applies each step at once, so the view is rebuilt before the checks.
        fragment.getFragmentManager().beginTransaction().detach(fragment).commitNow();
        fragment.getFragmentManager().beginTransaction().attach(fragment).commitNow();
        assertTrue(fragment.getClass().getSimpleName(), fragment.getView() instanceof SwipeRefreshLayout);
        assertSame(fragment.getClass().getSimpleName(), list, listOf(fragment));
    }

    /** The list of a fragment. */
    public static RecyclerView listOf(Fragment fragment) {
        // Takes the first list in view order. A fragment with no list throws
        // IndexOutOfBoundsException.
        return lists(fragment.getView()).get(0);
    }

    /** The lists of a screen, in view order. */
    public static List<RecyclerView> lists(View view) {
        List<RecyclerView> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    private static void collect(View view, List<RecyclerView> found) {
        // Recursion stops at a list, so lists nested inside a list are not collected.
        if (view instanceof RecyclerView) {
            found.add((RecyclerView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** The items of a text feed fragment (or ImageFeedFragment3) once its list shows its first page. */
    public static List<StatusItem> loadedItems(final Fragment fragment) throws Exception {
        // The list is read once. The wait relies on the fragment filling this same list rather
        // than replacing the field.
        final List<StatusItem> items = ReflectionHelpers.getField(fragment, "items");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Equal counts mean the adapter shows every loaded item.
                return !items.isEmpty() && listOf(fragment).getAdapter().getItemCount() == items.size();
            }
        });
        settle();
        return items;
    }

    /** Types the word into the menu's search box, presses the keyboard's search action and opens the screen it starts. */
    public static SearchSubsActivity searchFromMenu(FragmentActivity main, String word) {
        EditText box = fragmentOf(main, MySiteFragment.class).getView().findViewById(R.id.searchEditText);
        box.setText(word);
        // Fires the action through the box's editor listener, as the keyboard would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return follow(main, SearchSubsActivity.class).get();
    }

    /** Taps the text of the card at the position and opens the detail screen it starts. */
    public static Main2Activity openDetail(AppCompatActivity from, RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        settle();
        // findViewHolderForAdapterPosition returns null for a card that is not laid out, hence the
        // scroll and settle first.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.icon).performClick();
        Main2Activity detail = follow(from, Main2Activity.class).get();
        settle();
        return detail;
    }

    /** The view of the pager's page at the position. */
    public static View page(Main2Activity detail, int position) {
        // FragmentPagerAdapter tags its pages "android:switcher:" + pager id + ":" + position.
        // Only pages the pager has created are found.
        return detail.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position).getView();
    }

    /** Builds the screen that the activity has just started, from its intent, as Android would. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        // Takes the next started intent off the queue, so each started screen is followed once.
        // The intent is null when nothing was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start, resume and makes the screen visible.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Taps the menu row of the launcher and builds the screen it starts. */
    public static <T extends Activity> ActivityController<T> openFromMenu(Activity home, int row, Class<T> type) {
        home.findViewById(row).performClick();
        return follow(home, type);
    }

    /** Waits for the picture that the view loads; the image loader hands bitmaps on after 100 ms. */
    public static Bitmap pictureOf(ImageView view) throws Exception {
        // At most 100 rounds, each advancing looper time by 100 ms: about 10 s of looper time and
        // 5 s of real time.
        for (int i = 0; i < 100 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue("no picture", view.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** What the chooser that the activity has just opened offers to send. */
    public static Intent chosen(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A chooser carries the intent it offers in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The sent stream is a file provider URI, readable by the receiver, that resolves to the saved file. */
    public static void assertStreams(File saved, Intent sent, Context context) {
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(AUTHORITY, uri.getAuthority());
        // Without this flag the receiving app could not read the content URI.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying through the resolver checks that the URI resolves to the saved file, matching
        // both name and size.
        try (Cursor file = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(saved.getName(), file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(saved.length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}
