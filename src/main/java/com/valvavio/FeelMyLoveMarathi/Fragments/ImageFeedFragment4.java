/*
 * Shows a three-column staggered grid of image status items fetched as JSON from a remote feed,
 * with pull-to-refresh for newer items and scroll paging for older ones. The static category
 * chooses one of three loaders: trending, popular or a per-category feed. Each loader builds a
 * POST URL from string resources, parses the "feed" array into StatusItem objects and merges them
 * into the feedItems list handed to the adapter. The page value passed to a loader decides the
 * merge: 1 prepends, and any other value appends or fills an empty list. A loading flag is set
 * when a request is queued and cleared by either listener, which keeps the scroll listener from
 * stacking requests.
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
import com.valvavio.FeelMyLoveMarathi.ApplicationContext;
import com.valvavio.FeelMyLoveMarathi.Model.StatusItem;
import com.valvavio.FeelMyLoveMarathi.adapters.TripleCardAdapter;
import com.valvavio.hindiStatus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own swipe-refresh listener, as the Refreshable the hosting activity calls to scroll
 * back to the top, and as an Observer whose callback does nothing.
 */
public class ImageFeedFragment4 extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, ImagesSubsActivity.Refreshable, Observer {
    public static final String TAG = "o";

    /**
     * Static, so every instance of this fragment reads the same value, and each newInstance call
     * overwrites it for instances that already exist. It is compared case-insensitively with
     * "Trending DP" and "Popular DP", and any other value is sent to the server as a category
     * name.
     */
    public static String category = "";

    private RecyclerView recyclerView;
    /**
     * Non-null once the view tree has been inflated. onCreateView and onDestroyView use it as the
     * marker that the kept view tree exists.
     */
    View recyclerContainer;
    boolean initialLoad = true;
    private TripleCardAdapter adapter;
    /**
     * Created empty in onCreate and changed in place by the loaders. Refresh prepends and paging
     * appends, so refresh reads its anchor from the first entry and paging reads it from the last.
     */
    private List<StatusItem> feedItems;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set to 1 by a pull-to-refresh and to 0 on resume and on every scroll. The loaders take it as
     * an argument, so its value at call time decides how results are merged.
     */
    public int page;
    /**
     * True from the moment a request is queued until its success or error listener runs. The
     * scroll listener does not start another load while it is set.
     */
    private boolean loading = false;

