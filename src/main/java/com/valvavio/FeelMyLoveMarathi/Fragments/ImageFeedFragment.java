/*
 * Shows a two-column staggered grid of status items fetched as JSON through Volley, with
 * pull-to-refresh for newer items and scroll-triggered loading of older ones. onCreate creates the
 * feedItems list, and onCreateView builds the views once and binds an adapter to that same list.
 * onResume starts the first load when the list is empty. loadFeed is the single network path: each
 * response is parsed into StatusItems and either prepended (pageCount 1, from onRefresh) or
 * appended (any other pageCount, from scrolling or the initial load). The loading flag, set by
 * loadFeed and cleared by its callbacks, keeps the scroll listener from starting overlapping
 * requests.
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

public class ImageFeedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, MainActivity.ScrollToTopListener, Observer {

    public static final String CLASS_TAG = "a";
    /**
     * Static, so one value is shared by every instance of this class; onPause writes it.
     */
    public static String lastCategory = "";
    /**
     * Holds the RecyclerView found inside the inflated layout; a non-null value means the views
     * were already built, and onDestroyView checks it before detaching them.
     */
    View rootView;
    boolean firstLoad = true;
    /**
     * Passed to loadFeed as pageCount: 1 makes the response prepend to the list, any other value
     * appends. onRefresh sets 1, while onResume and every scroll event set 0.
     */
    public int pageIndex;

    private RecyclerView recyclerView;
    private com.valvavio.FeelMyLoveMarathi.adapters.ImageStatusAdapter adapter;
    private List<StatusItem> feedItems;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * True from the moment loadFeed queues a request until its success or error callback runs;
     * onRefresh and onResume force it back to false.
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
            // Resetting to 0 here means any load started by scrolling appends its items at the end
            // of the list.
            pageIndex = 0;
            StaggeredGridLayoutManager sglm = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();

            int visibleItemCount = sglm.getChildCount();
            int totalItemCount = sglm.getItemCount();
            // Passing null lets the layout manager allocate an array with one entry per span; only
            // the first span's position is used.
            int[] first = sglm.findFirstVisibleItemPositions(null);
            int firstVisibleItemPosition = first[0];
            // load the next page, older than the last item, once the end of the list is reached
            if (!loading && visibleItemCount + firstVisibleItemPosition >= totalItemCount - 1 && firstVisibleItemPosition >= 0 && totalItemCount >= 50) {
                int lastItemPos = feedItems.size();
                // The last item is the oldest shown, so its timestamp marks where the next, older
                // page should start.
                String timestamp = feedItems.get(lastItemPos - 1).getTimestamp();
                loadFeed("chD" + ImageFeedFragment.this.getString(R.string.TAG_pt) + "yr" + ImageFeedFragment.this.getString(R.string.TAG_IMGNFRSH), timestamp, pageIndex, "1");
            }
        }
    };

    /**
     * Returns false when there is no active network or it is not connected; loadFeed then sends
     * nothing.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    public ImageFeedFragment() {

    }

    public static ImageFeedFragment newInstance(String param1) {
        return new ImageFeedFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        // The view is built only once and reused when the fragment is re-created. onDestroyView() detaches it
        // from its old parent so it can be attached again.
        if (rootView == null) {
            // Inflated with attachToRoot false so the fragment manager attaches the returned view
            // itself.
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
                // The adapter is handed the same list instance that loadFeed mutates. That list
                // must be created in onCreate(Bundle) before this runs, or the adapter gets null.
                adapter = new com.valvavio.FeelMyLoveMarathi.adapters.ImageStatusAdapter(getContext(), feedItems);
                adapter.notifyDataSetChanged();
                // Two columns laid out vertically; the scroll listener casts the layout manager to
                // StaggeredGridLayoutManager, so it depends on this choice.
                StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(staggeredGridLayoutManager);
                recyclerView.setAdapter(adapter);
            }
            // On first creation the swipe layout wrapper is returned. Later calls return the same
            // wrapper.
            return swipeRefresh;
        }
        return swipeRefresh;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.recycler_view);
        // Created here, before onCreateView, so the adapter built there stays bound to this one
        // list for the fragment's lifetime.
        feedItems = new ArrayList<>();
        pageIndex = 0;
    }

    /**
     * Sends nothing when isNetworkAvailable() is false, leaving loading unchanged. The URL joins
     * string resources, the category, the timestamp, the package name from getPackageQuery(), ydir
     * set to feedDir and r=1.
     */
    public void loadFeed(String category, String timestamp, int pageCount, final String feedDir) {
        if (isNetworkAvailable()) {
            loading = true;
            String feedURL = getString(R.string.valvavio) + category + getString(R.string.ramkey) + timestamp + "&" + getString(R.string.TAG_zuujh) + getPackageQuery() + "&ydir=" + feedDir + "&r=" + 1;
            // Items from one response are collected here first, so the shared list is changed in
            // one step after parsing.
            final ArrayList<StatusItem> newItems = new ArrayList<>();
            JsonObjectRequest myReq = new JsonObjectRequest(Request.Method.POST,
                    feedURL,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response.toString() != null) {
                                try {
                                    // Each feed entry must carry id, name, status, image,
                                    // profilePic, timeStamp and url; a missing key throws
                                    // JSONException, which ends the loop, but items read before it
                                    // are still added below.
                                    JSONArray imgArray = response.getJSONArray("feed");
                                    for (int i = 0; i < imgArray.length(); i++) {
                                        JSONObject object = imgArray.getJSONObject(i);
                                        StatusItem statusItem = new StatusItem();
                                        // The id arrives as a string and is parsed as a decimal
                                        // integer.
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
                                // Refresh path: new items go in front and the view jumps to
                                // position 0 so they are seen. Example: 3 new items on a list of
                                // 60 notify positions 0 to 2 and leave 63 items.
                                if (pageCount == 1) {
                                    feedItems.addAll(0, newItems);
                                    adapter.notifyItemRangeInserted(0, newItems.size());
                                    recyclerView.scrollToPosition(0);
                                } else {
                                    // Append path: oldCount is read before addAll, so with 50
                                    // existing and 20 new items the notified range is 20 items
                                    // starting at position 50. The notification is posted so it
                                    // runs after the current callback.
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
                                        // An empty list, as on the first load, is filled in full
                                        // and the adapter redrawn with notifyDataSetChanged.
                                        feedItems.clear();
                                        feedItems.addAll(newItems);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            // Cleared whether or not parsing succeeded, so the next scroll can
                            // request again.
                            loading = false;
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failure only clears loading; items already shown stay and nothing
                            // is retried beyond the retry policy.
                            loading = false;
                        }
                    }
            );
            // 120000 ms timeout, 2 retries and a backoff multiplier of 1, so every attempt keeps
            // the same timeout.
            myReq.setRetryPolicy(new DefaultRetryPolicy(120000, 2, 1f));
            // Adding the request to reqeust queue
            ApplicationContext.getInstance().addToRequestQueue(myReq, "IndImgFr");
        }
    }

    public String getPackageQuery() {
        // Returns "=" followed by the app package name; loadFeed places it right after the
        // TAG_zuujh resource text.
        return "=" + getActivity().getPackageName();
    }

    @Override
    public void scrollToTop() {
        // Skips the scroll when the fragment is not added to an activity.
        if (isAdded()) recyclerView.smoothScrollToPosition(0);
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
            // Removes only swipeRefresh from the parent, not its siblings, so it can be
            // reattached on the next create.
            ViewGroup parent = (ViewGroup) swipeRefresh.getParent();
            if (parent != null)
                parent.removeView(swipeRefresh);
        }
    }

    @Override
    public void onRefresh() {
        // pageIndex 1 makes loadFeed prepend the response and scroll to the top.
        pageIndex = 1;
        loading = false;
        String timestamp = "0";
        // The first item is the newest, so its timestamp asks for items after it; an empty list
        // sends "0".
        if (feedItems != null && feedItems.size() > 0) {
            StatusItem si = feedItems.get(0);
            si.getIndex();
            timestamp = si.getTimestamp();
        }
        loadFeed("chD" + getString(R.string.TAG_pt) + "yr" + getString(R.string.TAG_IMGNFRSH), timestamp, pageIndex, "0");
        // The spinner is hidden after 2000 ms whether or not the request has finished.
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
        // Only an empty list triggers a load, so returning to the fragment keeps the items already
        // fetched; the timestamp sent is "0" with ydir 0.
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
