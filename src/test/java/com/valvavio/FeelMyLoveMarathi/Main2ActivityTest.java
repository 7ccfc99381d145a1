/*
 * Drives the detail pager Main2Activity from two lists: the home text feed and search results.
 * homeStatuses starts the launcher and fills the main and items fields, openDetail opens the
 * detail at a list position, and page and shown read the built pages. tap clicks a button on page
 * 2 and returns the intent it started. The tests check page texts, copying, the send intents and
 * their texts, hashtag links, closing by up and by back, the last page of a short list, and when
 * the interstitial is loaded and shown.
 */
package com.valvavio.FeelMyLoveMarathi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.valvavio.FeelMyLoveMarathi.Activities.Main2Activity;
import com.valvavio.FeelMyLoveMarathi.Fragments.FeedFragment2;
import com.valvavio.FeelMyLoveMarathi.Fragments.SearchingFragment;
import com.valvavio.FeelMyLoveMarathi.Model.StatusItem;
import com.valvavio.hindiStatus.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The detail pager, opened from the text cards. */
public class Main2ActivityTest extends FeedTestBase {

    /**
     * Set by homeStatuses or directly by a test; openDetail(main, ...) and items.get need them set
     * first.
     */
    private AppCompatActivity main;
    private List<StatusItem> items;

    /** Starts the launcher and returns the home feed's text statuses once they show. */
    private RecyclerView homeStatuses() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FeedFragment2 home = fragmentOf(main, FeedFragment2.class);
        items = loadedItems(home);
        return listOf(home);
    }

    private static String shown(Main2Activity detail, int position) {
        // Reads the text view with id icon on the page at that pager position, so that page must
        // already be built.
        return ((TextView) page(detail, position).findViewById(R.id.icon)).getText().toString();
    }

    private static Intent tap(Main2Activity detail, int button) {
        // Always clicks on page 2, the tapped status in the first test; the result is null if the
        // click started nothing.
        page(detail, 2).findViewById(button).performClick();
        return shadowOf(detail).getNextStartedActivity();
    }

    @Test
    public void detailPagerShowsTheTappedStatusAndItsActions() throws Exception {
        RecyclerView list = homeStatuses();
        Main2Activity detail = openDetail(main, list, 2);
        // The pager must open on the tapped position.
        assertEquals(2, ((ViewPager) detail.findViewById(R.id.container)).getCurrentItem());
        // Pages 1 to 3 are the tapped page and one neighbour on each side, all built when the
        // detail opens.
        for (int p = 1; p <= 3; p++) {
            assertEquals(items.get(p).getText(), shown(detail, p));
        }
        String text = items.get(2).getText();
        // A hash in the status lets the sends below show it removed or kept.
        assertTrue(text, text.contains("#"));

        page(detail, 2).findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Text copied", ShadowToast.getTextOfLatestToast());

        String[] packages = {"com.bsb.hike", "com.facebook.orca", "com.whatsapp"};
        int[] buttons = {R.id.mail, R.id.tel, R.id.like};
        for (int i = 0; i < buttons.length; i++) {
            Intent sent = tap(detail, buttons[i]);
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(packages[i], sent.getPackage());
            // Direct sends drop every #: "a #b" goes out as "a b".
            assertEquals(text.replace("#", ""), sent.getStringExtra(Intent.EXTRA_TEXT));
        }
        Intent facebook = tap(detail, R.id.comment);
        assertEquals("com.facebook.katana", facebook.getPackage());
        // This button sends the app's short link, not the status text.
        assertEquals(detail.getString(R.string.appShortLink), facebook.getStringExtra(Intent.EXTRA_TEXT));
        Intent chooser = tap(detail, R.id.share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's wrapped intent keeps the text unchanged, hashes included.
        assertEquals(text, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        TextView shownText = (TextView) page(detail, 2).findViewById(R.id.icon);
        Spanned spanned = (Spanned) shownText.getText();
        // Takes the first clickable span; there is at least one because the text contains a hash.
        ClickableSpan span = spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0];
        String tag = spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString();
        span.onClick(shownText);
        assertEquals(SearchSubsActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // The span text includes the leading #, while the static search text holds the tag without
        // it.
        assertEquals(tag, "#" + SearchSubsActivity.searchText);

        // up closes, and so does back
        Toolbar toolbar = (Toolbar) detail.findViewById(R.id.toolbar);
        // Clicks every image button in the toolbar, which is how the up button is reached.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(detail.isFinishing());
        // A fresh detail is opened because the first one is finishing.
        Main2Activity again = openDetail(main, list, 2);
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void theLastStatusGetsItsPage() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // fewer than 50 results, so the list does not page on at its end
        SearchSubsActivity search = searchFromMenu(main, "sad");
        SearchingFragment results = fragmentOf(search, SearchingFragment.class);
        items = loadedItems(results);
        int last = items.size() - 1;
        // Opening at the last position checks the pager's last page, not only the middle ones.
        Main2Activity detail = openDetail(search, listOf(results), last);
        ViewPager pager = (ViewPager) detail.findViewById(R.id.container);
        // One page per item, so position last is valid.
        assertEquals(items.size(), pager.getAdapter().getCount());
        assertEquals(last, pager.getCurrentItem());
        assertEquals(items.get(last).getText(), shown(detail, last));
    }

    @Test
    public void everyThirdPageBuiltOffersTheInterstitial() throws Exception {
        RecyclerView list = homeStatuses();
        // pages 1, 2 and 3 are built: the one that is a third page loads the interstitial
        Main2Activity detail = openDetail(main, list, 2);
        // Read after openDetail, so this is the ad object the activity made while building pages 1
        // to 3.
        InterstitialAd interstitial = ReflectionHelpers.getField(detail, "interstitialAd");
        assertTrue(interstitial.isLoaded());

        // a swipe builds one page: of the next three, the third page shows the loaded interstitial,
        // and a new one loads after it closes
        ViewPager pager = (ViewPager) detail.findViewById(R.id.container);
        int shown = 0;
        for (int p = 3; p <= 5; p++) {
            pager.setCurrentItem(p, false);
            // An ad that is neither loaded nor loading right after the change was just shown, with
            // no new load started yet. Idling the main looper then lets the new load finish, as
            // the next line checks.
            if (!interstitial.isLoaded() && !interstitial.isLoading()) shown++;
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(interstitial.isLoaded());
        }
        // Of pages 3, 4 and 5, exactly one shows the ad.
        assertEquals(1, shown);
    }
}
