/*
 * Tests the search flow. A word typed in the menu, or a hashtag tapped on a text card, starts
 * SearchSubsActivity; followSearch builds that screen from the recorded intent, and
 * assertResultsFor checks its title, its text tab and its picture tab. The query is also read back
 * from static fields on the activity and on two fragments, so those statics carry the word between
 * screens. Picture results are read only after that tab's loading flag turns false, because it
 * loads apart from the text list.
 */
package com.valvavio.FeelMyLoveMarathi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.valvavio.FeelMyLoveMarathi.Fragments.FeedFragment2;
import com.valvavio.FeelMyLoveMarathi.Fragments.ImageFeedFragment3;
import com.valvavio.FeelMyLoveMarathi.Fragments.MySiteFragment;
import com.valvavio.FeelMyLoveMarathi.Fragments.SearchingFragment;
import com.valvavio.FeelMyLoveMarathi.Model.StatusItem;
import com.valvavio.hindiStatus.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/** The search from the menu, and the hashtags in the text cards. */
public class SearchTest extends FeedTestBase {

    /**
     * Checks that the search screen shows the word as its title, and text results and (once its
     * request is answered) picture results that hold it; returns the picture results.
     */
    private static List<StatusItem> assertResultsFor(SearchSubsActivity search, String word) throws Exception {
        // The title must equal the word exactly, case included.
        assertEquals(word, search.getSupportActionBar().getTitle().toString());
        List<StatusItem> texts = loadedItems(fragmentOf(search, SearchingFragment.class));
        final ImageFeedFragment3 pictureTab = fragmentOf(search, ImageFeedFragment3.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the picture fragment's private loading flag by reflection, and the wait
                // ends once it reads false.
                return !ReflectionHelpers.<Boolean>getField(pictureTab, "loading");
            }
        });
        List<StatusItem> pictures = ReflectionHelpers.getField(pictureTab, "items");
        for (StatusItem item : texts) {
            // Only the result text is lower-cased, with Locale.ROOT, so the match holds only when
            // the word passed in is already lower case.
            assertTrue(item.getText(), item.getText().toLowerCase(Locale.ROOT).contains(word));
            // Text results carry an empty image URL and picture results a .png one, which is how
            // the two tabs are told apart.
            assertTrue(item.getImageUrl().isEmpty());
        }
        for (StatusItem item : pictures) {
            assertTrue(item.getText(), item.getText().toLowerCase(Locale.ROOT).contains(word));
            assertTrue(item.getImageUrl().endsWith(".png"));
        }
        return pictures;
    }

    /** Follows the search screen that the activity started. */
    private static SearchSubsActivity followSearch(AppCompatActivity from) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next screen
        // started and null once none is left.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(SearchSubsActivity.class.getName(), intent.getComponent().getClassName());
        // Building the screen from that intent gives it the same extras a real start would.
        return Robolectric.buildActivity(SearchSubsActivity.class, intent).setup().get();
    }

    @Test
    public void keyboardSearchInTheMenuOpensTextAndPictureResultsForTheWord() throws Exception {
        AppCompatActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(assertResultsFor(searchFromMenu(main, "love"), "love").isEmpty());
    }

    @Test
    public void searchButtonNeedsTwoCharactersElseShowsTheHint() throws Exception {
        AppCompatActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MySiteFragment menu = fragmentOf(main, MySiteFragment.class);
        EditText box = menu.getView().findViewById(R.id.searchEditText);
        // A single character: the click must start nothing, and the box must show the hint
        // instead.
        box.setText("d");
        menu.getView().findViewById(R.id.search_container).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("search in Hindi language ", box.getHint().toString());

        // Two characters is the shortest accepted query, and it must reach the activity and both
        // fragments' static query fields.
        box.setText("di");
        menu.getView().findViewById(R.id.search_container).performClick();
        followSearch(main);
        assertEquals("di", SearchSubsActivity.searchText);
        assertEquals("di", SearchingFragment.searchQuery);
        assertEquals("di", ImageFeedFragment3.searchQuery);
    }

    @Test
    public void searchTabsComeBackInTheirSwipeLayouts() throws Exception {
        SearchSubsActivity search = searchFromMenu(Robolectric.buildActivity(MainActivity.class).setup().get(), "love");
        waitForLists(search, 1);
        assertListComesBackInItsSwipeLayout(fragmentOf(search, SearchingFragment.class));
        assertListComesBackInItsSwipeLayout(fragmentOf(search, ImageFeedFragment3.class));
    }

    /** Taps the first card's first or last hashtag and returns the tag. */
    private static String tapHashtag(RecyclerView list, boolean last) {
        // The first child is the first visible card, and R.id.icon is its text view.
        TextView text = list.getChildAt(0).findViewById(R.id.icon);
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] spans = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // With last set, the final span in the returned array is used, otherwise the first.
        ClickableSpan span = spans[last ? spans.length - 1 : 0];
        // The tag is the text the span covers, which must start with #; that mark is dropped
        // before returning, so the tag can be compared with the search title.
        String tag = spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString();
        span.onClick(text);
        assertTrue(tag, tag.startsWith("#"));
        return tag.substring(1);
    }

    @Test
    public void tappingAHashtagInATextCardOpensTheSearchForIt() throws Exception {
        AppCompatActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the home feed's text cards (TextStatusAdapter)
        FeedFragment2 home = fragmentOf(main, FeedFragment2.class);
        // Waits for the home feed's first page so that a first card exists to tap.
        loadedItems(home);
        String tag = tapHashtag(listOf(home), true);
        SearchSubsActivity search = followSearch(main);
        assertResultsFor(search, tag);

        // the search results' text cards (TextCardAdapter)
        String next = tapHashtag(listOf(fragmentOf(search, SearchingFragment.class)), false);
        assertResultsFor(followSearch(search), next);
    }
}
