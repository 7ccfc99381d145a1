/*
 * Tests the Trending and Popular screens opened from the menu. open waits until each of the three
 * tabs holds 50 statuses, which are read by reflection from feedItems or items. The first test
 * checks the title and the tabs, and that each tab lists text-only statuses from more than one
 * category, newest first. The second test scrolls to the end and checks for an appended page of 50
 * statuses that are new and older; the last test checks tab reselection after a rotation.
 */
package com.valvavio.FeelMyLoveMarathi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import com.valvavio.FeelMyLoveMarathi.Activities.TrendSubsActivity;
import com.valvavio.FeelMyLoveMarathi.Fragments.FeedFragment;
import com.valvavio.FeelMyLoveMarathi.Fragments.StatusFeedFragment;
import com.valvavio.FeelMyLoveMarathi.Fragments.TrendingFeedFragment;
import com.valvavio.FeelMyLoveMarathi.Model.StatusItem;
import com.valvavio.hindiStatus.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The Trending and Popular status rows of the menu open TrendSubsActivity. */
public class TrendSubsActivityTest extends FeedTestBase {

    private static final Class<?>[] TABS = {TrendingFeedFragment.class, StatusFeedFragment.class, FeedFragment.class};

    private static TrendSubsActivity open(int row) throws Exception {
        TrendSubsActivity activity = openFromMenu(row, TrendSubsActivity.class);
        waitForLists(activity, 50);
        return activity;
    }

    private static Fragment tab(TrendSubsActivity activity, int position) {
        return (Fragment) fragmentOf(activity, TABS[position]);
    }

    private static List<StatusItem> items(Fragment fragment) {
        return ReflectionHelpers.getField(fragment, fragment instanceof StatusFeedFragment ? "feedItems" : "items");
    }

    @Test
    public void trendingAndPopularRowsOpenTheirTabsOfTheNewestStatusesOfAllCategories() throws Exception {
        int[] rows = {R.id.row_trendSTatus, R.id.row_popularSTatus};
        String[] titles = {"Trending", "Popular"};
        for (int r = 0; r < rows.length; r++) {
            TrendSubsActivity activity = open(rows[r]);
            assertEquals(titles[r], activity.getSupportActionBar().getTitle().toString());
            TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
            assertEquals(3, tabs.getTabCount());
            assertEquals(titles[r], tabs.getTabAt(0).getText().toString());
            for (int t = 0; t < 3; t++) {
                String name = TABS[t].getSimpleName();
                List<StatusItem> items = items(tab(activity, t));
                assertEquals(name, 50, items.size());
                Set<String> categories = new HashSet<>();
                for (int i = 0; i < 50; i++) {
                    // An empty image URL marks a text status, so any picture status in these tabs
                    // fails.
                    assertEquals(name, "", items.get(i).getImageUrl());
                    // Strictly greater, so two neighbours with equal timestamps fail as well as
                    // any out-of-order pair.
                    if (i > 0) assertTrue(name, Long.parseLong(items.get(i - 1).getTimestamp()) > Long.parseLong(items.get(i).getTimestamp()));
                    categories.add(items.get(i).getTitle());
                }
                // Titles are collected in a set, and more than one title shows that the tab mixes
                // categories; the set is printed in the message.
                assertTrue(name + categories, categories.size() > 1);

                // reselecting the shown tab scrolls its list back to the top
                assertReselectScrollsToTop(tabs, t, tab(activity, t));
                assertListComesBackInItsSwipeLayout(tab(activity, t));
            }
        }
    }

    @Test
    public void trendingAndPopularTabsAppendTheNextOlderPageAfterTheirItems() throws Exception {
        // Trending pages by time (its first tab); Popular asks for the page after the ones held
        int[] rows = {R.id.row_trendSTatus, R.id.row_popularSTatus};
        // Only tab 0 is scrolled for Trending, while all three tabs are scrolled for Popular.
        int[] tabs = {1, 3};
        for (int r = 0; r < rows.length; r++) {
            TrendSubsActivity activity = open(rows[r]);
            for (int t = 0; t < tabs[r]; t++) {
                String name = TABS[t].getSimpleName() + " row " + r;
                Fragment fragment = tab(activity, t);
                List<StatusItem> items = items(fragment);
                long oldest = Long.parseLong(items.get(49).getTimestamp());
                // Indexes held before scrolling, so an appended item that repeats one of them
                // fails.
                Set<Integer> shown = new HashSet<>();
                for (StatusItem item : items) shown.add(item.getIndex());
                // The insert must start at position 50 and add 50 items, leaving 100 in the list.
                int[] inserted = scrollToEndAndGetInsert(listOf(fragment));
                assertEquals(name, 50, inserted[0]);
                assertEquals(name, 50, inserted[1]);
                assertEquals(name, 100, items.size());
                for (StatusItem item : items.subList(50, 100)) {
                    assertFalse(name, shown.contains(item.getIndex()));
                    // Each appended item must also be older than the last item of the first page.
                    assertTrue(name, Long.parseLong(item.getTimestamp()) < oldest);
                }
            }
        }
    }

    @Test
    public void afterARotationReselectingATabRefreshesTheTabShown() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the Trending row is checked here, starting from tab 0.
        assertReselectAfterRotationScrollsToTop(openFromMenu(home, R.id.row_trendSTatus, TrendSubsActivity.class), 0, TABS);
    }
}
