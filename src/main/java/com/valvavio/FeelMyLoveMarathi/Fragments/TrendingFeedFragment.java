/*
 * Shows a scrolling list of status items in one of two modes chosen by the static filter. When
 * filter equals "Trending", ignoring case, loadStatusFeed pages by the last item's timestamp;
 * otherwise loadFeedPage pages by a page number derived from the count of items held. Both parse
 * the response's feed array into StatusItem objects and add them to the one list given to a
 * TextCardAdapter in onCreateView. onResume starts the first fetch while the list is empty, the
 * scroll listener fetches more near the end, and pull-to-refresh inserts new items at the top only
 * in the page-number mode. The static category, defaultFilter and filter are set by newInstance
 * and read at request time, and the loading flag keeps the scroll listener from stacking requests.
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
import com.valvavio.FeelMyLoveMarathi.adapters.TextCardAdapter;
import com.valvavio.hindiStatus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingFeedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ReaderSubsActivity.Refreshable, MainActivity.FragmentRefreshable, Observer{

    /**
     * Static and shared by all instances. onResume swaps null for "R", and loadStatusFeed sends it
     * as its last URL parameter; loadFeedPage does not send it.
     */
    public static String category = "All";

    private SwipeRefreshLayout swipeRefresh;

    private RecyclerView recyclerView;
    private List<StatusItem> items;
    private TextCardAdapter adapter;
    public int page;
    boolean firstLoad = true;
    private boolean loading = false;
    int startPage = 1;

    public static int recyclerWidth;


    View contentView;
    /**
     * Sent as the ydir value by loadStatusFeed, whether called from onResume or from the scroll
     * listener.
     */
    public static String defaultFilter="sam";
    /**
     * Chooses the mode: "Trending", ignoring case, selects loadStatusFeed, and anything else
     * selects loadFeedPage and lets pull-to-refresh fetch. It has no default, so newInstance must
     * set it before onResume, onRefresh or a scroll reads it.
     */
    public static String filter;
    public ProgressDialog progressDialog;

    /**
     * All three values are static, so calling this changes them for every instance already made,
     * not only the one returned.
     */
    public static TrendingFeedFragment newInstance(String category,String defaultFilter,String filter) {
        TrendingFeedFragment.category = category;
        TrendingFeedFragment.defaultFilter = defaultFilter;
        TrendingFeedFragment.filter = filter;
        return new TrendingFeedFragment();
    }

    public static final String TAG = "c";


    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int state) {
            super.onScrollStateChanged(recyclerView, state);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // page is reset to 0 on every scroll event, so pages loaded from here are appended. The
            // Trending feed pages by the last item's timestamp, the others by the pages held.
            page = 0;
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int visibleItemCount = linearLayoutManager.getChildCount();
            int totalItemCount = linearLayoutManager.getItemCount();
            int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();

            // load more once the end of the list is reached
            if (!loading && firstVisibleItemPosition + visibleItemCount >= totalItemCount - 1 && firstVisibleItemPosition >= 0 && totalItemCount >= 50) {

                int size = items.size();

                String TS = items.get(size - 1).getTimestamp();

                // In page-number mode the page sent is the count of 50-item pages held, rounded
                // up: 50 items give (50 + 49) / 50 = 1, and 120 give 169 / 50 = 3. The field page,
                // just set to 0, goes in as control so results are appended, with dir "1".
                if (filter.equalsIgnoreCase("Trending"))
                    loadStatusFeed(TS, page, defaultFilter);
                else
                    loadFeedPage("hSP" + getString(R.string.TAG_pp) + "yr"+  getString(R.string.TAG_IMGNFRSH), (size + 49) / 50, page, "1");
            }
        }
    };

    private String getApiKey() {
        return "ke";
    }

    /**
     * False when there is no active network or it is not connected. The load methods then only
     * show a toast.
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

        // The view hierarchy is built once and cached. Later calls return the cached swipe layout
        // rather than inflating a new one.
        if (contentView == null) {
            View view = inflater.inflate(R.layout.fragment_recycler_card_fragment, container, false);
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

            // Built on the list made in onCreate. Both load methods change that list in place and
            // then notify this adapter.
            adapter = new TextCardAdapter(getContext(), items);
            adapter.notifyDataSetChanged();
            recyclerView.setAdapter(adapter);

            return swipeRefresh;
        } else {
            return swipeRefresh;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recyclerView = (RecyclerView) getActivity().findViewById(R.id.recycler_view);
        // Made here so the list exists before onCreateView hands it to the adapter and before
        // onResume tests whether it is empty.
        items = new ArrayList<StatusItem>();
        page = 0;
    }

    /**
     * Fetches by page number: urlBase picks the endpoint, page goes after the mhkey resource and
     * dir is sent as ydir. control 1 inserts the results at the top, while any other value appends
     * them or fills an empty list. The parameter page hides the field of the same name.
     */
    public void loadFeedPage(String urlBase, int page, int control, String dir) {

        // Without a connection nothing is sent and loading keeps its value.
        if (isNetworkAvailable()) {
            loading = true;
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading ...");
            progressDialog.show();
            // Unlike loadStatusFeed, this query sends no API key, timestamp or category, and
            // buildPackageQuery joins the package name with "=".
            String url = getString(R.string.valvavio) + urlBase + getString(R.string.imkey) + getString(R.string.mhkey) + page +
                    "&"  + getString(R.string.TAG_zujh) + buildPackageQuery() + "&ydir=" + dir;

            // Holds this response's items. It is final so the callbacks and the posted Runnable
            // can reach it.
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

                                    // A missing feed key or field raises a JSONException that ends
                                    // the loop. Items parsed before it are still added below.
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

                                    // Existing items shift down by feedList.size(), and the
                                    // adapter is told of that exact range. The list then jumps to
                                    // position 0, where onRefresh's results land.
                                    items.addAll(0, feedList);
                                    adapter.notifyItemRangeInserted(0, feedList.size());
                                    recyclerView.scrollToPosition(0);
                                } else {
                                    // startIndex is read before addAll. With 100 held and 50 new
                                    // it is 100, and positions 100 to 149 are notified from a
                                    // Runnable posted to the view's queue.
                                    if (items.size() > 0) {

                                        final int startIndex = items.size();

                                        items.addAll(feedList);

                                        recyclerView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.notifyItemRangeInserted(startIndex, feedList.size());
                                            }
                                        });

                                    } else {

                                        // The empty case is the first load from onResume: the list
                                        // is filled and the whole adapter refreshed.
                                        items.clear();
                                        items.addAll(feedList);
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                            }
                            // Reached after each parse, even one that yielded nothing, so the flag
                            // drops and the dialog closes.
                            loading = false;
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();

                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Items stay as they were. Clearing the flag lets the next scroll near
                            // the end try again.
                            loading = false;
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                    });
            // Allows up to two retries. Volley adds the previous timeout times the 1.0 multiplier
            // each time, so the timeouts are 120000, 240000 and 480000 ms.
            int socketTimeout = 120000;
            DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    2, 1.0f);
            request.setRetryPolicy(policy);
            // Adding request to request queue
            ApplicationContext.getInstance().addToRequestQueue(request, "IndImgFr");
        } else {
            Toast.makeText(getActivity(), "Please, Check Internet Connection", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Fetches by timestamp for the Trending mode: TS is the cursor, tag is sent as ydir and the
     * static category as the last parameter. It has no top-insert path, so results are appended or
     * fill an empty list.
     */
    public void loadStatusFeed(String TS, int page,String tag) {

        if (isNetworkAvailable()) {
            loading = true;
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading ...");
            progressDialog.show();
            // The query carries the API key, the TS cursor, the package name via
            // buildPackageParam, tag as ydir and category as read at this moment.
            String url = getString(R.string.valvavio)  + "h" +getString(R.string.TAG_LOCALSTATUSs)
                    + "Tre" + getString(R.string.TAG_Ru) +
                    getString(R.string.ras) + getApiKey() + getString(R.string.iikey) + getString(R.string.mhkey) + TS +
                    "&" + getString(R.string.TAG_zujh) + buildPackageParam() +
                    "&ydir" + getString(R.string.TAG_kik) + tag + "&" +
                    getString(R.string.TAG_ct) + getString(R.string.TAG_kik) + category;

            final ArrayList<StatusItem> feedList = new ArrayList<>();

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response.toString() == null) {
                                loading = false;
                                return;
                            } else {

                                try {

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

                                // Appends at the end, with startIndex as the old size: 50 held
                                // plus 50 new notifies positions 50 to 99 from a Runnable posted
                                // to the view's queue. An empty list is instead filled with a full
                                // refresh.
                                if (items != null && items.size() > 0) {

                                    final int startIndex = items.size();

                                    items.addAll(feedList);

                                    recyclerView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.notifyItemRangeInserted(startIndex, feedList.size());
                                        }
                                    });
                                } else {
                                    items.clear();
                                    items.addAll(feedList);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            // Runs after each parse, so the flag drops and the dialog closes even
                            // when nothing was added.
                            loading = false;
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure the items are untouched and the flag is cleared so a
                            // later scroll can retry.
                            loading = false;
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                    });
            int socketTimeout = 120000;
            DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    2, 1.0f);
            // Uses the same policy as loadFeedPage. The request is queued under the tag "IF",
            // which LatestFeedFragment also uses, while loadFeedPage uses "IndImgFr".
            request.setRetryPolicy(policy);
            // Adding request to request queue
            ApplicationContext.getInstance().addToRequestQueue(request, "IF");
        } else {
            Toast.makeText(getActivity(), "Please, Check Internet Connection", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Joins the TAG_kik resource with the package name, used by loadStatusFeed after TAG_zujh.
     */
    private String buildPackageParam() {
        return getString(R.string.TAG_kik) + getActivity().getPackageName();
    }

    /**
     * Same package name, but prefixed with "=" for the query loadFeedPage builds.
     */
    public String buildPackageQuery() {
        return "=" + getActivity().getPackageName();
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


        // Closed before the view goes so it is not left showing over the activity.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroyView();
        if (contentView != null) {
            // The cached swipe layout is detached so onCreateView can return it again, since
            // Android rejects adding a view that still has a parent.
            ViewGroup parent = (ViewGroup) swipeRefresh.getParent();
            if (parent != null)
                parent.removeView(swipeRefresh);
        }

    }

    @Override
    public void onRefresh() {

        // page 1 serves as both the page number and control, so page 1 is fetched and inserted at
        // the top with dir "0". In Trending mode no request is sent and only the spinner is
        // cleared.
        page = 1;
        loading = false;


        if (!filter.equalsIgnoreCase("Trending"))
            loadFeedPage("hSP" + getString(R.string.TAG_pp) + "yr"+  getString(R.string.TAG_IMGNFRSH), page, page, "0");

        // The spinner goes after 1000 ms regardless of the request. The progress dialog closes
        // only in the callbacks.
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // page 0 gives the first request page 0 and control 0, so results fill the empty list.
        page = 0;
        loading = false;

        if (category == null) {
            category = "R";
        }


        // Loads only while the list is empty. Trending mode calls loadStatusFeed with cursor "0"
        // and defaultFilter; the other mode calls loadFeedPage for page 0 with dir "0".
        if (null!=items && items.size() <= 0) {
            if (filter.equalsIgnoreCase("Trending"))
                loadStatusFeed("0", page,defaultFilter);
            else
                loadFeedPage("hSP" + getString(R.string.TAG_pp) + "yr"+  getString(R.string.TAG_IMGNFRSH), page, page, "0");
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
