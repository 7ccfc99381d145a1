/*
 * Shows image status items for one category in a two-column staggered grid and fetches them in
 * pages from a JSON feed over Volley. The static category set by newInstance picks the loader:
 * "Trending DP" uses loadFeed, "Popular DP" uses loadPopularFeed, and any other value uses
 * loadCategoryFeed, which pages by numeric item index instead of timestamp. onResume fills an
 * empty list, scrolling near the end appends more items, and pull-to-refresh asks for newer ones
 * and puts them at the top. All three loaders share the items list, the adapter that renders it,
 * and the loading flag that the scroll listener checks before starting another request. onCreate
 * has to run before onCreateView, because the adapter is built around the list that onCreate
 * creates.
 */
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvavio.FeelMyLoveMarathi.Activities.ImagesSubsActivity;
import com.valvavio.FeelMyLoveMarathi.adapters.DoubleCardAdapter;
import com.valvavio.FeelMyLoveMarathi.ApplicationContext;
import com.valvavio.FeelMyLoveMarathi.Model.StatusItem;
import com.valvavio.hindiStatus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a Refreshable, refresh() smooth-scrolls the grid back to its first item.
 */
public class CategoryImagesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ImagesSubsActivity.Refreshable, Observer {

    public static final String TAG = "n";
    View rootView;
    /**
     * page is set to 1 only by onRefresh and to 0 by onScrolled and onResume. Each loader copies
     * it into a final parameter when the request is sent, and the response handler uses that copy
     * to choose between prepending and appending.
     */
    public int page;
    private RecyclerView recyclerView;
    private DoubleCardAdapter adapter;
    /**
     * items stays null until onCreate(Bundle) assigns a new list. The size checks below rely on that
     * having run first.
     */
    private List<StatusItem> items;
    private SwipeRefreshLayout refreshLayout;
    /**
     * This field is static, so every instance shares it and the last newInstance call decides the
     * category for all of them. It is compared case-insensitively against the two fixed feed
     * names.
     */
    public static String category = "";
    boolean setupPending = true;
    /**
     * Set to true when a loader queues a request and back to false in its response or error
     * handler. The scroll listener skips loading while it is true, so repeated scroll events do
     * not queue the same page twice.
     */
    private boolean loading = false;

    /**
     * Each loader does nothing when this returns false, so with no connected network no request is
     * sent and loading stays as it was. It calls getActivity(), so it needs the fragment to be
     * attached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public CategoryImagesFragment() {
    }

    /**
     * The category is stored on the class rather than in the returned instance's arguments.
     */
    public static CategoryImagesFragment newInstance(String categoryString) {
        category = categoryString;
        return new CategoryImagesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);

