/*
 * Shows a vertical list of text status items and fetches them in pages from a web endpoint with
 * Volley JSON POST requests. onResume fetches the first page when the list is empty, using
 * timestamp "0". The scroll listener fetches older items near the end of the list, using the last
 * item's timestamp. Pull-to-refresh fetches using the first item's timestamp and puts the results
 * at the top. All paths go through loadFeed, which parses the response's "feed" array into
 * StatusItem objects. The `items` list is shared with the adapter, and the `loading` flag stops
 * the scroll listener from queueing a second request while one is running.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvavio.FeelMyLoveMarathi.Activities.ReaderSubsActivity;
import com.valvavio.FeelMyLoveMarathi.adapters.TextStatusAdapter;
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

public class FeedFragment2 extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ReaderSubsActivity.Refreshable, MainActivity.FragmentRefreshable, Observer {

    /**
     * Static, so every instance and any other class reading it share one value; onPause sets it
     * back to "All" and nothing else in this class reads it.
     */
    public static String category = "All";
    public static final String TAG = "i";
    View recyclerContainer;
    boolean firstLoad = true;
    /**
     * Static and shared across instances; it is set from the list's width each time a new view is
     * built.
     */
    public static int cardWidth;
    private TextStatusAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Created in onCreate, which runs before onCreateView, so the adapter receives this same list
     * object; loadFeed changes it in place and then calls the matching adapter notify method.
     */
    private List<StatusItem> items;
    // true while a feed request is running
    private boolean loading = false;
    int page = 1;
    /**
     * Passed to loadFeed as its `refresh` argument: 1 (pull-to-refresh) puts results at the top, 0
     * (resume or scroll) puts them at the end.
     */
    public int loadMode;

    /**
     * Joins a string resource with the app's package name; loadFeed appends the result to the
     * request URL.
     */
    private String getPackageKey(){

        return getString(R.string.TAG_kik)+getActivity().getPackageName();
    }

    private String getKeyParam(){

        return "ke";
    }

    /**
     * The arguments are not stored, so every instance starts with the same defaults.
     */
    public static FeedFragment2 newInstance(String title, String date, String percent) {
        return (new FeedFragment2());
    }

    /**
     * Starts the next page load when the user scrolls close to the end of a list that already
     * holds at least one full page.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            loadMode = 0;
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int totalItemCount = linearLayoutManager.getItemCount();
            int visibleItemCount = linearLayoutManager.getChildCount();
            int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
            int itemsPerLoading = 50;

            // Example: with 50 items, 6 children visible and the first visible at position 43, the
            // check is 43+6 = 49 >= 49, so a load starts. With fewer than 50 items no paging
            // happens. A negative first position (nothing laid out yet) is skipped.
            if (!loading && firstVisibleItem + visibleItemCount >= totalItemCount - 1 && firstVisibleItem >= 0 && totalItemCount >= itemsPerLoading) {
                int index = items.size();
                // The last item's timestamp is the cursor for the next, older page; the list is
                // non-empty here because the adapter reported at least 50 items.
                String timestamp = items.get(index - 1).getTimestamp();

                loadFeed(timestamp,loadMode,1);
            }
        }
    };

    /**
     * getActiveNetworkInfo returns null when no network is active, which counts as offline here.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        setHasOptionsMenu(true);
        if(recyclerContainer == null) {
            View view = inflater.inflate(R.layout.fragment_recycler_card_fragment, container, false);
            recyclerContainer = view.findViewById(R.id.recycler_view);
            swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
            swipeRefresh.setColorSchemeResources(R.color.colorPrimary,
                    R.color.colorPrimaryDark,
                    R.color.colorPrimary,
                    R.color.colorPrimaryDark);
            swipeRefresh.setOnRefreshListener(this);

            recyclerView = (RecyclerView)recyclerContainer;
            recyclerView.setHasFixedSize(true);
            recyclerView.addOnScrollListener(scrollListener);

            cardWidth = recyclerView.getWidth();

            firstLoad = false;
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(linearLayoutManager);

            adapter = new TextStatusAdapter(getContext(), items);
            adapter.notifyDataSetChanged();
            recyclerView.setAdapter(adapter);

            return swipeRefresh;
        }
        return swipeRefresh;
    }

    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.recycler_view);
        items = new ArrayList<>();
        loadMode = 0;
    }

    /**
     * When the device is offline nothing is sent and `loading` keeps its old value. `timestamp` is
     * the paging cursor, `refresh` chooses prepend (1) or append (otherwise), and `direction` is
     * sent to the server in the URL.
     */
    public void loadFeed(String timestamp, int refresh, int direction) {

        if(isNetworkAvailable()) {
            // Start loading items from web using JSON
            String loadUrl;
            // Set before the request is queued so scroll events that arrive meanwhile do not start
            // a second request.
            loading = true;
            // Built from string resources, the key parameter, the cursor timestamp, the package
            // key and the direction; it is logged at error level on every load.
            loadUrl = getString(R.string.valvavio)+"h"+getString(R.string.TAG_ru)+"Oldfreshyrz"+getString(R.string.ras)+ getKeyParam() +getString(R.string.iikey)+ getString(R.string.mhkey) +  timestamp + "&" + getString(R.string.TAG_zujh) + getPackageKey() + "&ydir"+getString(R.string.TAG_kik)+ direction;
            Log.e("URL_FEED=",loadUrl);
            // Declared final so the anonymous response listener can fill it.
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
                        if(refresh == 1) {
                            // Example: 3 new items on a list of 50 become positions 0 to 2, and
                            // the old items move to positions 3 to 52.
                            items.addAll(0, loadedItemList);
                            adapter.notifyItemRangeInserted(0, loadedItemList.size());
                            recyclerView.scrollToPosition(0);
                        } else {
                            // An empty list gets a full reset notification instead of a range
                            // insert.
                            if (items == null || items.size() <=0) {
                                items.clear();
                                items.addAll(loadedItemList);
                                adapter.notifyDataSetChanged();
                            } else {
                                // The old size is captured before addAll. For example, 50 existing
                                // items plus 20 new ones gives an insert notice for positions 50
                                // to 69, which is queued on the list's message queue.
                                final int index = items.size();
                                items.addAll(loadedItemList);
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyItemRangeInserted(index, loadedItemList.size());
                                    }
                                });
                            }
                        }
                    }
                    // Cleared on both the success and the error path, so paging can resume after a
                    // failed request.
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
            // The "IF" tag lets the shared queue cancel this fragment's requests as a group.
            ApplicationContext.getInstance().addToRequestQueue(request, "IF");
        }

    }

    @Override
    public void update(Observable o, Object arg) {

    }

    @Override
    public void refresh() {
        if (isAdded()) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the swipe layout from its old parent lets the next view pass attach it again
        // without a "child already has a parent" failure.
        if (recyclerContainer != null) {
            ViewGroup parent = (ViewGroup) swipeRefresh.getParent();
            if (parent != null)
                parent.removeView(swipeRefresh);
        }
    }

    @Override
    public void onRefresh() {
        loadMode = 1;
        loading = false;
        String timestamp = "0";
        if (items != null && items.size() > 0) {
            StatusItem item = items.get(0);
            timestamp = item.getTimestamp();
        }
        loadFeed(timestamp,loadMode,0);
        swipeRefresh.postDelayed(new Runnable() {@Override public void run() { swipeRefresh.setRefreshing(false); } }, 2000);
    }

    @Override
    public void onResume(){
        super.onResume();

        loadMode = 0;
        loading = false;
        if (items != null && items.size() <=0) {
            loadFeed("0", loadMode,0);
        }

    }

    @Override
    public void onPause(){
        category = "All";
        super.onPause();

    }
}
