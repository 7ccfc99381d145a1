/*
 * Starts MainActivity through start, which waits until every RecyclerView in the window holds at
 * least 50 items, then checks the six home feeds in FEEDS. The tests cover the title, seven tabs
 * and a visible banner, and 50 items per feed. They also cover appending an older page on scroll,
 * pull-to-refresh bringing back the newest items, and reselecting a tab scrolling its list to the
 * top, before and after a rotation. items reads each fragment's list by reflection, picking the
 * field name by fragment type.
 */
package com.valvavio.FeelMyLoveMarathi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valvavio.FeelMyLoveMarathi.Fragments.FeedFragment2;
import com.valvavio.FeelMyLoveMarathi.Fragments.FeedFragment3;
import com.valvavio.FeelMyLoveMarathi.Fragments.ImageFeedFragment;
import com.valvavio.FeelMyLoveMarathi.Fragments.ImageFeedFragment2;
import com.valvavio.FeelMyLoveMarathi.Fragments.StaggeredImageFragment;
import com.valvavio.FeelMyLoveMarathi.Fragments.VideoFeedFragment;
import com.valvavio.FeelMyLoveMarathi.Model.StatusItem;
import com.valvavio.hindiStatus.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

/** The launcher and its home feeds. */
public class MainActivityTest extends FeedTestBase {

    /**
     * The order matches tabs 1 to 6 in the reselect test, which pairs tab with FEEDS[tab - 1]; tab
     * 0 is not among them.
     */
    private static final Class<?>[] FEEDS = {ImageFeedFragment.class, VideoFeedFragment.class,
            ImageFeedFragment2.class, StaggeredImageFragment.class, FeedFragment2.class, FeedFragment3.class};

    private AppCompatActivity start() throws Exception {
        final AppCompatActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Every list in the view tree counts, not only those in FEEDS, so any list that
                // stays under 50 keeps the wait going.
                for (RecyclerView list : lists(activity.getWindow().getDecorView())) {
                    if (list.getAdapter().getItemCount() < 50) return false;
                }
                return true;
            }
        });
        return activity;
    }

    private static Fragment feed(AppCompatActivity activity, Class<?> type) {
        return (Fragment) fragmentOf(activity, type);
    }

    private static List<StatusItem> items(Fragment fragment) {
        // ImageFeedFragment and VideoFeedFragment keep their lists in feedItems; every other
        // fragment uses items.
        return ReflectionHelpers.getField(fragment, fragment instanceof ImageFeedFragment || fragment instanceof VideoFeedFragment ? "feedItems" : "items");
    }

    @Test
    public void startShowsTabsBannerAndFilledHomeFeeds() throws Exception {
        AppCompatActivity activity = start();
        assertEquals("Hindi Status", activity.getSupportActionBar().getTitle().toString());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        assertEquals(7, tabs.getTabCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView1).getVisibility());
        for (Class<?> type : FEEDS) {
            assertEquals(type.getSimpleName(), 50, listOf(feed(activity, type)).getAdapter().getItemCount());
            assertListComesBackInItsSwipeLayout(feed(activity, type));
        }
    }

    @Test
    public void homeFeedsAppendTheNextOlderPageAfterTheirItems() throws Exception {
        AppCompatActivity activity = start();
        for (Class<?> type : FEEDS) {
            Fragment fragment = feed(activity, type);
            List<StatusItem> items = items(fragment);
            // Timestamp of the last first-page item; the first appended item, at index 50, must be
            // older.
            long oldest = Long.parseLong(items.get(49).getTimestamp());
            int[] inserted = scrollToEndAndGetInsert(listOf(fragment));
            assertEquals(type.getSimpleName(), 50, inserted[0]);
            // The insert's count must equal everything past the first page, so one insert holds
            // the whole new page.
            assertEquals(type.getSimpleName(), items.size() - 50, inserted[1]);
            assertTrue(type.getSimpleName(), Long.parseLong(items.get(50).getTimestamp()) < oldest);
        }
    }

    @Test
    public void pullToRefreshPrependsTheNewerItems() throws Exception {
        AppCompatActivity activity = start();
        for (Class<?> type : FEEDS) {
            Fragment fragment = feed(activity, type);
            final List<StatusItem> items = items(fragment);
            int newest = items.get(0).getIndex();
            // Removes the three newest items from the fragment's own list, so the refresh must
            // bring them back ahead of the rest.
            items.subList(0, 3).clear();
            listOf(fragment).getAdapter().notifyDataSetChanged();
            ((SwipeRefreshLayout.OnRefreshListener) fragment).onRefresh();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Exactly 50: the refresh must restore the three with no duplicates and
                    // nothing extra.
                    return items.size() == 50;
                }
            });
            assertEquals(type.getSimpleName(), newest, items.get(0).getIndex());
        }
    }

    @Test
    public void reselectingATabScrollsItsListToTheTop() throws Exception {
        AppCompatActivity activity = start();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        for (int tab = 1; tab <= FEEDS.length; tab++) {
            assertReselectScrollsToTop(tabs, tab, feed(activity, FEEDS[tab - 1]));
        }
        // and after a rotation, on the tabs that Android restores
        assertReselectAfterRotationScrollsToTop(Robolectric.buildActivity(MainActivity.class).setup(), 1, FEEDS);
    }
}