        // The view is built once. Later calls return the cached swipe layout.
        if (rootView == null) {
            // This local variable shadows the field. The field keeps only the RecyclerView found
            // inside the inflated layout, and the SwipeRefreshLayout is what gets returned and
            // cached for later calls.
            View rootView = inflater.inflate(R.layout.fragment_recycler_card_fragment, container, false);
            this.rootView = rootView.findViewById(R.id.recycler_view);

            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
            refreshLayout.setColorSchemeResources(
                    R.color.colorPrimary,
                    R.color.colorPrimaryDark,
                    R.color.colorPrimary, R.color.colorPrimaryDark);
            refreshLayout.setOnRefreshListener(this);

            // If the layout has no recycler_view, the list is never set up, but refreshLayout is
            // still returned.
            if (this.rootView != null) {
                recyclerView = (RecyclerView) this.rootView;
                recyclerView.setHasFixedSize(true);
                recyclerView.addOnScrollListener(scrollListener);
                setupPending = false;
                // The adapter receives the same items list that the loaders change in place, so
                // after a load they only need to send notify calls. items must already be non-null
                // at this point.
                adapter = new DoubleCardAdapter(getContext(), items);
                adapter.notifyDataSetChanged();
                // Two vertical columns. The scroll listener casts the layout manager back to
                // StaggeredGridLayoutManager, so changing its type here means changing it there
                // too.
                StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);
            }
            return refreshLayout;
        } else {
            return refreshLayout;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks up recycler_view in the activity's own view hierarchy. onCreateView then replaces
        // this with the RecyclerView from the fragment's inflated layout.
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.recycler_view);
        // Starting with an empty list is what makes onResume trigger the first load, since each of
        // its branches loads only when the size is 0.
        items = new ArrayList<>();
        page = 0;
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Scroll-triggered loads always run with page 0, so their results go after the current
            // items.
            page = 0;
            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            // With two spans this returns one position per column, or -1 for a column with no
            // visible item. Only the first column's value is used below, and the >= 0 test rules
            // out -1.
            int firstVisibleItems[] = layoutManager.findFirstVisibleItemPositions(null);

            // Load the next page once the end of a list of at least 50 items is reached
            if (!loading && (visibleItemCount + firstVisibleItems[0]) >= (totalItemCount - 1) && firstVisibleItems[0] >= 0) {
                if (totalItemCount >= 50) {
                    int totalItems = items.size();
                    // The last item in the list supplies the cursor for the next request: its
                    // timestamp for the two fixed feeds, its index for a category.
                    StatusItem lastItem = items.get(totalItems - 1);
                    if (category.equalsIgnoreCase("Trending DP")) {
                        String lastTimeStamp = lastItem.getTimestamp();
                        // Scroll loads send direction "1", while onRefresh and onResume send "0".
                        loadFeed("hD" + getString(R.string.TAG_pt) + "yr" + getString(R.string.TAG_IMGNFRSH), lastTimeStamp, page, "1");
                    } else if (category.equalsIgnoreCase("Popular DP")){
                        String lastTimeStamp = lastItem.getTimestamp();
                        loadPopularFeed("hD" + getString(R.string.TAG_pt) + "yr" + getString(R.string.TAG_IMGNFRSH), lastTimeStamp, page, "1");
                    }
                    else {
                        // Category feeds page by the item's integer index instead of its
                        // timestamp.
                        int lastId = lastItem.getIndex();

                    loadCategoryFeed(getString(R.string.TAG_IMGCAT) + "Tyr" + getString(R.string.TAG_IMGNFRSH), "imgsms", lastId, category, "1", page);
                    }
                }
            }
        }
    };

    /**
     * Builds the URL from string resources, the cursor timestamp, the package key, the direction
     * and r=2, then POSTs it through the app-wide Volley queue. The parsed items are merged into
     * items only inside the response callback, which Volley delivers on the main thread.
     */
    public void loadFeed(String urlBase, String lastTimeStamp, final int page, String direction) {
        if (isNetworkAvailable()) {
            loading = true;
            String apiUrl = getString(R.string.valvavio) + urlBase + getString(R.string.ramkey) + lastTimeStamp + "&" + getString(R.string.TAG_zuujh) + getPackageKey() + "&ydir=" + direction + "&r=2";
            // Holds only this response's items, so the notify calls below can use its size as the
            // inserted count.
            final List<StatusItem> feedItems = new ArrayList<>();
            {
                JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, apiUrl, null,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.toString() != null) {
                                    try {
                                        // If a JSONException is thrown part way, parsing stops
                                        // there, and the items read before the failure are still
                                        // merged below.
                                        JSONArray feedArray = response.getJSONArray("feed");
                                        for (int i = 0; i < feedArray.length(); i++) {
                                            JSONObject feedObj = feedArray.getJSONObject(i);
                                            StatusItem item = new StatusItem();
                                            item.setIndex(Integer.valueOf(feedObj.getString("id")));
                                            item.setTitle(feedObj.getString("name"));
                                            item.setText(feedObj.getString("status"));
                                            item.setImageUrl(feedObj.getString("image"));
                                            item.setSubtitle(feedObj.getString("profilePic"));
                                            item.setTimestamp(feedObj.getString("timeStamp"));
                                            item.setSource(feedObj.getString("url"));
                                            feedItems.add(item);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // page 1 puts newer items on top, otherwise they are appended
                                    if (page==1) {
                                        // For example, with 50 items shown and 5 new ones, the new
                                        // items take positions 0 to 4 and the old ones move to 5
                                        // to 54. The scroll to 0 then shows the new items.
                                        items.addAll(0, feedItems);
                                        adapter.notifyItemRangeInserted(0,feedItems.size());
                                        recyclerView.scrollToPosition(0);
                                    } else if (items.size() > 0) {
                                        // The old size is recorded before adding. With 50 items
                                        // and 20 new ones, the notification covers positions 50 to
                                        // 69.
                                        final int startIndex = items.size();
                                        items.addAll(feedItems);
                                        // The insert notification runs later from the
                                        // RecyclerView's message queue, after this callback
                                        // returns. startIndex was captured beforehand, so the
                                        // range it reports is fixed.
                                        recyclerView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.notifyItemRangeInserted(startIndex, feedItems.size());

                                            }
                                        });

                                    } else {
                                        // An empty list, as on the first load, takes this
                                        // full-reset path with notifyDataSetChanged.
                                        items.clear();
                                        items.addAll(feedItems);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                // Cleared on every response, including one whose parsing failed
                                // part way, so the next scroll can load again.
                                loading = false;
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loading = false;
                    }
                });
                // 2 * 60000 gives a 120000 ms initial timeout, with up to 2 retries and a backoff
                // multiplier of 1.
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(2 * 60000, 2, 1f));
                // All three loaders queue their requests under this same tag.
                ApplicationContext.getInstance().addToRequestQueue(jsonObjReq, "IndImgFr");
            }
        }
    }

    /**
     * Follows the same flow as loadFeed, but the cursor is the integer lastId, the category name
     * goes into the URL, and no r= parameter is added.
     */
    public void loadCategoryFeed(String urlBase, String sharePhotoId, int lastId, String category, String direction, final int page) {
        if (isNetworkAvailable()) {
            loading = true;
            // The category string is appended to the URL as it is, after the ctnm resource string.
            String apiUrl = getString(R.string.valvavio) + urlBase + getString(R.string.ramkey) + lastId + getString(R.string.ctnm) + category + "&" + getString(R.string.TAG_zuujh) + getPackageKey()
                    + "&ydir=" + direction;
            final List<StatusItem> feedItems = new ArrayList<>();
            {
                JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, apiUrl, null,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.toString() != null) {
                                    try {
                                        JSONArray feedArray = response.getJSONArray("feed");
                                        for (int i = 0; i < feedArray.length(); i++) {
                                            JSONObject feedObj = feedArray.getJSONObject(i);
                                            StatusItem item = new StatusItem();
                                            item.setIndex(Integer.valueOf(feedObj.getString("id")));
                                            item.setTitle(feedObj.getString("name"));
                                            item.setText(feedObj.getString("status"));
                                            item.setImageUrl(feedObj.getString("image"));
                                            item.setSubtitle(feedObj.getString("profilePic"));
                                            item.setTimestamp(feedObj.getString("timeStamp"));
                                            item.setSource(feedObj.getString("url"));
                                            feedItems.add(item);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if (page==1) {
                                        items.addAll(0, feedItems);
                                        adapter.notifyItemRangeInserted(0,feedItems.size());
                                        recyclerView.scrollToPosition(0);
                                    } else if (items.size() > 0) {
                                        final int startIndex = items.size();
                                        items.addAll(feedItems);
                                        recyclerView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.notifyItemRangeInserted(startIndex, feedItems.size());

                                            }
                                        });
                                    } else {
                                        items.clear();
                                        items.addAll(feedItems);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                loading = false;
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loading = false;
                    }
                });
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(2 * 60000, 2, 1f));
                ApplicationContext.getInstance().addToRequestQueue(jsonObjReq, "IndImgFr");
            }
        }
    }

    /**
     * Returns "=" followed by the package name, which completes the query parameter whose name
     * comes from the TAG_zuujh string placed just before it.
     */
    public String getPackageKey() {
        return "=" + getActivity().getPackageName();
    }

    /**
     * This scrolls to the top only when isAdded() is true.
     */
    @Override
    public void refresh() {
        // Uses a smooth scroll, unlike the instant scrollToPosition used after a refresh load.
        if (isAdded())
            recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Popular feed, marked with r=6 in the URL. As in the other loaders, a page 1 result is inserted
     * at the top.
     */
    public void loadPopularFeed(String urlBase, String lastTimeStamp, final int page, String direction) {
        if (isNetworkAvailable()) {
            loading = true;
            // The same URL as in loadFeed, except for r=6 in place of r=2.
            String apiUrl = getString(R.string.valvavio) + urlBase + getString(R.string.ramkey) + lastTimeStamp + "&" + getString(R.string.TAG_zuujh) + getPackageKey() + "&ydir=" + direction + "&r=6";
            final List<StatusItem> feedItems = new ArrayList<>();
            {
                JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, apiUrl, null,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.toString() != null) {
                                    try {
                                        JSONArray feedArray = response.getJSONArray("feed");
                                        for (int i = 0; i < feedArray.length(); i++) {
                                            JSONObject feedObj = feedArray.getJSONObject(i);
                                            StatusItem item = new StatusItem();
                                            item.setIndex(Integer.valueOf(feedObj.getString("id")));
                                            item.setTitle(feedObj.getString("name"));
                                            item.setText(feedObj.getString("status"));
                                            item.setImageUrl(feedObj.getString("image"));
                                            item.setSubtitle(feedObj.getString("profilePic"));
                                            item.setTimestamp(feedObj.getString("timeStamp"));
                                            item.setSource(feedObj.getString("url"));
                                            feedItems.add(item);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // page 1 puts newer items on top, otherwise they are appended
                                    if (page==1) {
                                        items.addAll(0, feedItems);
                                        adapter.notifyItemRangeInserted(0,feedItems.size());
                                        recyclerView.scrollToPosition(0);
                                    } else if (items.size() > 0) {
                                        final int startIndex = items.size();
                                        items.addAll(feedItems);
                                        recyclerView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.notifyItemRangeInserted(startIndex, feedItems.size());

                                            }
                                        });
                                    } else {
                                        items.clear();
                                        items.addAll(feedItems);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                loading = false;
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loading = false;
                    }
                });
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(2 * 60000, 2, 1f));
                ApplicationContext.getInstance().addToRequestQueue(jsonObjReq, "IndImgFr");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the cached SwipeRefreshLayout from its old parent, so onCreateView can return
        // the same view again. Android rejects adding a view that still has a parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) refreshLayout.getParent();
            if (parent != null)
                parent.removeView(refreshLayout);
        }
    }

    @Override
    public void onRefresh() {
        // Clearing loading first lets a refresh start even while a scroll-triggered request is
        // still pending.
        loading=false;
        int newIndex;
        String newTimeStamp;
        // page 1 makes the response handler insert the results at position 0.
        page=1;
        // The first item gives the cursor. With an empty list the cursor falls back to 0 for
        // category feeds and "0" for the timestamp feeds.
        if (items!=null && items.size()>0) {
            newIndex = items.get(0).getIndex();
            newTimeStamp = items.get(0).getTimestamp();
        } else {
            newIndex = 0;
            newTimeStamp = "0";
        }
        if (category.equalsIgnoreCase("Trending DP")) {
            loadFeed("hD" + getString(R.string.TAG_pt) + "yr" + getString(R.string.TAG_IMGNFRSH), newTimeStamp, page, "0");
        }
        else if (category.equalsIgnoreCase("Popular DP")) {
            loadPopularFeed("hD" + getString(R.string.TAG_pt) + "yr" + getString(R.string.TAG_IMGNFRSH), newTimeStamp, page, "0");
        } else {
            loadCategoryFeed(getString(R.string.TAG_IMGCAT) + "Tyr" + getString(R.string.TAG_IMGNFRSH), "imgsms", newIndex, category, "0", page);
        }
        // The spinner is hidden after a fixed 2000 ms, whether or not the request has finished by
        // then.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 2000);
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting page to 0 means the first load appends or resets rather than prepends, and
        // clearing loading stops a flag left from an earlier request from blocking scroll loads.
        page = 0;
        loading = false;
        // Each branch loads from cursor 0 only when the list is empty, so returning to a fragment
        // that already has items does not fetch again.
        if (category.equalsIgnoreCase("Trending DP")) {
            if (items != null && items.size() == 0) {
                loadFeed("hD" + getString(R.string.TAG_pt) + "yr" + getString(R.string.TAG_IMGNFRSH), "0", page,"0");
            }
        }
        else if (category.equalsIgnoreCase("Popular DP")) {
            // Like the other two feeds, Popular loads only while the list is empty.
            if (items != null && items.size() == 0) {
                loadPopularFeed("hD" + getString(R.string.TAG_pt) + "yr" + getString(R.string.TAG_IMGNFRSH), "0", page, "0");
            }
        } else {
            if (items != null && items.size() == 0) {
                loadCategoryFeed(getString(R.string.TAG_IMGCAT) + "Tyr" + getString(R.string.TAG_IMGNFRSH), "imgsms", 0, category, "0", page);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
