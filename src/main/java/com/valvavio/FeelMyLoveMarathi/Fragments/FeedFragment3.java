package com.valvavio.FeelMyLoveMarathi.Fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvavio.FeelMyLoveMarathi.ApplicationContext;
import com.valvavio.FeelMyLoveMarathi.MainActivity;
import com.valvavio.FeelMyLoveMarathi.Model.StatusItem;
import com.valvavio.FeelMyLoveMarathi.adapters.ImageStatusAdapter;
import com.valvavio.hindiStatus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feed fragment that shows image statuses in a two-column staggered grid. It loads older items on
 * scroll and newer items on pull-to-refresh, and `items` holds them in display order, newest
 * first.
 */
public class FeedFragment3 extends Fragment implements SwipeRefreshLayout.OnRefreshListener, MainActivity.FragmentRefreshable, Observer {

    public static final String logTag = "k";
    public static String category = "";
    boolean initialLoad = true;
    View cachedView;
    public int startIndex;
    private RecyclerView recyclerView;
    private ImageStatusAdapter adapter;
    private List<StatusItem> items;
    private boolean loading = false;
    private SwipeRefreshLayout swipeRefresh;



    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

        }


        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            super.onScrolled(rv, dx, dy);
            // Resetting to 0 means any load started from scrolling is treated as an append, never
            // as a refresh.
            startIndex = 0;
            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) rv.getLayoutManager();
            // The values read here feed the end-of-list test below.
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            // This takes the first visible position of the first span. It is used as the visible
            // position in the threshold test, so loading starts when that position plus the
            // visible count reaches the total minus one.
            int[] firstVisibleItemPositions = layoutManager.findFirstVisibleItemPositions(null);
            int firstVisibleItem = firstVisibleItemPositions[0];


            // near the end of a long enough list: load the items older than the last one
            if (!loading && (visibleItemCount + firstVisibleItem) >= totalItemCount - 1) {
                // No further pages are requested until at least 50 items are present. A negative
                // position means the grid has no laid-out child yet.
                if (firstVisibleItem >= 0 && totalItemCount >= 50) {
                    int index=items.size();
                    // The timestamp of the last (oldest) item is the cursor for fetching older
                    // entries. This relies on `items` being non-empty, which the 50-item check
                    // above ensures.
                    String timeStamp=items.get(index-1).getTimestamp();
                    // A direction of "1" asks for items after the cursor when scrolling down.
                    // Refresh and the first load pass "0".
                    loadFeed("hD" + FeedFragment3.this.getString(R.string.TAG_pt) + "yr" + FeedFragment3.this.getString(R.string.TAG_IMGNFRSH), timeStamp, startIndex, "1");


                }
            }
        }
    };

    /**
     * If there is no active network, or it is not connected, the result is false. loadFeed then
     * does nothing, `loading` stays unchanged, and no error is shown.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();

    }

    /**
     * The argument is ignored, so every instance is built the same way.
     */
    public static FeedFragment3 newInstance(String param1) {
        return new FeedFragment3();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        // The inflated view is cached so the list and its scroll position survive the fragment
        // being re-attached. On later calls the kept swipe layout is returned again instead of
        // inflating a new one.
        if (cachedView == null) {
            View parent = inflater.inflate(R.layout.fragment_recycler_card_fragment, container, false);
            cachedView = parent.findViewById(R.id.recycler_view);
            swipeRefresh = (SwipeRefreshLayout) parent.findViewById(R.id.swipe_refresh);
            swipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorPrimary, R.color.colorPrimaryDark);
            swipeRefresh.setOnRefreshListener(this);
            if (cachedView != null) {
                recyclerView = (RecyclerView) cachedView;
                recyclerView.setHasFixedSize(true);
                recyclerView.addOnScrollListener(scrollListener);
                initialLoad = false;
                // The adapter keeps a reference to `items`. That list is created in the creation
                // callback, before this view callback runs, so later additions to it show up in
                // the adapter.
                adapter = new ImageStatusAdapter(getContext(),items);
                adapter.notifyDataSetChanged();
                StaggeredGridLayoutManager glm = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(glm);
                recyclerView.setAdapter(adapter);

            }

        } else {
            return swipeRefresh;
        }
        return swipeRefresh;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This looks the view up in the host activity's layout. The assignment in the view
        // callback replaces it once the fragment's own layout is inflated.
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.recycler_view);
        items = new ArrayList<StatusItem>();
        startIndex = 0;

    }

    /**
     * `startIndex` works as a mode flag: 1 prepends the results as a refresh, and any other value
     * appends them. `loading` blocks further scroll-triggered loads until a response or error
     * arrives.
     */
    public void loadFeed(String action, String timeStamp, int startIndex, String scrollDirection) {

         if(isNetworkAvailable()) {
             loading = true;
             // Example of the query suffix built here: `...&ydir=0&r=5` for the first load or a
             // refresh.
             String url = getString(R.string.valvavio) + action + getString(R.string.ramkey) + timeStamp + "&" + getString(R.string.TAG_zuujh) + getPackageParam() + "&ydir=" + scrollDirection + "&r=5";
             final List<StatusItem> newItems = new ArrayList<StatusItem>();

             JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, null,
                     new Response.Listener<JSONObject>() {
                         @Override
                         public void onResponse(JSONObject response) {

                             if (response.toString() != null) {
                                 try {
                                     JSONArray datas = response.getJSONArray("feed");
                                     for (int i = 0; i < datas.length(); i++) {
                                         JSONObject jsonobject = datas.getJSONObject(i);
                                         StatusItem item = new StatusItem();
                                         // `Integer.valueOf` throws NumberFormatException on a
                                         // non-numeric id. That exception is not a JSONException,
                                         // so it is not caught here and `loading` is not reset.
                                         item.setIndex(Integer.valueOf(jsonobject.getString("id")));
                                         item.setTitle(jsonobject.getString("name"));
                                         item.setText(jsonobject.getString("status"));
                                         item.setImageUrl(jsonobject.getString("image"));
                                         item.setSubtitle(jsonobject.getString("profilePic"));
                                         item.setTimestamp(jsonobject.getString("timeStamp"));
                                         item.setSource(jsonobject.getString("url"));
                                         newItems.add(item);
                                     }
                                 } catch (JSONException e) {
                                     e.printStackTrace();
                                 }
                                 // 1 means a refresh: newer items go to the top
                                 if (startIndex == 1) {
                                     // Newer items are inserted at the top, and the list jumps to
                                     // position 0 so they can be seen.
                                     items.addAll(0, newItems);
                                     adapter.notifyItemRangeInserted(0, newItems.size());
                                     recyclerView.scrollToPosition(0);
                                 } else {
                                     if (items.size() > 0) {
                                         // `index` is the old size, taken before the append. For
                                         // example, with 50 old items and 20 new ones, the new
                                         // items take positions 50 to 69.
                                         final int index = items.size();
                                         items.addAll(newItems);
                                         // The insert notification is posted instead of sent at
                                         // once, because this can run while the RecyclerView is
                                         // still handling the scroll callback that triggered the
                                         // load.
                                         recyclerView.post(new Runnable() {
                                             @Override
                                             public void run() {
                                                 adapter.notifyItemRangeInserted(index, newItems.size());
                                             }
                                         });

                                     } else {
                                         // With an empty list, the whole data set is replaced and
                                         // fully redrawn instead of notified per range.
                                         items.clear();
                                         items.addAll(newItems);
                                         adapter.notifyDataSetChanged();
                                     }
                                 }
                             }
                             loading = false;
                         }
                     },
                     new Response.ErrorListener() {
                         @Override
                         public void onErrorResponse(VolleyError error) {
                             loading = false;
                         }
                     });
             // The timeout is 120 s. A request is retried at most twice, and the backoff
             // multiplier of 1 keeps the timeout the same for each retry.
             int socketTimeout = 120000;
             RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 1f);
             req.setRetryPolicy(policy);
             // The tag groups this request in the shared queue so it can be handled together with
             // others carrying the same tag.
             ApplicationContext.getInstance().addToRequestQueue(req, "IndImgFr");
         }
    }

    /**
     * This returns "=" followed by the package name, appended as the value of the preceding query
     * key.
     */
    public String getPackageParam() {

        return "=" + getActivity().getPackageName();
    }

    @Override
    public void refresh() {

        if (isAdded()) {
            recyclerView.smoothScrollToPosition(0);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The swipe layout is detached from its old parent so it can be added again when the view
        // is next created. A view that still has a parent cannot be added to another one.
        if (cachedView != null) {
            ViewGroup parent = (ViewGroup) swipeRefresh.getParent();
            if (parent != null)
                parent.removeView(swipeRefresh);
        }
    }

    @Override
    public void onRefresh() {
        // The mode is set to refresh, and the load guard is cleared so that a stuck load cannot
        // block the pull.
        startIndex = 1;
        loading = false;
        // With no items, "0" is sent as the cursor, the same value the first load uses.
        String timeStamp = "0";
        if (items != null && items.size() > 0) {
            StatusItem item = items.get(0);
            item.getIndex();
            timeStamp = item.getTimestamp();
        }
        loadFeed("hD" + getString(R.string.TAG_pt) + "yr" + getString(R.string.TAG_IMGNFRSH), timeStamp, startIndex, "0");
        // The spinner is hidden after a fixed 2 s, whatever the state of the request.
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 2000);
    }

    @Override
    public void onResume() {
        super.onResume();
        startIndex = 0;
        loading = false;
        // The feed is fetched only when the list is empty, so returning to the fragment keeps the
        // items already loaded.
        if (items != null)
            if (items.size() <= 0)
                loadFeed("hD" + getString(R.string.TAG_pt) + "yr" + getString(R.string.TAG_IMGNFRSH), "0", startIndex, "0");

    }

    @Override
    public void onPause() {
        super.onPause();


        category = "All";
    }

    @Override
    public void update(Observable observable, Object data) {
    }


}
