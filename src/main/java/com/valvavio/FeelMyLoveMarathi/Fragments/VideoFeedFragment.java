/*
 * Lists status items from a JSON feed in a two-column staggered grid, adding newer items on
 * pull-to-refresh and older ones when the user scrolls near the end. The fragment owns one
 * feedItems list, made in onCreate and handed to the adapter in onCreateView, so every change
 * loadFeed makes to it is shown through adapter notifications. onResume fetches a first page when
 * the list is empty, the scroll listener fetches older pages, and onRefresh fetches newer ones;
 * all three go through loadFeed, whose requests carry r=7. The loading flag stops a second
 * scroll-triggered request while one is in flight.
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
import com.valvavio.FeelMyLoveMarathi.ApplicationContext;
import com.valvavio.FeelMyLoveMarathi.MainActivity;
import com.valvavio.FeelMyLoveMarathi.Model.StatusItem;
import com.valvavio.hindiStatus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFeedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, MainActivity.ScrollToTopListener, Observer {

    public static final String CLASS_TAG = "b";
    /**
     * Static and therefore shared by all instances of this class; onPause sets it.
     */
    public static String lastCategory = "";
    /**
     * The RecyclerView taken from the inflated layout; once non-null, onCreateView skips
     * rebuilding and onDestroyView detaches the cached wrapper.
     */
    View rootView;
    boolean firstLoad = true;
    /**
     * Handed to loadFeed as pageCount, where 1 means prepend and anything else means append;
     * onRefresh sets 1, scrolling and onResume set 0.
     */
    public int pageIndex;

    private RecyclerView recyclerView;
    private com.valvavio.FeelMyLoveMarathi.adapters.ImageStatusAdapter adapter;
    private List<StatusItem> feedItems;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set when loadFeed queues a request and cleared by either callback; onRefresh and onResume
     * also reset it.
     */
    private boolean loading;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Zero here makes the page requested by scrolling append to the end of the list.
            pageIndex = 0;
            StaggeredGridLayoutManager sglm = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();

            int visibleItemCount = sglm.getChildCount();
            int totalItemCount = sglm.getItemCount();
            // With null the layout manager returns a new array holding one position per span; only
            // span 0 is read.
            int[] first = sglm.findFirstVisibleItemPositions(null);
            int firstVisibleItemPosition = first[0];
            // load the next page, older than the last item, once the end of the list is reached
            if (!loading && visibleItemCount + firstVisibleItemPosition >= totalItemCount - 1 && firstVisibleItemPosition >= 0 && totalItemCount >= 50) {
                int lastItemPos = feedItems.size();
                // The last item is the oldest, and its timestamp tells the server where the older
                // page begins.
                String timestamp = feedItems.get(lastItemPos - 1).getTimestamp();
                loadFeed("chD" + VideoFeedFragment.this.getString(R.string.TAG_pt) + "yr" + VideoFeedFragment.this.getString(R.string.TAG_IMGNFRSH), timestamp, pageIndex, "1");

            }
        }
    };



    /**
     * False when no network is active or the active one is not connected, in which case loadFeed
     * sends nothing.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    public VideoFeedFragment() {

    }

    public static VideoFeedFragment newInstance(String param1) {
        return new VideoFeedFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);
        // The view is inflated only once per instance. onDestroyView() detaches the cached view so it can be
        // returned again later.
        if (rootView == null) {
            // attachToRoot is false because the returned wrapper is attached by the fragment
            // manager.
            View baseView = inflater.inflate(R.layout.fragment_recycler_card_fragment, container, false);
            rootView = baseView.findViewById(R.id.recycler_view);
            swipeRefresh = (SwipeRefreshLayout) baseView.findViewById(R.id.swipe_refresh);
            swipeRefresh.setColorSchemeResources(R.color.colorPrimary,
                    R.color.colorPrimaryDark,
                    R.color.colorPrimary,
                    R.color.colorPrimaryDark
            );
            swipeRefresh.setOnRefreshListener(this);
            if (rootView != null) {
                recyclerView = (RecyclerView) rootView;
                recyclerView.setHasFixedSize(true);
                recyclerView.addOnScrollListener(scrollListener);
                firstLoad = false;
                // The adapter shares the feedItems list, which is created in onCreate(Bundle) before any
                // view creation.
                adapter = new com.valvavio.FeelMyLoveMarathi.adapters.ImageStatusAdapter(getContext(), feedItems);
                adapter.notifyDataSetChanged();
                // A vertical grid of two columns; the scroll listener relies on this manager type
                // for its cast.
                StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(staggeredGridLayoutManager);
                recyclerView.setAdapter(adapter);
            }
            return swipeRefresh;
        }


        // On re-creation the same swipe refresh wrapper is returned again.
        return swipeRefresh;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.recycler_view);
        // Made before onCreateView runs, so the adapter and loadFeed always work on this same
        // list.
        feedItems = new ArrayList<>();
        pageIndex = 0;
    }

    /**
     * Without a network nothing is queued and loading keeps its value. The URL joins string
     * resources, the category, the timestamp, the package query, ydir set to feedDir and r=7.
     */
    public void loadFeed(String category, String timestamp, int pageCount, final String feedDir) {
        if (isNetworkAvailable()) {
            loading = true;
            String feedURL = getString(R.string.valvavio) + category + getString(R.string.ramkey) + timestamp + "&" + getString(R.string.TAG_zuujh) + getPackageQuery() + "&ydir=" + feedDir + "&r=" + 7;
            // Parsed items gather here so feedItems changes only once, after the whole response is
            // read.
            final ArrayList<StatusItem> newItems = new ArrayList<>();
            JsonObjectRequest myReq = new JsonObjectRequest(Request.Method.POST,
                    feedURL,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response.toString() != null) {
                                try {
                                    // Each entry needs id, name, status, image, profilePic,
                                    // timeStamp and url; a missing key throws JSONException and
                                    // stops the loop, yet items parsed before it are still merged.
                                    JSONArray imgArray = response.getJSONArray("feed");
                                    for (int i = 0; i < imgArray.length(); i++) {
                                        JSONObject object = imgArray.getJSONObject(i);
                                        StatusItem statusItem = new StatusItem();
                                        // The id string is parsed as a decimal integer.
                                        statusItem.setIndex(Integer.valueOf(object.getString("id")));
                                        statusItem.setTitle(object.getString("name"));
                                        statusItem.setText(object.getString("status"));
                                        statusItem.setImageUrl(object.getString("image"));
                                        statusItem.setSubtitle(object.getString("profilePic"));
                                        statusItem.setTimestamp(object.getString("timeStamp"));
                                        statusItem.setSource(object.getString("url"));
                                        newItems.add(statusItem);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Refresh result: items are inserted at the front and the grid
                                // jumps to position 0. With 5 new items on 40, positions 0 to 4
                                // are notified and 45 remain.
                                if (pageCount == 1) {
                                    feedItems.addAll(0, newItems);
                                    adapter.notifyItemRangeInserted(0, newItems.size());
                                    recyclerView.scrollToPosition(0);
                                } else {
                                    // Older page: oldCount is taken before addAll, so 50 existing
                                    // plus 25 new notify 25 items from position 50, posted to run
                                    // after the current callback.
                                    if (feedItems.size() > 0) {
                                        final int oldCount = feedItems.size();
                                        feedItems.addAll(newItems);
                                        recyclerView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.notifyItemRangeInserted(oldCount, newItems.size());
                                            }
                                        });
                                    } else {
                                        // On an empty list the response simply becomes the list
                                        // and the whole adapter is redrawn.
                                        feedItems.clear();
                                        feedItems.addAll(newItems);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            // Reset even when parsing failed, so scrolling can trigger the next
                            // request.
                            loading = false;
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Errors just clear loading; the list is left as it was and no retry
                            // happens beyond the policy.
                            loading = false;
                        }
                    }
            );
            // Timeout of 120000 ms with 2 retries and backoff multiplier 1, so each retry waits
            // the same time.
            myReq.setRetryPolicy(new DefaultRetryPolicy(120000, 2, 1f));
            // Adding the request to reqeust queue
            ApplicationContext.getInstance().addToRequestQueue(myReq, "IndImgFr");
        }
    }

    public String getPackageQuery() {
        // Gives "=" plus the app package name, which loadFeed appends after the TAG_zuujh resource
        // text.
        return "=" + getActivity().getPackageName();
    }

    @Override
    public void scrollToTop() {
        // Does nothing unless the fragment is added to an activity.
        if(isAdded())
            recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void update(Observable o, Object arg) {

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) swipeRefresh.getParent();
            // Removes just the cached root from the old parent so it can be added to a new
            // container.
            if (parent != null)
                parent.removeView(swipeRefresh);
        }
    }


    @Override
    public void onRefresh() {
        // Setting 1 makes the response prepend and scroll to the top.
        pageIndex = 1;
        loading = false;
        String timestamp = "0";
        // Uses the newest item's timestamp, from the head of the list, to ask for items after it;
        // with no items "0" is sent.
        if (feedItems != null && feedItems.size() > 0) {
            StatusItem si = feedItems.get(0);
            si.getIndex();
            timestamp = si.getTimestamp();
        }
        loadFeed("chD" + getString(R.string.TAG_pt) + "yr" + getString(R.string.TAG_IMGNFRSH), timestamp, pageIndex, "0");
        // The refresh spinner stops after 2000 ms regardless of when the request completes.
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
        pageIndex = 0;
        loading = false;
        // Loads only when the list is empty, so items fetched before a pause are kept; the first
        // request sends timestamp "0" and ydir 0.
        if (feedItems != null) {
            if (feedItems.size() <= 0) {
                loadFeed("chD" + getString(R.string.TAG_pt) + "yr" + getString(R.string.TAG_IMGNFRSH), "0", pageIndex, "0");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        lastCategory = "All";
    }

}
