/*
 * Shows status items with images in a two-column staggered grid and fetches them in pages from a
 * web endpoint with Volley JSON POST requests. The onResume, scroll-listener and pull-to-refresh
 * paths each build the same path fragment and pass it to loadFeed. loadFeed adds the base address,
 * cursor timestamp, package key and direction to that fragment, then parses the "feed" array into
 * StatusItem objects. Results are put at the top when `page` is 1 (pull-to-refresh) and at the end
 * otherwise. The `items` list is shared with the adapter, and the `loading` flag stops a second
 * scroll load while a request is running.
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
import com.valvavio.FeelMyLoveMarathi.adapters.ImageStatusAdapter;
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

public class ImageFeedFragment2 extends Fragment implements SwipeRefreshLayout.OnRefreshListener, MainActivity.FragmentRefreshable, Observer {

    public static final String TAG = "j";
    /**
     * Starts empty; onPause sets it to "All", and nothing else in this class reads it.
     */
    public static String category = "";
    View recyclerContainer;
    boolean firstLoad = true;
    private ImageStatusAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private List<StatusItem> items;
    /**
     * Not a page number in practice: it is passed to loadFeed as the `refresh` flag, where 1 means
     * prepend and 0 means append.
     */
    public int page;
    // true while a feed request is running
    private boolean loading = false;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            page = 0;
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            int totalItemCount = staggeredGridLayoutManager.getItemCount();
            int visibleItemCount = staggeredGridLayoutManager.getChildCount();

            // A staggered grid returns one first-visible position per column; only the first
            // column's value is used, and passing null makes the manager allocate the array.
            int firstVisibleItem = staggeredGridLayoutManager.findFirstVisibleItemPositions(null)[0];
            int itemsPerLoading = 50;

            // Same trigger as a linear list, but the child count covers both columns, so the check
            // 43+6 >= 49 on a 50-item list starts a load.
            if (!loading && firstVisibleItem + visibleItemCount >= totalItemCount - 1 && firstVisibleItem >= 0 && totalItemCount >= itemsPerLoading) {
                int index = items.size();
                String timestamp = items.get(index - 1).getTimestamp();
                // Only the path portion; loadFeed adds the base address and query parameters to
                // it.
                String loadUrl = "hD"+ImageFeedFragment2.this.getString(R.string.TAG_pt)+"yr"+ImageFeedFragment2.this.getString(R.string.TAG_IMGNFRSH);
                loadFeed(loadUrl, timestamp,page,"1");
            }
        }
    };

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static ImageFeedFragment2 newInstance(String category) {
        return (new ImageFeedFragment2());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        setHasOptionsMenu(true);
        // The view is built only once; later calls return the cached swipe layout after
        // onDestroyView has detached it.
        if(recyclerContainer == null) {
            View view = inflater.inflate(R.layout.fragment_recycler_card_fragment, container, false);
            recyclerContainer = view.findViewById(R.id.recycler_view);

            swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
            swipeRefresh.setColorSchemeResources(R.color.colorPrimary,
                    R.color.colorPrimaryDark,
                    R.color.colorPrimary,
                    R.color.colorPrimaryDark);
            swipeRefresh.setOnRefreshListener(this);

            // If the layout has no view with the list id, the list setup is skipped and the bare
            // swipe layout is still returned.
            if(recyclerContainer != null) {
                recyclerView = (RecyclerView) recyclerContainer;
                recyclerView.setHasFixedSize(true);
                recyclerView.addOnScrollListener(scrollListener);

                firstLoad = false;
                adapter = new ImageStatusAdapter(getContext(), items);
                adapter.notifyDataSetChanged();

                // Two columns scrolling vertically, so items are split across both columns.
                StaggeredGridLayoutManager staggeredLayoutManager= new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(staggeredLayoutManager);

                recyclerView.setAdapter(adapter);
            }
            return swipeRefresh;
        }
        return swipeRefresh;
    }

    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.recycler_view);
        items = new ArrayList<>();
        page = 0;
    }

    /**
     * `loadUrl` is a path fragment that is overwritten with the full address. `refresh` 1 prepends
     * results, and `up` is sent as the direction text. When offline nothing is sent.
     */
    public void loadFeed(String loadUrl, String timestamp, int refresh, String up) {

        if(isNetworkAvailable()) {
            // Start loading items from web using JSON
            loading = true;
            // Adds the base address resource, a key resource, the cursor timestamp, the package
            // key, the direction and a fixed "r=1" to the given path.
            loadUrl = getString(R.string.valvavio)+loadUrl+getString(R.string.ramkey) + timestamp + "&" + getString(R.string.TAG_zuujh) + getPackageKey() + "&ydir=" + up + "&r=1";
            final ArrayList<StatusItem> loadedItemList = new ArrayList<StatusItem>();
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    loadUrl, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if(response.toString() != null){
                        try {
                            JSONArray array = response.getJSONArray("feed");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jobj = array.getJSONObject(i);
                                StatusItem item = new StatusItem();
                                item.setIndex(Integer.valueOf( jobj.getString( "id" ) ));
                                item.setTitle(jobj.getString("name"));
                                item.setText(jobj.getString("status"));
                                item.setImageUrl(jobj.getString("image"));
                                item.setSubtitle(jobj.getString("profilePic"));
                                item.setTimestamp(jobj.getString("timeStamp"));
                                item.setSource(jobj.getString("url"));
                                loadedItemList.add(item);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // UI handler
                        if(refresh == 1){
                            // New items go in front of the existing ones, and the grid jumps to
                            // the top to show them.
                            items.addAll(0, loadedItemList);
                            adapter.notifyItemRangeInserted(0, loadedItemList.size());
                            recyclerView.scrollToPosition(0);
                        } else {
                            if (items.size() > 0) {
                                // The old size is captured before addAll, so 50 existing items
                                // plus 20 new ones gives an insert notice for positions 50 to 69.
                                final int index = items.size();
                                items.addAll(loadedItemList);
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyItemRangeInserted(index, loadedItemList.size());
                                    }
                                });
                            } else {
                                items.clear();
                                items.addAll(loadedItemList);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    // Cleared on both the success and error paths so a later scroll can load
                    // again.
                    loading = false;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    loading = false;
                }
            });
            // Adding request to request queue
            request.setRetryPolicy(new DefaultRetryPolicy(120000,2,1.0f));
            ApplicationContext.getInstance().addToRequestQueue(request, "IndImgFr");
        }
    }

    @Override
    public void update(Observable o, Object arg) {

    }

    /**
     * Begins with "=" so that, placed after the preceding resource in the URL, the package name
     * becomes that parameter's value.
     */
    public String getPackageKey(){
        return "="+getActivity().getPackageName();
    }

    @Override
    public void refresh() {
        if (isAdded()) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (recyclerContainer != null) {
            ViewGroup parent = (ViewGroup) swipeRefresh.getParent();
            if (parent != null)
                parent.removeView(swipeRefresh);
        }
    }

    @Override
    public void onRefresh() {
        page = 1;
        loading = false;
        String timestamp = "0";
        String loadUrl = "";
        if (items != null && items.size() > 0) {
            StatusItem item = items.get(0);
            item.getIndex();
            timestamp = item.getTimestamp();
        }
        loadUrl = "hD"+getString(R.string.TAG_pt)+"yr"+getString(R.string.TAG_IMGNFRSH);
        loadFeed(loadUrl,timestamp,page,"0");
        swipeRefresh.postDelayed(new Runnable() {@Override public void run() { swipeRefresh.setRefreshing(false); } }, 2000);
    }

    @Override
    public void onResume(){
        super.onResume();

        page = 0;
        loading = false;
        if (items != null && items.size() <= 0) {
            String loadUrl = "hD"+getString(R.string.TAG_pt)+"yr"+getString(R.string.TAG_IMGNFRSH);
            loadFeed(loadUrl,"0",page,"0");
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        category = "All";
    }
}
