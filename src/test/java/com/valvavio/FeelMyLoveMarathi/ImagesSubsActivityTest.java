/*
 * Checks the picture category screen opened from a menu row. Each test opens it through open,
 * which waits until its lists hold 50 items, then works on the three tab fragments in TABS order.
 * tab looks up a tab's fragment, and items reads that fragment's list by reflection. The tests
 * cover titles and column counts, appending an older page on scroll, and pull-to-refresh
 * prepending newer pictures or refilling an emptied list. They also cover keeping the pictures
 * across pause, stop, restart and resume, and reselecting a tab after a rotation.
 */
package com.valvavio.FeelMyLoveMarathi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.valvavio.FeelMyLoveMarathi.Activities.ImagesSubsActivity;
import com.valvavio.FeelMyLoveMarathi.Fragments.CategoryImageFragment;
import com.valvavio.FeelMyLoveMarathi.Fragments.CategoryImagesFragment;
import com.valvavio.FeelMyLoveMarathi.Fragments.ImageFeedFragment4;
import com.valvavio.FeelMyLoveMarathi.Model.StatusItem;
import com.valvavio.hindiStatus.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/** A picture category row of the menu opens ImagesSubsActivity with that category's pictures. */
public class ImagesSubsActivityTest extends FeedTestBase {

    /**
     * Order matters: position t is the tab the tests expect to lay out t + 1 columns, and it is
     * the index tab looks up.
     */
    private static final Class<?>[] TABS = {CategoryImageFragment.class, CategoryImagesFragment.class, ImageFeedFragment4.class};

    /**
     * Blocks until the lists reach 50 items, so callers can read items(...) and get(49) straight
     * away.
     */
    private static ImagesSubsActivity open(int row) throws Exception {
        ImagesSubsActivity activity = openFromMenu(row, ImagesSubsActivity.class);
        waitForLists(activity, 50);
        return activity;
    }

