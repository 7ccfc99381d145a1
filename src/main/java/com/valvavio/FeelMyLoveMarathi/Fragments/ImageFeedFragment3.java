/*
 * Shows image status items in a single-column list and fetches them in pages from one JSON feed
 * over Volley. onResume loads from cursor "0" when the list is empty, and the scroll listener
 * loads more with the last item's timestamp once a list of at least 50 items is scrolled to its
 * end. The static searchQuery is sent as the request's ydir value, and newInstance sets the static
 * category and flags, which all instances share. The items list is created with the fragment and
 * shared with the adapter, so the loader changes it in place and then notifies the adapter.
 * Pull-to-refresh and the options menu only show and then hide the spinner; they send no request.
 */
package com.valvavio.FeelMyLoveMarathi.Fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvavio.FeelMyLoveMarathi.adapters.ImageCardAdapter;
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

public class ImageFeedFragment3 extends Fragment implements SwipeRefreshLayout.OnRefreshListener, Observer {

    public static final String TAG = "m";
    View rootView;
    public int page;
    private RecyclerView recyclerView;
    private ImageCardAdapter adapter;
    /**
     * The list is created together with the fragment, so the size checks in onResume and
     * onScrolled hold before any load runs.
     */
    private List<StatusItem> items = new ArrayList<>();
    private SwipeRefreshLayout refreshLayout;
    public static String category = "";
    boolean setupPending = true;
    private boolean loading = false;
    /**
     * These static fields are shared by every instance. searchQuery is read here only as the ydir
     * value of each request.
     */
    public static boolean isNewRequest;
    public static boolean isCached;
    public static String searchQuery;
    /**
     * Joined with string resources to form the feed path in both loadImages calls.
     */
    private String urlPrefix = "h";

    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public ImageFeedFragment3() {
    }

    public static ImageFeedFragment3 newInstance(String categoryString) {
        isNewRequest = true;
        isCached = false;
        category = categoryString;
        return new ImageFeedFragment3();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);

        ApplicationContext applicationContext = (ApplicationContext) getActivity().getApplication();
        if (rootView == null) {
            // This local variable shadows the field. The field keeps only the RecyclerView, while
            // the SwipeRefreshLayout is what is cached and returned.
            View rootView = inflater.inflate(R.layout.fragment_recycler_card, container, false);
            this.rootView = rootView.findViewById(R.id.recycler_view);

            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
            refreshLayout.setColorSchemeResources(
                    R.color.colorPrimary,
                    R.color.colorPrimaryDark,
                    R.color.colorPrimary, R.color.colorPrimaryDark);
            refreshLayout.setOnRefreshListener(this);

            if (this.rootView != null) {
                recyclerView = (RecyclerView) this.rootView;
                recyclerView.setHasFixedSize(true);
                recyclerView.addOnScrollListener(scrollListener);
                setupPending = false;
                adapter = new ImageCardAdapter(getContext(), items);
                adapter.notifyDataSetChanged();
                // A single vertical column. The scroll listener casts the layout manager to
                // LinearLayoutManager, so the two must stay the same type.
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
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
        // Looks up recycler_view in the activity's view hierarchy. onCreateView then replaces this
        // with the fragment's own RecyclerView.
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.recycler_view);
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Scroll loads always run with page 0, so the new items are appended.
            page = 0;
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            // This returns -1 when no item is visible, and the >= 0 test below excludes that case.
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

            // Load the next page once the end of a list of at least 50 items is reached
            if (!loading && (visibleItemCount + firstVisibleItem) >= (totalItemCount - 1) && firstVisibleItem >= 0) {
                if (totalItemCount >= 50) {

                    int totalItems = items.size();
                    StatusItem lastItem = items.get(totalItems - 1);
                    String lastTimeStamp = lastItem.getTimestamp();
                    // The last item's timestamp is the cursor, and searchQuery is passed as the
                    // direction argument, so it becomes the ydir value.
                    loadImages(urlPrefix + getString(R.string.TAG_ru) + getString(R.string.TAG_up) + getString(R.string.SCat) + getString(R.string.ea) + "c" + urlPrefix + "yr" + getString(R.string.TAG_Ru) + getString(R.string.TAG_MGNFRSH), "imgsms", lastTimeStamp, page, searchQuery);
                }
            }
        }
    };

    /**
     * Builds the URL from string resources, the timestamp cursor, the package query and direction
     * as ydir, then POSTs it on the shared Volley queue. Results are merged into items only in the
     * response callback.
     */
    public void loadImages(String urlBase, String sharePhotoId, String lastTimeStamp, final int page, String direction) {
        if (isNetworkAvailable()) {
            loading = true;
            String apiUrl = getString(R.string.valvavio) + urlBase + getString(R.string.imkey) + getString(R.string.mrkey) + lastTimeStamp + "&" + getString(R.string.TAG_zh) + getPackageQuery() + "&ydir=" + direction;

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
                                        // Items parsed before a JSONException are kept and still
                                        // merged below.
                                        e.printStackTrace();
                                    }
                                    // page 1 puts newer items on top, otherwise they are appended
                                    if (page==1) {
                                        items.addAll(0, feedItems);
                                        adapter.notifyItemRangeInserted(0,feedItems.size());
                                        recyclerView.scrollToPosition(0);
                                    } else if (items!=null && items.size()>0) {
                                        // The old size is recorded first. With 50 items and 20 new
                                        // ones, the posted notification covers positions 50 to 69
                                        // even though it runs later.
                                        final int startIndex = items.size();
                                        items.addAll(feedItems);
                                        recyclerView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.notifyItemRangeInserted(startIndex,feedItems.size());
                                            }
                                        });
                                    } else {
                                        // An empty list, as on the first load, is filled and fully
                                        // redrawn with notifyDataSetChanged.
                                        items.clear();
                                        items.addAll(feedItems);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                // Cleared on every response, so the next scroll to the end can
                                // load again.
                                loading = false;
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loading = false;
                    }
                });
                // 120000 ms initial timeout, up to 2 retries, backoff multiplier 1.
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(2 * 60000, 2, 1f));
                ApplicationContext.getInstance().addToRequestQueue(jsonObjReq, "IndImgFr");
            }
        }
    }

    @Override
    public void onRefresh() {
        // Only hides the spinner after 2000 ms. No request is sent, so the list content stays
        // unchanged.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);

            }
        }, 2000);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shows the spinner for any menu item, then hands off to onRefresh, which hides it again
        // 2000 ms later.
        refreshLayout.setRefreshing(true);
        onRefresh();
        return super.onOptionsItemSelected(item);
    }

    public String getPackageQuery() {
        // Returns "=" plus the package name, which completes the parameter named by the TAG_zh
        // string before it.
        return "=" + getActivity().getPackageName();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * This detaches the cached view from its parent so it can be returned again by onCreateView.
     * Only that view is removed; any sibling views stay in place.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) refreshLayout.getParent();
            if (parent != null)
                parent.removeView(refreshLayout);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting page to 0 and clearing loading means the first load appends or fills, and
        // scroll loads are not blocked by an earlier request.
        page = 0;
        loading = false;
        // Loads only when the list is empty, starting from timestamp "0".
        if (items != null && items.size() <= 0) {
            loadImages(urlPrefix + getString(R.string.TAG_ru) + getString(R.string.TAG_up) + getString(R.string.SCat) + getString(R.string.ea) + "c" + urlPrefix + "yr" + getString(R.string.TAG_Ru) + getString(R.string.TAG_MGNFRSH), "imgsms", "0", page, searchQuery);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
