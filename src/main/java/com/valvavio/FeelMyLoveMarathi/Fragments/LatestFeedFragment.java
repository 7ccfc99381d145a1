/*
 * Shows a scrolling list of status items fetched as JSON over Volley, with pull-to-refresh adding
 * results at the top and scrolling near the end appending more. onCreate creates the item list,
 * onCreateView builds the list view once and hands that list to a TextStatusAdapter, and onResume
 * starts the first fetch while the list is empty. loadFeedPage posts a request whose URL carries a
 * timestamp cursor, a direction value and the static category. It then parses the response's feed
 * array and adds the results to the shared list before notifying the adapter. The loading flag is
 * raised before each request and lowered in both callbacks, and the scroll listener fetches only
 * while it is down.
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
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvavio.FeelMyLoveMarathi.Activities.ReaderSubsActivity;
import com.valvavio.FeelMyLoveMarathi.ApplicationContext;
import com.valvavio.FeelMyLoveMarathi.MainActivity;
import com.valvavio.FeelMyLoveMarathi.Model.StatusItem;
import com.valvavio.FeelMyLoveMarathi.adapters.TextStatusAdapter;
import com.valvavio.hindiStatus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LatestFeedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ReaderSubsActivity.Refreshable, MainActivity.FragmentRefreshable, Observer {

    /**
     * Static, so it is shared by every instance. newInstance overwrites it, onResume swaps null
     * for "R", and loadFeedPage reads it as the final URL parameter at request time.
     */
    public static String category = "All";

    private SwipeRefreshLayout swipeRefresh;

    private RecyclerView recyclerView;
    /**
     * Created empty in onCreate and handed to the adapter in onCreateView. loadFeedPage then
     * changes it in place and follows each change with an adapter notification, so it must stay
     * the same list object.
     */
    private List<StatusItem> items;
    private TextStatusAdapter adapter;
    /**
     * Passed to loadFeedPage as its control argument. onRefresh sets 1 so results go to the top,
     * while onResume and the scroll listener set 0 so results are appended or fill an empty list.
     */
    public int page;
    boolean firstLoad = true;
    /**
     * Set from the moment a request is queued until its success or error callback runs. The scroll
     * listener starts no fetch while it is set.
     */
    private boolean loading = false;
    int startPage = 1;

    public static int recyclerWidth;

    View contentView;
    public ProgressDialog progressDialog;

    /**
     * Because category is static, the value set here also applies to any instance already created,
     * from its next request on.
     */
    public static LatestFeedFragment newInstance(String category) {
        LatestFeedFragment.category = category;
        return new LatestFeedFragment();
    }

    public static final String TAG = "d";


    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int state) {
            super.onScrollStateChanged(recyclerView, state);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            page = 0;
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int visibleItemCount = linearLayoutManager.getChildCount();
            int totalItemCount = linearLayoutManager.getItemCount();
            int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();

            // load more once the end of the list is reached
            if (!loading && firstVisibleItemPosition + visibleItemCount >= totalItemCount - 1 && firstVisibleItemPosition >= 0 && totalItemCount >= 50) {

                int size = items.size();

                String TS = items.get(size - 1).getTimestamp();

                // The last item's timestamp is the cursor. control 0 appends the results, and dir
                // 1 is sent.
                loadFeedPage(TS, page, 1);
            }
        }
    };

    private String getApiKey() {
        return "ke";
    }

    /**
     * Reports false when there is no active network, and also when one exists but is not
     * connected. In that case loadFeedPage only shows a toast.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);

        // The view is built once and reused on later calls, which return the swipe layout
        // directly.
        if (contentView == null) {
            View view = inflater.inflate(R.layout.fragment_recycler_card_fragment, container,  false);
            contentView = view.findViewById(R.id.recycler_view);

            swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
            swipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorPrimary, R.color.colorPrimaryDark);
            swipeRefresh.setOnRefreshListener(this);

            recyclerView = (RecyclerView) contentView;
            recyclerView.setHasFixedSize(true);
            recyclerView.addOnScrollListener(scrollListener);

            recyclerWidth = recyclerView.getWidth();

            firstLoad = false;
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(linearLayoutManager);

            // The adapter receives the list made in onCreate, so onCreate must run first. The list
            // is normally still empty here until onResume fetches.
            adapter = new TextStatusAdapter(getContext(), items);
            adapter.notifyDataSetChanged();
            recyclerView.setAdapter(adapter);

            // The swipe layout is returned, not the inflated root. onDestroyView detaches it from
            // its parent so this same view can be attached to a new container later.
            return swipeRefresh;
        } else {
            return swipeRefresh;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recyclerView = (RecyclerView) getActivity().findViewById(R.id.recycler_view);
        // Made here so the list exists before onCreateView gives it to the adapter and before
        // onResume checks whether it is empty.
        items = new ArrayList<StatusItem>();
        page = 0;
    }

    /**
     * When control is 1, results are inserted at the top and the list scrolls to position 0.
     * Otherwise they are appended, or fill an empty list. dir is sent as ydir.
     */
    public void loadFeedPage(String TS, int control, int dir) {

        // With no connection nothing is sent and loading is left unchanged, so a later scroll or
        // refresh can try again.
        if (isNetworkAvailable()) {
            loading = true;
            // A new dialog is made for each request and the field points to the latest one. Both
            // callbacks and onDestroyView dismiss whichever dialog the field holds.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading ...");
            progressDialog.show();
            // Besides the resource pieces, the query carries the API key, the TS cursor, the app's
            // package name and the static category as read at this moment.
            String url = getString(R.string.valvavio) +
                    getString(R.string.TAG_dt) + "Old"
                    + getString(R.string.TAG_ct) + "Tyrz" + getString(R.string.ras) +
                    getApiKey() + getString(R.string.iikey) + getString(R.string.mhkey) + TS +
                    "&" + getString(R.string.TAG_zujh) + buildPackageParam() +
                    "&ydir" + getString(R.string.TAG_kik) + dir + "&" +
                    getString(R.string.TAG_ct) + getString(R.string.TAG_kik) + category;

            // Collects this response's parsed items. It is final so the callbacks and the posted
            // Runnable can read it.
            final ArrayList<StatusItem> feedList = new ArrayList<>();

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response.toString() == null) {
                                loading = false;
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                                return;
                            } else {

                                try {

                                    // If the feed key or any listed field is missing, the
                                    // JSONException stops the loop. Items parsed before it stay in
                                    // feedList and are still added. When feedList is empty nothing
                                    // changes, but the dialog is still dismissed.
                                    JSONArray feedArray = response.getJSONArray("feed");

                                    for (int i = 0; i < feedArray.length(); i++) {

                                        JSONObject feedObj = feedArray.getJSONObject(i);

                                        StatusItem statusItem = new StatusItem();
                                        statusItem.setIndex(Integer.valueOf(feedObj.getString("id")));
                                        statusItem.setTitle(feedObj.getString("name"));
                                        statusItem.setText(feedObj.getString("status"));
                                        statusItem.setImageUrl(feedObj.getString("image"));
                                        statusItem.setSubtitle(feedObj.getString("profilePic"));
                                        statusItem.setTimestamp(feedObj.getString("timeStamp"));
                                        statusItem.setSource(feedObj.getString("url"));

                                        feedList.add(statusItem);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if (control == 1) {

                                    items.addAll(0, feedList);
                                    // Inserting at index 0 shifts existing items down. The adapter
                                    // is told of exactly the new range, then the view jumps to the
                                    // top so the new items are seen.
                                    adapter.notifyItemRangeInserted(0, feedList.size());
                                    recyclerView.scrollToPosition(0);
                                } else {

                                    if (items != null && items.size() > 0) {

                                        // Read before addAll so it marks where the new items
                                        // start. For example, 50 held plus 20 received gives
                                        // startIndex 50 and a notified range of positions 50 to
                                        // 69.
                                        final int startIndex = items.size();

                                        items.addAll(feedList);

                                        // The notification is posted to the view's message queue,
                                        // so it runs after the current pass rather than inside
                                        // this callback.
                                        recyclerView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.notifyItemRangeInserted(startIndex, feedList.size());
                                            }
                                        });
                                    } else {
                                        // An empty list is filled and the whole adapter refreshed.
                                        // This is the path the first load from onResume takes.
                                        items.clear();
                                        items.addAll(feedList);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            // Reached after every parse, successful or not, so the flag is cleared
                            // and the dialog closed even when feedList stayed empty.
                            loading = false;
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a failed request the items are left unchanged. Clearing the flag
                            // lets the next scroll near the end retry.
                            loading = false;
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                    });
            // Volley waits up to 120000 ms and retries twice. With multiplier 1.0 each retry's
            // timeout grows by its previous value, giving 120000, 240000 and 480000 ms.
            int socketTimeout = 120000;
            DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    2, 1.0f);
            request.setRetryPolicy(policy);
            // Adding request to request queue
            ApplicationContext.getInstance().addToRequestQueue(request, "IF");
        } else {
            Toast.makeText(getActivity(), "Please, Check Internet Connection", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Joins the TAG_kik resource string with the running app's package name, which loadFeedPage
     * appends after TAG_zujh.
     */
    private String buildPackageParam() {
        return getString(R.string.TAG_kik) + getActivity().getPackageName();
    }

    @Override
    public void update(Observable observable, Object data) {

    }

    @Override
    public void refresh() {
        if (isAdded()) recyclerView.smoothScrollToPosition(0);

    }

    @Override
    public void onDestroyView() {
        // The dialog is closed first so it is not left showing over the activity after the view
        // goes.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroyView();
        if (contentView != null) {
            // Detaching the cached swipe layout matters because Android refuses to add a view that
            // still has a parent. onCreateView would otherwise hit that when it returns the same
            // layout again.
            ViewGroup parent = (ViewGroup) swipeRefresh.getParent();
            if (parent != null)
                parent.removeView(swipeRefresh);
        }

    }

    @Override
    public void onRefresh() {
        // page 1 becomes control 1 in loadFeedPage, so the results are inserted at the top.
        page = 1;
        loading = false;

        String ts = "0";

        // The first item's timestamp is the cursor. An empty list sends "0", the same value
        // onResume uses for the first load.
        if (items != null && items.size() > 0) {

            ts = items.get(0).getTimestamp();
        }

        loadFeedPage(ts, page, 0);
        // The spinner is hidden after 2000 ms whatever the request does. The progress dialog stays
        // up until a callback closes it.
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
        // page 0 means control 0 for the first load, which fills the empty list instead of
        // inserting at the top.
        page = 0;
        loading = false;

        if (category == null) {
            category = "R";
        }


        // Fetches only while the list is empty, so returning to a fragment that already holds
        // items does not reload it.
        if (null!=items && items.size() <= 0)
            loadFeedPage("0", page, 0);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
