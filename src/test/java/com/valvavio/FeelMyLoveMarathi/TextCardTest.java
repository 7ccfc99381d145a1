/*
 * Tests the text cards' buttons and hashtags in both the home feed and the search results.
 * textLists opens the home screen, stores it in main, searches for "love" and returns both lists
 * once they are loaded. card scrolls a position into view and returns its row, and tap clicks a
 * view on that row and returns the activity it started. Statuses built by status and placed on top
 * by showOnTop test which hashtags become links and what text is sent, and the same checks then
 * run on the detail pages opened from the home list.
 */
package com.valvavio.FeelMyLoveMarathi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.valvavio.FeelMyLoveMarathi.Activities.Main2Activity;
import com.valvavio.FeelMyLoveMarathi.Fragments.FeedFragment2;
import com.valvavio.FeelMyLoveMarathi.Fragments.SearchingFragment;
import com.valvavio.FeelMyLoveMarathi.Model.StatusItem;
import com.valvavio.hindiStatus.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The text cards' actions, in the home feed (TextStatusAdapter) and in the search
 * results (TextCardAdapter); and the rules of their hashtags and shared text.
 */
public class TextCardTest extends FeedTestBase {

    /**
     * Set by textLists, so each test must call that first; it is the home screen, whose clipboard
     * service is read.
     */
    private AppCompatActivity main;