    /**
     * Stores the category in the static field, not in fragment arguments, so the value is not
     * saved with the instance.
     */
    public static ImageFeedFragment4 newInstance(String cat) {
        category = cat;
        return new ImageFeedFragment4();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        // The view tree is built once and kept. Later calls return the kept swipe layout
        // instead of inflating again.
        if(null == recyclerContainer) {
            View rootView = inflater.inflate(R.layout.fragment_recycler_card_fragment, container, false);
            recyclerContainer = rootView.findViewById(R.id.recycler_view);
            swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                    R.color.colorPrimaryDark,
                    R.color.colorPrimary,
                    R.color.colorPrimaryDark);
            swipeRefreshLayout.setOnRefreshListener(this);

            if(null != recyclerContainer) {
                recyclerView = (RecyclerView) recyclerContainer;
                recyclerView.setHasFixedSize(true);
                recyclerView.addOnScrollListener(scrollListener);

                initialLoad = false;
                // feedItems must already exist here, and onCreate runs before onCreateView to
                // create it. The loaders change this list in place and then call the adapter's
                // notify methods.
                adapter = new TripleCardAdapter(getContext(), feedItems);
                adapter.notifyDataSetChanged();
                // Three vertical columns. The scroll listener later casts the layout manager back
                // to this type.
                StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(staggeredGridLayoutManager);
                recyclerView.setAdapter(adapter);
            }

            // The swipe layout, not rootView, is returned as the fragment's view. The later branch
            // hands back the same kept instance.
            return swipeRefreshLayout;
        }
        else
            return swipeRefreshLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.recycler_view);
        feedItems = new ArrayList<>();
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
            // Every scroll event resets page to 0, so loads started from here always take the
            // append path of the response handler.
            page = 0;

            final StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            // Passing null lets the layout manager allocate an array with one entry per span. Only
            // the first column's position is used.
            int firstItem[] = layoutManager.findFirstVisibleItemPositions(null);
            // Example: 9 visible items, first visible position 42 and 52 items loaded gives 51 >=
            // 51, so the next page is requested. With only 40 items loaded, nothing is requested
            // however far the list is scrolled.
            int firstVisibleItemPosition =  firstItem[0];

            // Paging starts only once at least 50 items are loaded and the visible item count
            // plus the first visible position reaches the end. The loading flag stops a second
            // request while one is in flight.
            if (!loading && (visibleItemCount + firstVisibleItemPosition) >=totalItemCount-1 && firstVisibleItemPosition >= 0 && totalItemCount >= 50) {
                // End has been reached
                int size = feedItems.size();
                // The last item is the oldest one shown. Its timestamp anchors trending and
                // popular paging, and its index anchors category paging.
                StatusItem feedItem = feedItems.get(size-1);

                if(category.equalsIgnoreCase("Trending DP")) {
                    String SortTime = feedItem.getTimestamp();
                    // Ydir is "1" for scroll paging, while refresh and first loads pass "0".
                    loadTrendingImages("hD"+ImageFeedFragment4.this.getString(R.string.TAG_pt)+"yr"+ImageFeedFragment4.this.getString(R.string.TAG_IMGNFRSH),SortTime,page,"1");
                } else if(category.equalsIgnoreCase("Popular DP")){
                    String SortTime = feedItem.getTimestamp();
                    loadPopularImages("hD"+ImageFeedFragment4.this.getString(R.string.TAG_pt)+"yr"+ImageFeedFragment4.this.getString(R.string.TAG_IMGNFRSH),SortTime,page,"1");
                } else {
                    int SortId = feedItem.getIndex();
                    loadCategoryImages(ImageFeedFragment4.this.getString(R.string.TAG_IMGCAT)+"Tyr"+ImageFeedFragment4.this.getString(R.string.TAG_IMGNFRSH),"imgsms",SortId,category,"1",page);
                }
            }
        }
    };

    private boolean isNetworkAvailable(){
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // False when no network is active or the active one is not connected. Every loader then
        // returns without sending a request and without touching the loading flag.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The page parameter shadows the field and is captured by the response listener, so the value
     * passed in chooses the merge, not whatever the field holds later. The category parameter
     * likewise shadows the static field. lastId is the anchor item's index, or 0 on a first load.
     */
    public void loadCategoryImages(String snd,String SortId,int lastId,String category,String Ydir,int page){
        if(isNetworkAvailable()) {

            loading = true;

            // Values are concatenated as given, with no encoding step, and the anchor index
            // follows the ramkey resource string.
            String URL = getString(R.string.valvavio) + snd + getString(R.string.ramkey) + lastId + getString(R.string.ctnm) + category + "&" + getString(R.string.TAG_zuujh) + getPackageParam() + "&ydir=" + Ydir;
            // Collects the items parsed from one response. It is final so that the listener and
            // the posted Runnable can read it.
            final List<StatusItem> newStateItems = new ArrayList<StatusItem>();

            JsonObjectRequest jsonObreq = new JsonObjectRequest(Request.Method.POST, URL, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (response.toString() != null) {
                                try {
                                    JSONArray feeds = response.getJSONArray("feed");
                                    for (int i = 0; i < feeds.length(); i++) {
                                        JSONObject feedObj = feeds.getJSONObject(i);
                                        StatusItem item = new StatusItem();
                                        // The id arrives as a string and is parsed to an int for
                                        // the item's index, which later serves as the category
                                        // paging anchor.
                                        item.setIndex(Integer.valueOf(feedObj.getString("id")).intValue());
                                        item.setTitle((feedObj.getString("name")));
                                        item.setText((feedObj.getString("status")));
                                        item.setImageUrl((feedObj.getString("image")));
                                        item.setSubtitle((feedObj.getString("profilePic")));
                                        item.setTimestamp((feedObj.getString("timeStamp")));
                                        item.setSource((feedObj.getString("url")));
                                        newStateItems.add(item);
                                    }

                                } catch (JSONException e) {
                                    // A JSON error stops parsing early. Items parsed before the
                                    // error stay in newStateItems and are still merged below.
                                    e.printStackTrace();
                                }

                                // With page 1 (refresh), the new items go to the top and the grid
                                // jumps there. Otherwise a non-empty list has them appended, and
                                // an empty list is filled with them.
                                if (page == 1) {
                                    feedItems.addAll(0, newStateItems);
                                    adapter.notifyItemRangeInserted(0, newStateItems.size());
                                    recyclerView.scrollToPosition(0);
                                } else if (feedItems.size() > 0) {
                                    // The size is read before addAll so that the inserted range
                                    // starts at the old end. For example, 50 existing items and 20
                                    // new ones notify positions 50 to 69.
                                    final int size = feedItems.size();
                                    feedItems.addAll(newStateItems);
                                    // The notification is posted to the view's message queue, so
                                    // it runs after the work already queued on that thread rather
                                    // than at once.
                                    recyclerView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.notifyItemRangeInserted(size, newStateItems.size());
                                        }
                                    });
                                } else {
                                    feedItems.clear();
                                    feedItems.addAll(newStateItems);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            // Reset whether or not the merge ran, so scroll paging can trigger
                            // again.
                            loading = false;
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Clears the flag on failure as well. Without this, the scroll listener would
                    // never page again after a failed request.
                    loading = false;
                }
            });

            // Volley retry policy: a 120000 ms (two-minute) initial timeout, up to 2 retries, and
            // a backoff multiplier of 1.0, so each retry keeps the same timeout.
            jsonObreq.setRetryPolicy(new DefaultRetryPolicy(
                    120000,
                    2,                1.0f));

            // Adding request to request queue
            ApplicationContext.getInstance().addToRequestQueue(jsonObreq, "IndImgFr");
        }
    }

    /**
     * Follows the same flow as loadCategoryImages, but anchors on a timestamp string. SortId is
     * the anchor timestamp, or "0" when nothing is loaded yet.
     */
    public void loadTrendingImages(String snd,String SortId,int page,String Ydir){
        if(isNetworkAvailable()) {

            loading = true;

            // Unlike the category URL, this one carries no category name and marks the request
            // with r=4. The timestamp sits where the category loader places lastId.
            String URL = getString(R.string.valvavio) + snd + getString(R.string.ramkey) + SortId + "&" + getString(R.string.TAG_zuujh) + getPackageParam() + "&ydir=" + Ydir+"&r=4";
            final List<StatusItem> newStateItems = new ArrayList<StatusItem>();

            JsonObjectRequest jsonObreq = new JsonObjectRequest(Request.Method.POST, URL, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (response.toString() != null) {
                                try {
                                    JSONArray feeds = response.getJSONArray("feed");
                                    for (int i = 0; i < feeds.length(); i++) {
                                        JSONObject feedObj = feeds.getJSONObject(i);
                                        StatusItem item = new StatusItem();
                                        item.setIndex(Integer.valueOf(feedObj.getString("id")).intValue());
                                        item.setTitle(feedObj.getString("name"));
                                        item.setText(feedObj.getString("status"));
                                        item.setImageUrl(feedObj.getString("image"));
                                        item.setSubtitle(feedObj.getString("profilePic"));
                                        item.setTimestamp(feedObj.getString("timeStamp"));
                                        item.setSource(feedObj.getString("url"));
                                        newStateItems.add(item);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Uses the same merge rules as the category loader: refresh
                                // prepends, paging appends, and an empty list is filled.
                                if (page == 1) {
                                    feedItems.addAll(0, newStateItems);
                                    adapter.notifyItemRangeInserted(0, newStateItems.size());
                                    recyclerView.scrollToPosition(0);
                                } else if (feedItems.size() > 0) {
                                    final int size = feedItems.size();
                                    feedItems.addAll(newStateItems);
                                    recyclerView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.notifyItemRangeInserted(size, newStateItems.size());
                                        }
                                    });
                                } else {
                                    feedItems.clear();
                                    feedItems.addAll(newStateItems);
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

            jsonObreq.setRetryPolicy(new DefaultRetryPolicy(
                    120000,
                    2,                1.0f));

            // Adding request to request queue
            ApplicationContext.getInstance().addToRequestQueue(jsonObreq, "IndImgFr");
        }
    }

    /**
     * Matches loadTrendingImages except that the URL ends in r=5 instead of r=4.
     */
    public void loadPopularImages(String snd,String SortId,int page,String Ydir){
        if(isNetworkAvailable()) {
            loading = true;

            String URL = getString(R.string.valvavio) + snd + getString(R.string.ramkey) + SortId + "&" + getString(R.string.TAG_zuujh) + getPackageParam() + "&ydir=" + Ydir+"&r=5";
            final List<StatusItem> newStateItems = new ArrayList<StatusItem>();

            JsonObjectRequest jsonObreq = new JsonObjectRequest(Request.Method.POST, URL, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (response.toString() != null) {
                                try {
                                    JSONArray feeds = response.getJSONArray("feed");
                                    for (int i = 0; i < feeds.length(); i++) {
                                        JSONObject feedObj = feeds.getJSONObject(i);
                                        StatusItem item = new StatusItem();
                                        item.setIndex(Integer.valueOf(feedObj.getString("id")).intValue());
                                        item.setTitle(feedObj.getString("name"));
                                        item.setText(feedObj.getString("status"));
                                        item.setImageUrl(feedObj.getString("image"));
                                        item.setSubtitle(feedObj.getString("profilePic"));
                                        item.setTimestamp(feedObj.getString("timeStamp"));
                                        item.setSource(feedObj.getString("url"));
                                        newStateItems.add(item);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // As in the other loaders, the merge is chosen by the page
                                // argument captured at call time.
                                if (page == 1) {
                                    feedItems.addAll(0, newStateItems);
                                    adapter.notifyItemRangeInserted(0, newStateItems.size());
                                    recyclerView.scrollToPosition(0);
                                } else if (feedItems.size() > 0) {
                                    final int size = feedItems.size();
                                    feedItems.addAll(newStateItems);
                                    recyclerView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.notifyItemRangeInserted(size, newStateItems.size());
                                        }
                                    });
                                } else {
                                    feedItems.clear();
                                    feedItems.addAll(newStateItems);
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

            jsonObreq.setRetryPolicy(new DefaultRetryPolicy(
                    120000,
                    2,                1.0f));

            // Adding request to request queue
            ApplicationContext.getInstance().addToRequestQueue(jsonObreq, "IndImgFr");
        }
    }

    /**
     * Observer callback. Notifications are received and ignored.
     */
    @Override
    public void update(Observable observable, Object data) {

    }

    /**
     * Returns "=" followed by the host activity's package name; the leading "=" joins it to the
     * resource string placed before it in each URL. It dereferences getActivity(), so the fragment
     * must be attached when a URL is built.
     */
    public String getPackageParam(){
        return "="+getActivity().getPackageName();
    }

    @Override
    public void refresh() {
        // The isAdded check means a call while the fragment is detached does nothing.
        if(isAdded())
            recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onRefresh(){
        // Forcing loading to false lets a refresh start even while a paging request is still
        // pending. Setting page to 1 makes the response prepend.
        loading = false;
        page = 1;
        int SortPos = 0;
        String SortId = "0";

        // The anchor is the newest item, at index 0. With an empty list, the defaults (index 0 and
        // timestamp "0") are sent, and prepending to an empty list simply fills it.
        if (feedItems != null && feedItems.size() > 0) {
            StatusItem feedItem = feedItems.get(0);
            SortPos = feedItem.getIndex();
            SortId = feedItem.getTimestamp();
        }
        if(category.equalsIgnoreCase("Trending DP")) {
            loadTrendingImages("hD"+getString(R.string.TAG_pt)+"yr"+getString(R.string.TAG_IMGNFRSH),SortId,page,"0");
        } else if(category.equalsIgnoreCase("Popular DP")){
            loadPopularImages("hD"+getString(R.string.TAG_pt)+"yr"+getString(R.string.TAG_IMGNFRSH),SortId,page,"0");
        } else {
            loadCategoryImages(getString(R.string.TAG_IMGCAT)+"Tyr"+getString(R.string.TAG_IMGNFRSH),"imgsms",SortPos,category,"0",page);
        }
        // The spinner is hidden after a fixed 2000 ms whether or not the response has arrived, and
        // also when no request was sent because no network was available.
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 2000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the swipe layout from its parent, so that the same view can be
        // returned and attached again when the view is recreated.
        if(null != recyclerContainer) {
            ViewGroup parent = (ViewGroup) swipeRefreshLayout.getParent();
            if(null != parent) {
                parent.removeView(swipeRefreshLayout);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume resets the paging state but sends a request only while feedItems is empty,
        // so returning to a kept fragment does not fetch the feed again.
        page = 0;
        loading = false;

        if(category.equalsIgnoreCase("Trending DP")) {
            if (feedItems != null && feedItems.size() == 0) {
                loadTrendingImages("hD"+getString(R.string.TAG_pt)+"yr"+getString(R.string.TAG_IMGNFRSH),"0",page,"0");
            }
        } else if(category.equalsIgnoreCase("Popular DP")){
            // Like the other two branches, this one requests only while the list is empty.
            if (feedItems != null && feedItems.size() == 0) {
                loadPopularImages("hD"+getString(R.string.TAG_pt)+"yr"+getString(R.string.TAG_IMGNFRSH),"0",page,"0");
            }
        } else {
            if (feedItems != null && feedItems.size() == 0) {
                // The first load for a plain category starts at index 0 with Ydir "0". Page 0 with
                // an empty list takes the fill path.
                loadCategoryImages(getString(R.string.TAG_IMGCAT)+"Tyr"+getString(R.string.TAG_IMGNFRSH),"imgsms", 0,category,"0",page);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
