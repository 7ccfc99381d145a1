/*
 * Tests the category screen opened from a menu row. Each test opens it through open, which waits
 * until the tab lists hold their first 50 statuses, and then reads each tab's list by reflection
 * straight from the fragment's private field. TABS fixes the tab order, so the same position t
 * gives both the fragment class and the name used in failure messages. The checks cover the title
 * and tabs, an appended page of older statuses, pull-to-refresh refilling a trimmed list, and tab
 * reselection after a rotation.
 */
package com.valvavio.FeelMyLoveMarathi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.valvavio.FeelMyLoveMarathi.Activities.ReaderSubsActivity;
import com.valvavio.FeelMyLoveMarathi.Fragments.FeedFragment;
import com.valvavio.FeelMyLoveMarathi.Fragments.LatestFeedFragment;
import com.valvavio.FeelMyLoveMarathi.Fragments.StatusFeedFragment;
import com.valvavio.FeelMyLoveMarathi.Model.StatusItem;
import com.valvavio.hindiStatus.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

/** A text category row of the menu opens ReaderSubsActivity with that category's statuses. */
public class ReaderSubsActivityTest extends FeedTestBase {

    /**
     * Listed in tab position order 0, 1, 2; the loops below rely on index t naming both the tab in
     * the TabLayout and its fragment class.
     */
    private static final Class<?>[] TABS = {LatestFeedFragment.class, StatusFeedFragment.class, FeedFragment.class};

    /**
     * Opens the screen from the given row and waits until its lists show 50 items, the first page
     * size that every test below asserts against.
     */
    private static ReaderSubsActivity open(int row) throws Exception {
        ReaderSubsActivity activity = openFromMenu(row, ReaderSubsActivity.class);
        waitForLists(activity, 50);
        return activity;
    }

    /**
     * StatusFeedFragment keeps its statuses in a field named feedItems, the other two in items;
     * the list returned is the fragment's own reference, so the refresh test can trim it in place.
     */
    private static List<StatusItem> items(Fragment fragment) {
        return ReflectionHelpers.getField(fragment, fragment instanceof StatusFeedFragment ? "feedItems" : "items");
    }

    private static Fragment tab(ReaderSubsActivity activity, int position) {
        return (Fragment) fragmentOf(activity, TABS[position]);
    }

    @Test
    public void categoryRowOpensItsTitledTabsOfItsStatusesThatRefreshAndGoBack() throws Exception {
        int[] rows = {R.id.row_blog_posts, R.id.row_jokes};
        // the title the row passes, which is also the name the feed server gives the category's statuses
        String[] titles = {"शायरी", "Jokes"};
        // Each row opens a fresh screen, and the whole check runs once per row with the matching
        // title.
        for (int r = 0; r < rows.length; r++) {
            ReaderSubsActivity activity = open(rows[r]);
            assertEquals(titles[r], activity.getSupportActionBar().getTitle().toString());
            TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
            assertEquals(3, tabs.getTabCount());
            assertEquals(titles[r], tabs.getTabAt(0).getText().toString());
            for (int t = 0; t < 3; t++) {
                List<StatusItem> items = items(tab(activity, t));
                assertEquals(50, items.size());
                // Every item must carry the category title, so a tab that mixes in another
                // category fails, with its fragment class name as the message.
                for (StatusItem item : items) assertEquals(TABS[t].getSimpleName(), titles[r], item.getTitle());

                assertReselectScrollsToTop(tabs, t, tab(activity, t));
                assertListComesBackInItsSwipeLayout(tab(activity, t));
            }
            // Clicking every ImageButton among the toolbar's children covers the navigation
            // button, after which the activity must be finishing.
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View child = toolbar.getChildAt(i);
                if (child instanceof ImageButton) child.performClick();
            }
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void eachTabAppendsTheNextOlderPageOfItsCategoryAfterItsItems() throws Exception {
        ReaderSubsActivity activity = open(R.id.row_blog_posts);
        for (int t = 0; t < 3; t++) {
            Fragment fragment = tab(activity, t);
            List<StatusItem> items = items(fragment);
            // Timestamp of item 49, the last of the first page; each appended status must be
            // strictly older.
            long oldest = Long.parseLong(items.get(49).getTimestamp());
            // As the asserts read it, inserted[0] is the start position and inserted[1] the count
            // of the reported insert, so 50 and 7 mean 7 items were added right after the first
            // 50.
            int[] inserted = scrollToEndAndGetInsert(listOf(fragment));
            String name = TABS[t].getSimpleName();
            // the category has 57 statuses: a page of 50, then 7
            assertEquals(name, 50, inserted[0]);
            assertEquals(name, 7, inserted[1]);
            assertEquals(name, 57, items.size());
            for (StatusItem item : items.subList(50, 57)) {
                assertTrue(name, Long.parseLong(item.getTimestamp()) < oldest);
                assertEquals(name, "शायरी", item.getTitle());
            }
        }
    }

    @Test
    public void pullToRefreshPrependsTheNewerStatusesAndFillsAnEmptyList() throws Exception {
        ReaderSubsActivity activity = open(R.id.row_blog_posts);
        LatestFeedFragment latest = fragmentOf(activity, LatestFeedFragment.class);
        final List<StatusItem> items = items(latest);
        // The index of the newest status, which each refresh must put back at the top.
        int newest = items.get(0).getIndex();
        // Two rounds: keeping 47 drops the 3 newest (50 - 47), so the refresh must prepend exactly
        // those 3; keeping 0 empties the list, so the refresh must fill it from nothing back to
        // 50.
        for (int keep : new int[] {47, 0}) {
            items.subList(0, 50 - keep).clear();
            // The adapter is notified of the removal first, so its count matches the trimmed data
            // before the refresh adds to it.
            listOf(latest).getAdapter().notifyDataSetChanged();
            ((SwipeRefreshLayout.OnRefreshListener) latest).onRefresh();
            // The refresh completes later, so this waits until the list is back to its full page
            // of 50.
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return items.size() == 50;
                }
            });
            assertEquals(newest, items.get(0).getIndex());
            // The adapter must report the same 50 as the underlying list, not just the data.
            assertEquals(50, listOf(latest).getAdapter().getItemCount());
        }
    }

    @Test
    public void afterARotationReselectingATabRefreshesTheTabShown() throws Exception {
        // Unlike open, this builds the home screen itself and does not wait for the lists before
        // handing the screen, tab 0 and TABS to the rotation check.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertReselectAfterRotationScrollsToTop(openFromMenu(home, R.id.row_blog_posts, ReaderSubsActivity.class), 0, TABS);
    }
}
