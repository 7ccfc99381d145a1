/*
 * Taps menu rows on the launcher and checks the intents they start. With a store activity
 * registered in the shadow package manager for the market scheme, the rate and publisher rows
 * start that component with market URIs. With nothing registered, the same rows fall back to view
 * intents on web URLs with no component. The share row starts a chooser around a plain-text send,
 * and another row opens a view intent on a page URI.
 */
package com.valvavio.FeelMyLoveMarathi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.valvavio.hindiStatus.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The menu's links to the store, the app's sharing and the Facebook page. */
public class MenuLinksTest extends FeedTestBase {

    /**
     * Registered as the handler of market: URIs in the first test only; the second test leaves it
     * out.
     */
    private static final ComponentName STORE = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");

    /** The intent that tapping the menu row starts. */
    private static Intent tap(MainActivity home, int row) {
        // Each call takes the next started intent off the shadow, so one tap must match one click,
        // in order.
        home.findViewById(row).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void menuRatesTheAppListsThePublishersAppsSharesTheAppAndOpensFacebook() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Matches ACTION_VIEW with the default category and the market scheme, so a market: intent
        // resolves to STORE.
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(STORE);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(STORE, market);

        Intent rate = tap(home, R.id.row_view_site);
        assertEquals(STORE, rate.getComponent());
        assertEquals("market://details?id=com.valvavio.hindiStatus", rate.getDataString());
        // Tests only the NEW_TASK bit, whatever other flags are set.
        assertTrue((rate.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Intent more = tap(home, R.id.row_admin);
        assertEquals(STORE, more.getComponent());
        assertEquals("market://search?q=pub:Valvavio", more.getDataString());

        Intent chooser = tap(home, R.id.row_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Only the store details prefix is checked; the rest of the shared text may vary.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id="));

        Intent facebook = tap(home, R.id.fb_click);
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("http://m.me/samplepage", facebook.getDataString());
    }

    @Test
    public void withoutTheStoreAppTheStoreLinksOpenTheWebPage() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent rate = tap(home, R.id.row_view_site);
        // No component means the web intent is left for the system to resolve.
        assertNull(rate.getComponent());
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.valvavio.hindiStatus", rate.getDataString());
        // the publisher's apps open on the store's web page
        Intent more = tap(home, R.id.row_admin);
        assertNull(more.getComponent());
        assertTrue(more.getDataString().startsWith("https://play.google.com/store/apps/"));
    }
}