    /**
     * Finds the fragment whose class sits at that position in TABS; a position outside 0..2 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Fragment tab(ImagesSubsActivity activity, int position) {
        return (Fragment) fragmentOf(activity, TABS[position]);
    }

    private static List<StatusItem> items(Fragment fragment) {
        // The three-column tab keeps its list in feedItems and the other two in items. The field's
        // own list object comes back, so edits here reach the fragment.
        return ReflectionHelpers.getField(fragment, fragment instanceof ImageFeedFragment4 ? "feedItems" : "items");
    }

    private static int columns(RecyclerView list) {
        RecyclerView.LayoutManager manager = list.getLayoutManager();
        // StaggeredGridLayoutManager is tested first; a GridLayoutManager, being a
        // LinearLayoutManager subclass, would also give 1, and any other manager gives 0.
        return manager instanceof StaggeredGridLayoutManager ? ((StaggeredGridLayoutManager) manager).getSpanCount()
                : manager instanceof LinearLayoutManager ? 1 : 0;
    }

    @Test
    public void pictureRowOpensItsTitledTabsOfOneTwoAndThreeColumnsOfItsPictures() throws Exception {
        // rows and titles are parallel: row r must show title r both in the action bar and on the
        // first tab.
        int[] rows = {R.id.row_blog_posts1, R.id.row_trendDP};
        String[] titles = {"Romantic", "Trending DP"};
        for (int r = 0; r < rows.length; r++) {
            ImagesSubsActivity activity = open(rows[r]);
            assertEquals(titles[r], activity.getSupportActionBar().getTitle().toString());
            TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
            assertEquals(3, tabs.getTabCount());
            assertEquals(titles[r], tabs.getTabAt(0).getText().toString());
            Set<String> names = new HashSet<>();
            for (int t = 0; t < 3; t++) {
                // Tab t must lay out t + 1 columns: 1 for the list, 2 and 3 for the grids.
                assertEquals(t + 1, columns(listOf(tab(activity, t))));
                List<StatusItem> items = items(tab(activity, t));
                assertEquals(50, items.size());
                for (int i = 0; i < 50; i++) {
                    StatusItem item = items.get(i);
                    // The URL itself is the message, so a failure names the picture that didn't
                    // match.
                    assertTrue(item.getImageUrl(), item.getImageUrl().matches("http://localhost:8080/img/\\d\\.png"));
                    // Strictly decreasing timestamps mean the newest picture comes first and no
                    // two pictures share a timestamp.
                    if (i > 0) assertTrue(Long.parseLong(items.get(i - 1).getTimestamp()) > Long.parseLong(item.getTimestamp()));
                    // names gathers titles over all three tabs of this row, so the check after the
                    // loop spans every tab.
                    names.add(item.getTitle());
                }
                assertListComesBackInItsSwipeLayout(tab(activity, t));
            }
            if (r == 0) {
                // In the category row every picture in every tab carries the row title, so the set
                // holds exactly that one name.
                assertEquals("[Romantic]", names.toString());
            } else {
                // Trending DP is not a category: it holds the newest pictures of all of them
                assertTrue(names.toString(), names.size() > 1);
            }
        }
    }

    @Test
    public void eachTabAppendsTheNextOlderPageByIdForACategoryAndByTimeForTrendingAndPopular() throws Exception {
        int[] rows = {R.id.row_blog_posts1, R.id.row_trendDP, R.id.row_popularDP};
        // Romantic has 55 pictures; Trending DP and Popular DP page through all 328
        int[] added = {5, 50, 50};
        for (int r = 0; r < rows.length; r++) {
            ImagesSubsActivity activity = open(rows[r]);
            for (int t = 0; t < 3; t++) {
                Fragment fragment = tab(activity, t);
                List<StatusItem> items = items(fragment);
                // Taken before scrolling, because every appended picture must be older than this
                // last item of the first page.
                StatusItem last = items.get(49);
                Set<Integer> shown = new HashSet<>();
                // Indexes of the first page, used to prove that the appended page repeats none of
                // them.
                for (StatusItem item : items) shown.add(item.getIndex());
                // inserted holds the insert's start position and then its count; the start must be
                // 50, right after the first page.
                int[] inserted = scrollToEndAndGetInsert(listOf(fragment));
                String name = TABS[t].getSimpleName() + " row " + r;
                assertEquals(name, 50, inserted[0]);
                assertEquals(name, added[r], inserted[1]);
                // Worked: the category tabs end with 50 + 5 = 55 items and the other rows with 50
                // + 50 = 100.
                assertEquals(name, 50 + added[r], items.size());
                for (StatusItem item : items.subList(50, items.size())) {
                    assertFalse(name, shown.contains(item.getIndex()));
                    assertTrue(name, Long.parseLong(item.getTimestamp()) < Long.parseLong(last.getTimestamp()));
                    if (r == 0) assertEquals(name, "Romantic", item.getTitle());
                }
            }
        }
    }

    /** Pulls to refresh with the first items (or all) removed, and waits for the list to hold 50 again. */
    private static void refreshWithout(Fragment fragment, int removed) throws Exception {
        final List<StatusItem> items = items(fragment);
        // Clearing from the front of the fragment's own list drops its newest items, so the
        // refresh has to fetch them again; passing 50 empties the list.
        items.subList(0, removed).clear();
        // The adapter hears of the removal before the refresh, so its count matches the list it
        // reads.
        listOf(fragment).getAdapter().notifyDataSetChanged();
        ((SwipeRefreshLayout.OnRefreshListener) fragment).onRefresh();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // At least 50 rather than exactly 50, so the wait also ends if the refresh brings
                // more.
                return items.size() >= 50;
            }
        });
    }

    @Test
    public void pullToRefreshPrependsTheNewerPicturesAndFillsAnEmptyList() throws Exception {
        // a category refreshes by id, Trending DP and Popular DP by time, in all three tabs
        int[] rows = {R.id.row_blog_posts1, R.id.row_trendDP, R.id.row_popularDP};
        for (int r = 0; r < rows.length; r++) {
            ImagesSubsActivity activity = open(rows[r]);
            for (int t = 0; t < 3; t++) {
                Fragment fragment = tab(activity, t);
                String name = TABS[t].getSimpleName() + " row " + r;
                // The newest index before the removal; after the refresh this same item must head
                // the list again.
                int newest = items(fragment).get(0).getIndex();
                refreshWithout(fragment, 3);
                assertEquals(name, newest, items(fragment).get(0).getIndex());
                assertEquals(name, 50, items(fragment).size());
                // Only the category row is also checked with a fully emptied list.
                if (r == 0) {
                    // an empty list fills with the first page
                    refreshWithout(fragment, 50);
                    assertEquals(name, newest, items(fragment).get(0).getIndex());
                    // The adapter count is checked too, so the refilled page is what the list view
                    // shows.
                    assertEquals(name, 50, listOf(fragment).getAdapter().getItemCount());
                }
            }
        }
    }

    @Test
    public void popularKeepsItsPicturesWhenTheScreenComesBack() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The controller is kept so the test can drive the lifecycle of the opened screen.
        ActivityController<ImagesSubsActivity> popular = openFromMenu(home, R.id.row_popularDP, ImagesSubsActivity.class);
        waitForLists(popular.get(), 50);
        // the user leaves the screen and comes back
        popular.pause().stop().restart().resume();
        for (int t = 0; t < 3; t++) {
            final Fragment fragment = tab(popular.get(), t);
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Waits until the fragment's loading flag clears, so any load started by the
                    // restart has finished before counting.
                    return !ReflectionHelpers.<Boolean>getField(fragment, "loading");
                }
            });
            // Still 50: coming back neither clears the list nor appends another page.
            assertEquals(TABS[t].getSimpleName(), 50, items(fragment).size());
        }
    }

    @Test
    public void afterARotationReselectingATabScrollsTheTabShownToTheTop() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab 0 and TABS let the helper find each tab's fragment again after the rotation.
        assertReselectAfterRotationScrollsToTop(openFromMenu(home, R.id.row_blog_posts1, ImagesSubsActivity.class), 0, TABS);
    }
}
