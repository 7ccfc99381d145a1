/*
 * Shows image statuses in a two-column staggered grid and fills it page by page from one remote
 * JSON feed through Volley; no category is sent. onResume fills an empty list. The swipe handler
 * sends the first item's index with mode 1, so results go on top. The scroll listener sends the
 * last item's index with mode 0 once the end of a list of at least 50 is reached. loadFeed parses
 * the "feed" array into StatusItem objects and splices them into the items list the adapter reads.
 * It resets the loading flag that keeps the scroll listener from queuing another request.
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
import com.valvavio.FeelMyLoveMarathi.adapters.ImageStatusAdapter;
import com.valvavio.hindiStatus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaggeredImageFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, MainActivity.FragmentRefreshable, Observer {
    public static final String TAG = "h";
    /**
     * Non-null once the view is built; later onCreateView calls then return the kept refreshLayout
     * without inflating again.
     */
    View recyclerContainer;
    boolean firstLoad = true;
    /**
     * Created in onCreate and shared by reference with the adapter; loadFeed changes it and then
     * notifies the adapter.
     */
    private List<StatusItem> items;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Passed to loadFeed as mode: onResume and the scroll listener set 0, and the swipe handler
     * sets 1, which puts new items on top.
     */
    public int pageIndex;
    private RecyclerView recyclerView;
    private ImageStatusAdapter adapter;
    /**
     * True while a request is queued; the scroll listener returns early while it is set, and
     * onRefresh and onResume force it to false.
     */
    private boolean loading = false;
    /**
     * Static and shared by all instances; newInstance leaves it unchanged, and only onPause() sets it to
     * "All".
     */
    public static String category = "";


    /**
     * Needs an attached activity; when it returns false, loadFeed queues nothing.
     */
    private boolean isNetworkAvailable() {
        Context context = this.getActivity();
        ConnectivityManager cm =
                (ConnectivityManager) context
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
     * cat is not read; the returned fragment is the same whatever is passed.
     */
    public static StaggeredImageFragment newInstance(String cat) {
        return new StaggeredImageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        if (recyclerContainer == null) {
            View view = inflater.inflate(
                    R.layout.fragment_recycler_card_fragment, container, false);
            recyclerContainer = view.findViewById(R.id.recycler_view);
            refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
            refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorPrimary, R.color.colorPrimaryDark);
            refreshLayout.setOnRefreshListener(this);
            if (recyclerContainer != null)
            {
                recyclerView = (RecyclerView) recyclerContainer;
                recyclerView.setHasFixedSize(true);
                recyclerView.addOnScrollListener(scrollListener);
                firstLoad = false;
                adapter = new ImageStatusAdapter(getContext(), items);
                adapter.notifyDataSetChanged();
                // Two vertical columns whose items can differ in height; the scroll listener reads
                // positions per column because of this.
                StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(staggeredGridLayoutManager);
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
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.recycler_view);
        items = new ArrayList<>();
        pageIndex = 0;

    }

    /**
     * limited is the index cursor and order the ydir value; mode 1 puts the results on top, and
     * otherwise they are appended or fill an empty list.
     */
    public void loadFeed(String morepageid, String morefeedid, int limited, final int mode, int order, Context c) {
        if (isNetworkAvailable()) {
            loading = true;
            // The URL holds every parameter: resource strings, the cursor, the package-name query
            // and the order.
            String  url = getString(R.string.valvavio)
                            + morepageid + getString(R.string.ramkey) + limited + "&"
                            + getString(R.string.TAG_zuujh) +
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
                                    // A missing "feed" key throws JSONException, which the catch
                                    // handles; the splice below then runs with the items parsed so
                                    // far.
                                    JSONArray statuses = jsonObject.getJSONArray("feed");

                                    for (int i = 0; i < statuses.length(); i++) {
                                        JSONObject curStatus = statuses.getJSONObject(i);
                                        StatusItem curItem = new StatusItem();
                                        // This parsed id is the cursor that onRefresh and the
                                        // scroll listener read back from the first and last items.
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

                                if (mode == 1) {
                                    items.addAll(0, tmpItems);
                                    adapter.notifyItemRangeInserted(0, tmpItems.size());
                                    // Jumps to the top so the items just put there are visible.
                                    recyclerView.scrollToPosition(0);
                                } else {
                                    // With 40 old items and 10 new ones, the range call receives
                                    // start 40 and count 10.
                                    if (items != null && items.size() > 0) {
                                        final int old_size = items.size();
                                        items.addAll(tmpItems);
                                        recyclerView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.notifyItemRangeInserted(old_size, tmpItems.size());
                                            }
                                        });
                                    } else {
                                        // An empty list gets one full data-set change in place of
                                        // a range insert.
                                        items.clear();
                                        items.addAll(tmpItems);
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                            }
                            // Reset on every response, so a parse failure does not block paging.
                            loading = false;
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            loading = false;
                        } }
            );
            // The timeout doubles on each of up to two retries: 120 s, 240 s, 480 s.
            request.setRetryPolicy(new DefaultRetryPolicy(120000,
                    2,
                    1.0f));
            ApplicationContext.getInstance().addToRequestQueue(request, "IndImgFr");
        }
    }

    public String getPackageQuery() {
        return "=" + getActivity().getPackageName();
    }

    @Override
    public void refresh() {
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
            pageIndex = 0;
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) view.getLayoutManager();
            int visibleItemCount = staggeredGridLayoutManager.getChildCount();
            int totalItemCount = staggeredGridLayoutManager.getItemCount();
            // Passing null makes the manager allocate an array holding one first-visible position
            // per column, two here; only the first column's value is used below.
            int[] firstVisibleItems = null;
            firstVisibleItems = staggeredGridLayoutManager.findFirstVisibleItemPositions(firstVisibleItems);
            int pastVisibleItems = 0;
            pastVisibleItems = firstVisibleItems[0];
            // load the next page once the end of a long enough list is reached
            if (loading || (visibleItemCount + pastVisibleItems) < (totalItemCount - 1) || pastVisibleItems < 0 || totalItemCount < 50)
                return;

            // The last item's index is the cursor, and order 1 is sent with it.
            int last_position = items.size() - 1;
            StatusItem last_item = items.get(last_position);
            int last_index = last_item.getIndex();
            loadFeed(StaggeredImageFragment.this.getString(R.string.TAG_IMGFRESH) + "yr"
                    + StaggeredImageFragment.this.getString(R.string.TAG_IMGNFRSH), "imgsms", last_index, pageIndex, 1, StaggeredImageFragment.this.getActivity());

        }

    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the kept swipe layout from its old parent so onCreateView can return it again
        // without an IllegalStateException.
        if (recyclerContainer != null) {
            ViewGroup parent = (ViewGroup) refreshLayout.getParent();
            if (parent != null) parent.removeView(refreshLayout);
        }

    }

    @Override
    public void onRefresh() {
        pageIndex = 1;
        loading = false;
        // Stays 0 when the list is empty, the same cursor onResume uses for the first page.
        int first_index = 0;
        if (items != null && items.size() > 0) {
            StatusItem first_item = items.get(0);
            first_index = first_item.getIndex();
        }

        // Order 0 with mode 1: the results are put on top of the list.
        loadFeed(getString(R.string.TAG_IMGFRESH) + "yr"
                + getString(R.string.TAG_IMGNFRSH), "imgsms", first_index, pageIndex, 0, getActivity());

        // The spinner stops after 2000 ms, however long the request takes.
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
        pageIndex = 0;
        loading = false;
        // Loads only when the list holds nothing, so returning to the fragment keeps the items
        // already shown.
        if (items != null && items.size() <= 0)
            loadFeed(getString(R.string.TAG_IMGFRESH) + "yr"
                    + getString(R.string.TAG_IMGNFRSH), "imgsms", 0, pageIndex, 0, getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // The field is static, so the change reaches every instance.
        category = "All";
    }
}
