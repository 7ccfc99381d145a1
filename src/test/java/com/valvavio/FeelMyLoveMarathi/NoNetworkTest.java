/*
 * Makes the shadow connectivity manager report first no active network and then a disconnected
 * Wi-Fi network. For each case it opens the launcher and four screens from the menu. toastOf lets
 * the looper settle, asserts every list on the screen is empty, then returns and clears the latest
 * toast. A listener on the app's request queue counts queued requests, which must stay zero over
 * both runs. The launcher and picture screens show no toast, while the text and search screens
 * show SAY_SO.
 */
package com.valvavio.FeelMyLoveMarathi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.valvavio.FeelMyLoveMarathi.Activities.ImagesSubsActivity;
import com.valvavio.FeelMyLoveMarathi.Activities.ReaderSubsActivity;
import com.valvavio.FeelMyLoveMarathi.Activities.TrendSubsActivity;
import com.valvavio.hindiStatus.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Without a network no feed sends a request, and the text feeds say so. */
public class NoNetworkTest extends FeedTestBase {

    private static final String SAY_SO = "Please, Check Internet Connection";

    /** Opens the screen, lets it try to load, and returns the toast it showed (null for none). */
    private static String toastOf(Activity screen) throws Exception {
        settle();
        // Every RecyclerView in the window must report zero items, not just the first one found.
        for (RecyclerView list : lists(screen.getWindow().getDecorView())) {
            assertEquals(screen.getClass().getSimpleName(), 0, list.getAdapter().getItemCount());
        }
        String toast = ShadowToast.getTextOfLatestToast();
        // Clearing makes the next call see only a toast shown by the next screen.
        ShadowToast.reset();
        return toast;
    }

    @Test
    public void withoutANetworkFeedsSendNothingAndTextFeedsSaySo() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) ApplicationContext.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The queue comes from the app's getRequestQueue, called reflectively, so the listener
        // sees requests from every screen.
        RequestQueue queue = ReflectionHelpers.callInstanceMethod(ApplicationContext.getInstance(), "getRequestQueue");
        // A one-element array lets the anonymous listener change the count.
        final int[] sent = {0};
        queue.addRequestEventListener(new RequestQueue.RequestEventListener() {
            @Override
            public void onRequestEvent(Request<?> request, int event) {
                // Only queued events count, so the later events of one request don't add to it.
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sent[0]++;
            }
        });
        // Exists but is disconnected, so both a null network and a not-connected one are covered.
        NetworkInfo disconnected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        // no network at all, then a network that is not connected
        for (NetworkInfo offline : new NetworkInfo[]{null, disconnected}) {
            shadowOf(connectivity).setActiveNetworkInfo(offline);
            Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(null, toastOf(home));
            assertEquals(null, toastOf(openFromMenu(home, R.id.row_blog_posts1, ImagesSubsActivity.class).get()));
            assertEquals(SAY_SO, toastOf(openFromMenu(home, R.id.row_blog_posts, ReaderSubsActivity.class).get()));
            assertEquals(SAY_SO, toastOf(openFromMenu(home, R.id.row_trendSTatus, TrendSubsActivity.class).get()));
            ((EditText) home.findViewById(R.id.searchEditText)).setText("love");
            // The search field was filled first, so the search screen has a query it would try to
            // load.
            assertEquals(SAY_SO, toastOf(openFromMenu(home, R.id.search_container, SearchSubsActivity.class).get()));
        }
        assertEquals(0, sent[0]);
    }
}