    /** The home feed's and the search results' lists, once they show their first page. */
    private List<RecyclerView> textLists() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FeedFragment2 home = fragmentOf(main, FeedFragment2.class);
        loadedItems(home);
        SearchingFragment results = fragmentOf(searchFromMenu(main, "love"), SearchingFragment.class);
        loadedItems(results);
        return Arrays.asList(listOf(home), listOf(results));
    }

    private static AppCompatActivity screenOf(RecyclerView list) {
        // The list's context is taken as the activity showing it, since started activities are
        // recorded on that screen.
        return (AppCompatActivity) list.getContext();
    }

    /** The card at the position, scrolled into view. */
    private static View card(RecyclerView list, int position) {
        // After scrolling, 100 ms of main looper time is run so the layout binds the row; without
        // it, findViewHolderForAdapterPosition can return null for a card that was off screen.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private Intent tap(RecyclerView list, int position, int view) {
        card(list, position).findViewById(view).performClick();
        // Null when the click started no activity.
        return shadowOf(screenOf(list)).getNextStartedActivity();
    }

    @Test
    public void textCardActionsOpenTheDetailCopyAndSend() throws Exception {
        for (RecyclerView list : textLists()) {
            // The adapter's own list, read by reflection under the field name items in both
            // adapters.
            List<StatusItem> items = ReflectionHelpers.getField(list.getAdapter(), "items");
            String text = items.get(1).getText();
            // Card 1 must hold a hashtag, so the sent text, with # removed, differs from the shown
            // text.
            assertTrue(text, text.contains("#"));

            for (int view : new int[]{R.id.icon, R.id.titleText}) {
                // Reset to -1 so the assert below proves that the tap itself set it to the tapped
                // position 1.
                ApplicationContext.pageIndex = -1;
                assertEquals(Main2Activity.class.getName(), tap(list, 1, view).getComponent().getClassName());
                assertEquals(1, ApplicationContext.pageIndex);
                // The detail screen must receive, in a static field, a list equal to all the
                // list's items in the same order.
                assertEquals(new ArrayList<Object>(items), Main2Activity.items);
            }

            card(list, 1).findViewById(R.id.copy).performClick();
            // Copy puts the full text on the clipboard, # included; only the sent texts drop the
            // #.
            ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("Text copied", ShadowToast.getTextOfLatestToast());

            Intent whatsApp = tap(list, 1, R.id.like);
            assertEquals("com.whatsapp", whatsApp.getPackage());
            // Every # is removed from the sent text, so "a #b" is sent as "a b".
            assertEquals(text.replace("#", ""), whatsApp.getStringExtra(Intent.EXTRA_TEXT));
            Intent messenger = tap(list, 1, R.id.tel);
            assertEquals("com.facebook.orca", messenger.getPackage());
            assertEquals(text.replace("#", ""), messenger.getStringExtra(Intent.EXTRA_TEXT));
            Intent facebook = tap(list, 1, R.id.comment);
            assertEquals("com.facebook.katana", facebook.getPackage());
            // This button sends the app link rather than the status text.
            assertEquals(main.getString(R.string.appShortLink), facebook.getStringExtra(Intent.EXTRA_TEXT));
            Intent chooser = tap(list, 1, R.id.share);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the SEND intent in EXTRA_INTENT, and the text is checked there.
            Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, shared.getAction());
            assertEquals(text.replace("#", ""), shared.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /**
     * A text-only status (empty image URL) with title Test, stamped with the current time.
     */
    private static StatusItem status(String text) {
        StatusItem item = new StatusItem();
        item.setTitle("Test");
        item.setText(text);
        item.setImageUrl("");
        item.setTimestamp(String.valueOf(System.currentTimeMillis()));
        return item;
    }

    /** Puts the statuses at the top of the list, as a refresh would, and shows them. */
    private static void showOnTop(RecyclerView list, StatusItem... statuses) throws Exception {
        List<StatusItem> items = ReflectionHelpers.getField(list.getAdapter(), "items");
        // Inserted at 0, so the given statuses take positions 0, 1, 2 in the order they are
        // passed.
        items.addAll(0, Arrays.asList(statuses));
        list.getAdapter().notifyDataSetChanged();
        list.scrollToPosition(0);
        settle();
    }

    /** Taps each hashtag of the text, checks that it covers "#" and the tag that it searches for, and returns the tags. */
    private static List<String> tappedTags(TextView text, AppCompatActivity screen) {
        Spanned shown = (Spanned) text.getText();
        List<String> tags = new ArrayList<>();
        for (ClickableSpan span : shown.getSpans(0, shown.length(), ClickableSpan.class)) {
            // Each span's click must start exactly one search screen, which the next line takes
            // off the recorded intents.
            span.onClick(text);
            assertEquals(SearchSubsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            // The span must cover # plus the tag, and the tag searched for is read from
            // SearchSubsActivity.searchText after the click.
            assertEquals("#" + SearchSubsActivity.searchText, shown.subSequence(shown.getSpanStart(span), shown.getSpanEnd(span)).toString());
            tags.add(SearchSubsActivity.searchText);
        }
        return tags;
    }

    @Test
    public void hashtagsAreMatchedOnTheShownTextWithoutTheAppLinks() throws Exception {
        // Three cases: a tag at the end, tags after the current app link, and a tag after the
        // previous app link; the expected lists show that only the words marked with # become
        // links and nothing inside either link does.
        String[] texts = {"text #last",
                "new " + RuntimeEnvironment.getApplication().getString(R.string.appShortLink) + " #tag and #end",
                RuntimeEnvironment.getApplication().getString(R.string.prevShortLink) + " #old x"};
        List<List<String>> expected = Arrays.asList(Arrays.asList("last"), Arrays.asList("tag", "end"), Arrays.asList("old"));
        List<RecyclerView> lists = textLists();
        for (RecyclerView list : lists) {
            showOnTop(list, status(texts[0]), status(texts[1]), status(texts[2]));
            for (int i = 0; i < 3; i++) {
                assertEquals(expected.get(i), tappedTags((TextView) card(list, i).findViewById(R.id.icon), screenOf(list)));
            }
        }
        // The same three texts, now at the top of the home list, are checked on the detail
        // screen's pages 0 to 2.
        Main2Activity detail = openDetail(main, lists.get(0), 1);
        for (int i = 0; i < 3; i++) {
            assertEquals(expected.get(i), tappedTags((TextView) page(detail, i).findViewById(R.id.icon), detail));
        }
    }

    @Test
    public void sentTextHasNoHashMarksAndTheCurrentAppLink() throws Exception {
        String link = RuntimeEnvironment.getApplication().getString(R.string.appShortLink);
        // When sent, the previous link must be replaced by the current one and the marks removed,
        // so "<prev> #dil #love" goes out as "<link> dil love".
        String text = RuntimeEnvironment.getApplication().getString(R.string.prevShortLink) + " #dil #love";
        List<RecyclerView> lists = textLists();
        for (RecyclerView list : lists) {
            showOnTop(list, status(text));
            for (int button : new int[]{R.id.like, R.id.tel}) {
                assertEquals(link + " dil love", tap(list, 0, button).getStringExtra(Intent.EXTRA_TEXT));
            }
            Intent shared = tap(list, 0, R.id.share).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(link + " dil love", shared.getStringExtra(Intent.EXTRA_TEXT));
        }
        Main2Activity detail = openDetail(main, lists.get(0), 0);
        // On the detail page the mail button is checked as well, together with the two direct send
        // buttons.
        for (int button : new int[]{R.id.mail, R.id.like, R.id.tel}) {
            page(detail, 0).findViewById(button).performClick();
            assertEquals(link + " dil love", shadowOf(detail).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
