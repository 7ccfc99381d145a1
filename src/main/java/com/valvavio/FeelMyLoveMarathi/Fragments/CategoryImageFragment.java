/*
 * Shows a vertical list of image status cards for one category and fills it page by page from a
 * remote JSON feed through Volley. The static category string picks one of three loaders.
 * "Trending DP" and "Popular DP" page by an item's timestamp, and any other category pages by its
 * numeric index. onResume fills an empty list. The swipe handler sends the first item's cursor
 * with mode 1, so results go on top. The scroll listener sends the last item's cursor with mode 0
 * once the end of a list of at least 50 is reached. Every loader parses the same "feed" array into
 * StatusItem objects, splices them into the items list the adapter reads, and clears the loading
 * flag that keeps the scroll listener from queuing another request meanwhile.
 */
package com.valvavio.FeelMyLoveMarathi.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.valvavio.FeelMyLoveMarathi.adapters.ImageCardAdapter;
import com.valvavio.hindiStatus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryImageFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, ImagesSubsActivity.Refreshable, Observer {
    public static final String TAG = "g";
    private static final String nullTag = null;
    /**
     * Static, so every instance reads whatever string the most recent newInstance call stored; it
     * is compared case-insensitively against "Trending DP" and "Popular DP" to choose a loader.
     */
    public static String category = "";
    /**
     * Non-null once onCreateView has built the view; it decides whether onCreateView inflates
     * again or hands back the kept refreshLayout.
     */
    View recyclerContainer;
    boolean firstLoad = true;
    /**
     * Set and shown only by loadCategoryFeed; its response, error and onDestroyView paths dismiss
     * it when it is still showing.
     */
    public ProgressDialog progressDialog;
    /**
     * Created in onCreate and handed by reference to the adapter in onCreateView, so every change
     * the loaders make to it must be followed by a notify call on the adapter.
     */
    private List<StatusItem> items;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ImageCardAdapter adapter;
    /**
     * Set true when a loader queues a request and back to false on its response or error; the
     * scroll listener returns early while it is true, and onRefresh and onResume force it to
     * false.
     */
    private boolean loading = false;
    /**
     * Passed as the mode argument to the loaders: the scroll listener sets 0 and the swipe handler
     * sets 1, which puts the new items on top.
     */
    public int pageIndex;

    public CategoryImageFragment() {
        // Required empty public constructor
    }

    /**
     * Needs an attached activity because it calls getActivity(); when it returns false the loaders
     * queue nothing and leave loading unchanged.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Stores cat in the static category field and returns a new fragment with no arguments, so the
     * category belongs to the class, not to the returned instance.
     */
    public static CategoryImageFragment newInstance(String cat) {
        category = cat;
        return new CategoryImageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        // The view is built only once; later calls return the kept swipe layout, which onDestroyView()
        // detaches from its old parent first.
        if (recyclerContainer == null) {
            // Inflated with attachToRoot false; the fragment manager attaches the returned view
            // itself.
            View view = inflater.inflate(
                    R.layout.fragment_recycler_card_fragment, container, false);
            // The view found by this id serves both as recyclerContainer and, after the cast
            // below, as the RecyclerView.
            recyclerContainer = view.findViewById(R.id.recycler_view);
            refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
            refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorPrimary, R.color.colorPrimaryDark);
            refreshLayout.setOnRefreshListener(this);
            if (recyclerContainer != null)
            {
                recyclerView = (RecyclerView) recyclerContainer;
                recyclerView.setHasFixedSize(true);
                // This listener is what triggers the appending loads, as the end of the list comes
                // into view.
                recyclerView.addOnScrollListener(scrollListener);
                firstLoad = false;
                // items is already non-null here because onCreate runs before onCreateView; the
                // adapter and the loaders share the same list object.
                adapter = new ImageCardAdapter(getContext(), items);
                adapter.notifyDataSetChanged();
                LinearLayoutManager llm = new LinearLayoutManager(getContext());
                recyclerView.setLayoutManager(llm);
                recyclerView.setAdapter(adapter);
            }
            return refreshLayout;
        } else {
            // Re-created view: the same layout, adapter and scroll position come back without a
            // new inflate.
            return refreshLayout;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks the id up in the activity's layout; when the fragment's own layout holds the
        // RecyclerView, onCreateView replaces this reference.
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.recycler_view);
        items = new ArrayList<>();
        pageIndex = 0;
    }

    /**
     * Requests the trending feed after the timestamp cursor lastId; the parsed items go on top with
     * mode 1, else are added to the end, or fill the list when it is empty.
     */
    public void loadTrendingFeed(String feedId, String lastId, int mode, String order) {
        if (isNetworkAvailable()) {
            loading = true;
            // The URL holds every parameter: resource strings, feedId, the lastId cursor, the
            // package-name query, the order as ydir and a fixed r=3; loadPopularFeed differs by
            // sending r=7.
            String url = getString(R.string.valvavio)
                            + feedId + getString(R.string.ramkey) + lastId + "&"
                            + getString(R.string.TAG_zuujh) +
                            getPackageQuery()
                            + "&ydir=" + order + "&r=3";
            // Final so that the listener can fill it and the posted runnable can later read its
            // size.
            final ArrayList<StatusItem> tmpItems = new ArrayList<>();
            // POST with a null body, so the request carries only what the URL query holds.
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            if (jsonObject.toString() != null) {
                                try {
                                    // A missing "feed" key throws JSONException; the catch leaves
                                    // tmpItems empty or partly filled, and the splice below still
                                    // runs with whatever was parsed.
                                    JSONArray statuses = jsonObject.getJSONArray("feed");

                                    for (int i = 0; i < statuses.length(); i++) {
                                        JSONObject curStatus = statuses.getJSONObject(i);
                                        StatusItem curItem = new StatusItem();
                                        // The id string becomes the int index that
                                        // loadCategoryFeed and onRefresh use as their cursor.
                                        curItem.setIndex(Integer.valueOf(curStatus.getString("id")));
                                        curItem.setTitle(curStatus.getString("name"));
                                        curItem.setText(curStatus.getString("status"));
                                        curItem.setImageUrl(curStatus.getString("image"));
                                        curItem.setSubtitle(curStatus.getString("profilePic"));
                                        // The timestamp string is the cursor that the trending and
                                        // popular loads receive as lastId.
                                        curItem.setTimestamp(curStatus.getString("timeStamp"));
                                        curItem.setSource(curStatus.getString("url"));
                                        tmpItems.add(curItem);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Mode 1 puts the new items on top. Appending: with 50 old items
                                // and 20 new ones, the new items sit at positions 50 to 69, and the
                                // range call receives start 50 and count 20.
                                if (mode == 1) {
                                    items.addAll(0, tmpItems);
                                    adapter.notifyItemRangeInserted(0, tmpItems.size());
                                    // Jumps to position 0 so the items just put on top are
                                    // visible.
                                    recyclerView.scrollToPosition(0);
                                } else if (items.size() > 0) {
                                    final int old_size = items.size();
                                    items.addAll(tmpItems);
                                    // The list already holds the new items, and the range
                                    // notification runs later from the view's message queue. By
                                    // then the adapter count covers old_size plus tmpItems.size().
                                    recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyItemRangeInserted(old_size, tmpItems.size());
                                    }
                                }); } else {
                                    // The list is empty here, so one full data-set change shows
                                    // the first page and no range needs to be computed.
                                    items.clear();
                                    items.addAll(tmpItems);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            // Cleared whatever the parse outcome, so a malformed response does not
                            // block later scroll loads.
                            loading = false;
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // A network failure, or retries that ran out, leave the list as it was
                            // and only reopen paging.
                            loading = false;
                        } }
            );
            // Volley adds timeout times multiplier on each retry, so a multiplier of 1.0 doubles
            // the timeout: 120 s, then 240 s, then 480 s, over at most three attempts.
            request.setRetryPolicy(new DefaultRetryPolicy(120000,
                    2,
                    1.0f));
            // All loaders in both fragments queue on the application-wide queue under the same tag
            // "IndImgFr".
            ApplicationContext.getInstance().addToRequestQueue(request, "IndImgFr");
        }
    }

    /**
     * Loads a page of a named category, with the numeric index lastId as cursor and the category
     * added after the ctnm resource. Unlike the two timestamp loaders, it shows a ProgressDialog,
     * which each outcome below dismisses. mode works as in loadTrendingFeed.
     */
    public void loadCategoryFeed(String feedId, String morefeedid, final int lastId, String category, String order, final int mode) {
        if (isNetworkAvailable()) {
            loading = true;
            // A new dialog is made on each call, and the field keeps only the latest one; the
            // dismiss calls reach only that one.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading ...");
            progressDialog.show();

            // The same layout as the trending URL, except the cursor is an int index, the category
            // is added and no r parameter is sent.
            String  url = getString(R.string.valvavio)
                            + feedId + getString(R.string.ramkey) + lastId + getString(R.string.ctnm)
                            + category + "&" + getString(R.string.TAG_zuujh) +
                          getPackageQuery()
                            + "&ydir=" + order;
            final ArrayList<StatusItem> tmpItems = new ArrayList<>();
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            if (jsonObject.toString() != null) {
                                try {
                                    JSONArray statuses = jsonObject.getJSONArray("feed");

                                    for (int i = 0; i < statuses.length(); i++) {
                                        JSONObject curStatus = statuses.getJSONObject(i);
                                        StatusItem curItem = new StatusItem();
                                        curItem.setIndex(Integer.valueOf(curStatus.getString("id")));
                                        curItem.setTitle(curStatus.getString("name"));
                                        curItem.setText(curStatus.getString("status"));
                                        curItem.setImageUrl(curStatus.getString("image"));
                                        curItem.setSubtitle(curStatus.getString("profilePic"));
                                        curItem.setTimestamp(curStatus.getString("timeStamp"));
                                        curItem.setSource(curStatus.getString("url"));
                                        tmpItems.add(curItem);

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Mode 1 from a swipe puts the new items on top. Otherwise they
                                // are appended after old_size, or they fill an empty list, as in
                                // loadTrendingFeed.
                                if (mode == 1) {
                                    items.addAll(0, tmpItems);
                                    adapter.notifyItemRangeInserted(0, tmpItems.size());
                                    recyclerView.scrollToPosition(0);
                                } else if (items.size() > 0) {
                                    final int old_size = items.size();
                                    items.addAll(tmpItems);
                                    recyclerView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.notifyItemRangeInserted(old_size, tmpItems.size());
                                        }
                                    });
                                }
                                else {
                                    items.clear();
                                    items.addAll(tmpItems);
                                    adapter.notifyDataSetChanged();
                                }
                                // Reset before the dialog is dismissed, so the next scroll can
                                // page again.
                                loading = false;
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                            }
                            else{
                                loading = false;
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // On error the list stays as it is; only the flag and the dialog are
                            // cleared.
                            loading = false;
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        } }
            );
            request.setRetryPolicy(new DefaultRetryPolicy(120000,
                    2,
                    1.0f));
            ApplicationContext.getInstance().addToRequestQueue(request, "IndImgFr");
        }
    }

    /**
     * The result begins with "=", so after the TAG_zuujh resource in the URL it forms a key=value
     * pair whose value is the app's package name; it needs an attached activity.
     */
    public String getPackageQuery() {
        return "=" + getActivity().getPackageName();
    }

    @Override
    public void refresh() {
        // isAdded() guards against callbacks that arrive after the fragment has left its activity.
        if (isAdded())
            recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void update(Observable observable, Object o) {

    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView view, int scrollState) {
            super.onScrollStateChanged(view, scrollState);
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);
            // Scroll-driven loads always use mode 0, so their results are appended at the end.
            pageIndex = 0;
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) view.getLayoutManager();
            int visibleItemCount = linearLayoutManager.getChildCount();
            int totalItemCount = linearLayoutManager.getItemCount();
            int pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();

            // load the next page once the end of a long enough list is reached
            if (loading || (visibleItemCount + pastVisibleItems) < (totalItemCount - 1) || pastVisibleItems < 0 || totalItemCount < 50)
                return;

            int last_index;
            String last_timestamp;

            // The cursor comes from the last item of the list, so the server is asked for what
            // follows it.
            int last_position = items.size() - 1;
            StatusItem last_item = items.get(last_position);
            if (category.equalsIgnoreCase("Trending DP")) {
                last_timestamp = last_item.getTimestamp();
                // The trending and popular pages take the last item's timestamp as cursor with
                // order "1"; the other categories take its index.
                loadTrendingFeed("hD"  + CategoryImageFragment.this.getString(R.string.TAG_pt) + "yr"
                        + CategoryImageFragment.this.getString(R.string.TAG_IMGNFRSH), last_timestamp, pageIndex, "1");
            } else if (category.equalsIgnoreCase("Popular DP")) {
                last_timestamp = last_item.getTimestamp();
                loadPopularFeed("hD"  + CategoryImageFragment.this.getString(R.string.TAG_pt) + "yr"
                        + CategoryImageFragment.this.getString(R.string.TAG_IMGNFRSH), last_timestamp, pageIndex, "1");
            } else {
                last_index = last_item.getIndex();
                loadCategoryFeed(CategoryImageFragment.this.getString(R.string.TAG_IMGCAT) + "Tyr"
                        + CategoryImageFragment.this.getString(R.string.TAG_IMGNFRSH), "imgsms", last_index, category, "1", pageIndex);
            }
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Dismissed before the view goes away, so the dialog is not left attached to a window that
        // is being torn down.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
        // Detaches the kept swipe layout from its old container, because onCreateView returns the
        // same view again, and a view that still has a parent cannot be added to another one.
        if (recyclerContainer != null) {
            ViewGroup parent = (ViewGroup) refreshLayout.getParent();
            if (parent != null) parent.removeView(refreshLayout);
        }

    }

    @Override
    public void onRefresh() {
        loading = false;
        // Mode 1 makes the loader put the results on top and scroll to position 0.
        pageIndex = 1;
        // With an empty list the cursor stays at index 0 or timestamp "0", the same values
        // onResume uses for the first load.
        int last_index = 0;
        String last_timestamp = "0";

        if (items != null && items.size() > 0) {
            StatusItem first_item = items.get(0);
            last_index = first_item.getIndex();
            last_timestamp = first_item.getTimestamp();
        }

        if (category.equalsIgnoreCase("Trending DP")) {
             loadTrendingFeed("hD"  + getString(R.string.TAG_pt) + "yr"
                            + getString(R.string.TAG_IMGNFRSH), last_timestamp, pageIndex, "0");
        } else if (category.equalsIgnoreCase("Popular DP")) {

            loadPopularFeed("hD"  + getString(R.string.TAG_pt) + "yr"
                    + getString(R.string.TAG_IMGNFRSH), last_timestamp, pageIndex, "0");
        } else {
            loadCategoryFeed(getString(R.string.TAG_IMGCAT) + "Tyr"
                    + getString(R.string.TAG_IMGNFRSH), "imgsms", last_index, category, "0", pageIndex);
        }

        // Hides the spinner after 2000 ms whether or not the request has finished.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 2000);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when the list is empty, for every category.
        pageIndex = 0;
        // Clears the flag even when a request sent before the pause has not answered yet.
        loading = false;
        if (category.equalsIgnoreCase("Trending DP")) {
            if (items != null && items.size() == 0)
                loadTrendingFeed("hD"  + getString(R.string.TAG_pt) + "yr"
                        + getString(R.string.TAG_IMGNFRSH), "0", pageIndex, "0");
        } else if (category.equalsIgnoreCase("Popular DP")) {
            if (items != null && items.size() == 0)
                loadPopularFeed("hD"  + getString(R.string.TAG_pt) + "yr"
                        + getString(R.string.TAG_IMGNFRSH), "0", pageIndex, "0");
        } else {
            if (items != null && items.size() == 0)
                loadCategoryFeed(getString(R.string.TAG_IMGCAT) + "Tyr"
                        + getString(R.string.TAG_IMGNFRSH), "imgsms", 0, category, "0", pageIndex);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Works like loadTrendingFeed, with the timestamp cursor lastId and the given order; the URL
     * ends with r=7 in place of r=3. Mode 1 puts the results on top, and otherwise they are
     * appended or fill an empty list.
     */
    public void loadPopularFeed(String feedId, String lastId, int mode, String order) {
        if (isNetworkAvailable()) {
            loading = true;
            String url = getString(R.string.valvavio)
                            + feedId + getString(R.string.ramkey) + lastId + "&"
                            + getString(R.string.TAG_zuujh) +
                            getPackageQuery()
                            + "&ydir=" + order + "&r=7";
            final ArrayList<StatusItem> tmpItems = new ArrayList<>();
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            if (jsonObject.toString() != null) {
                                try {
                                    JSONArray statuses = jsonObject.getJSONArray("feed");

                                    for (int i = 0; i < statuses.length(); i++) {
                                        JSONObject curStatus = statuses.getJSONObject(i);
                                        StatusItem curItem = new StatusItem();
                                        curItem.setIndex(Integer.valueOf(curStatus.getString("id")));
                                        curItem.setTitle(curStatus.getString("name"));
                                        curItem.setText(curStatus.getString("status"));
                                        curItem.setImageUrl(curStatus.getString("image"));
                                        curItem.setSubtitle(curStatus.getString("profilePic"));
                                        curItem.setTimestamp(curStatus.getString("timeStamp"));
                                        curItem.setSource(curStatus.getString("url"));
                                        tmpItems.add(curItem);

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The same three-way splice as the other loaders, with the append
                                // branch nested in the else.
                                if (mode == 1) {
                                    items.addAll(0, tmpItems);
                                    adapter.notifyItemRangeInserted(0, tmpItems.size());
                                    recyclerView.scrollToPosition(0);
                                } else {
                                    if (items.size() > 0) {
                                        final int old_size = items.size();
                                        items.addAll(tmpItems);
                                        recyclerView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.notifyItemRangeInserted(old_size, tmpItems.size());
                                            }
                                        });
                                    }else{
                                        items.clear();
                                        items.addAll(tmpItems);
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                            }
                            loading = false;
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            loading = false;
                        } }
            );
            // With the same policy, the timeout doubles per retry, from 120 s up to 480 s, with
            // three attempts at most.
            request.setRetryPolicy(new DefaultRetryPolicy(120000,
                    2,
                    1.0f));
            ApplicationContext.getInstance().addToRequestQueue(request, "IndImgFr");
        }
    }
}
