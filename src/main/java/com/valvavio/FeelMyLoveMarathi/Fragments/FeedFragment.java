/*
 * Shows a scrolling list of status cards fetched as JSON pages over Volley, and keeps that list
 * filled as the user refreshes or scrolls. The static category, source and feed type set by
 * newInstance choose between two loaders. A feed type of "Trending" (any case) goes through
 * loadStatusFeed with a timestamp cursor, and any other type goes through loadImageFeed with a
 * page number. Both loaders parse the "feed" array into StatusItem objects and add them to the
 * shared items list shown by the TextCardAdapter, while the loading flag keeps the scroll listener
 * from starting a second request. onCreate must run before onResume so items exists; onCreateView
 * builds the view once and returns the cached swipe layout on later calls, which works because
 * onDestroyView detaches it.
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

/**
 * Implements the refresh callbacks of the swipe layout and of two host activities, and Observer,
 * whose callback does nothing.
 */
public class FeedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ReaderSubsActivity.Refreshable, MainActivity.FragmentRefreshable, Observer {
    public static final String TAG = "e";
    public static int recyclerWidth;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextCardAdapter adapter;
    private List<StatusItem> items;
    /**
     * Default category; onResume also replaces a null category with "R".
     */
    public static String category = "All";
    /**
     * Passed as loadWhich to loadStatusFeed.
     */
    public static String sourceName = "ruhi";
    /**
     * Has no default, so it must be set through newInstance before onResume or onRefresh compares
     * it to "Trending".
     */
    public static String feedType;

    int defaultPage = 1;

    public ProgressDialog progressDialog;
    /**
     * Used as the op argument of loadImageFeed: 1 prepends the fetched items and any other value
     * appends them. onRefresh sets it to 1, and the scroll listener and onResume set it to 0.
     */
    public int pageIndex;

    View contentView;
    boolean firstLoad = true;

    /**
     * Stores the arguments in static fields rather than in a Bundle, so every FeedFragment shares
     * them. Creating a second fragment with other arguments changes what the first one loads next.
     */
    public static FeedFragment newInstance(String cateName, String sourceStr, String typeName) {
        category = cateName;
        sourceName = sourceStr;
        feedType = typeName;
        return new FeedFragment();
    }

    /**
     * Builds the package value for loadStatusFeed from the TAG_kik string resource followed by the
     * host package name; an activity must be attached.
     */
    private String getPackageKey() {
        return getString(R.string.TAG_kik) + getActivity().getPackageName();
    }

    /**
     * Fixed key parameter placed into the status feed URL after the ras resource.
     */
    private String getKeyParam() {
        return "ke";
    }

    /**
     * True only when an active network exists and reports itself connected. Both loaders check
     * this and show a toast instead of sending a request when it is false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Pull-to-refresh handler. For non-Trending feeds it asks for page 1 with op 1, so the
     * response is placed above the current items; Trending feeds are not reloaded here. In both
     * cases the spinner is switched off after 1000 ms, whether or not the request has finished.
     */
    @Override
    public void onRefresh() {
        pageIndex = 1;
        // Clearing the flag here means a refresh is not blocked by a scroll load still marked as
        // running.
        loading = false;

        if (!feedType.equalsIgnoreCase("Trending"))
            loadImageFeed("hSP" + getString(R.string.TAG_pp) + "yr" + getString(R.string.TAG_IMGNFRSH), pageIndex, pageIndex, "0");

        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);
    }

    /**
     * Set while a request is out so the scroll listener does not queue another page. Every
     * response and error path clears it, as do onRefresh and onResume.
     */
    private boolean loading = false;
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // The page index is forced to 0 on every scroll callback, so loadImageFeed gets op 0
            // from here and appends rather than prepends.
            pageIndex = 0;

            // Relies on the LinearLayoutManager set in onCreateView.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int totalItemCount = layoutManager.getItemCount();
            int visibleItemCount = layoutManager.getChildCount();
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

            // Load the next page once the end of a long enough list is reached
            if (!loading && (visibleItemCount + firstVisibleItem) >= totalItemCount -1
                    && firstVisibleItem >= 0  && totalItemCount >= 50) {
                // Reached only near the end of a list of at least 50 items. With 50 items, 8
                // visible and the first visible at 42, 42 + 8 = 50 is at least 49, so the next
                // page loads. firstVisibleItem is -1 when nothing is shown, which the check
                // excludes.
                String action = "1";
                int size = items.size();
                // The last item's timestamp is the cursor for the Trending feed; the list cannot
                // be empty here because it holds at least 50 items.
                String cursor = items.get(size-1).getTimestamp();

                // Trending continues from the cursor. Other feeds ask for page (size + 49) / 50,
                // with op 0 so the page is appended, and load mode "1". For example, 50 items give
                // page 1, and 51 to 100 items give page 2.
                if (feedType.equalsIgnoreCase("Trending"))
                    loadStatusFeed(cursor, pageIndex, sourceName);
                else
                    loadImageFeed("hSP" + getString(R.string.TAG_pp) + "yr" + getString(R.string.TAG_IMGNFRSH), (size + 49) / 50, pageIndex, action);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);

        // The inflated view is cached, so later calls return the same swipe layout without
        // re-creating the adapter.
        if (contentView == null) {
            // Only the recycler view and the swipe layout are kept from the inflated layout, and
            // the swipe layout is what gets returned.
            View feedView = inflater.inflate(R.layout.fragment_recycler_card_fragment, container, false);
            contentView = feedView.findViewById(R.id.recycler_view);

            swipeRefreshLayout = (SwipeRefreshLayout) feedView.findViewById(R.id.swipe_refresh);
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark,
                    R.color.colorPrimary,
                    R.color.colorPrimaryDark);
            // Pull-to-refresh calls onRefresh on this fragment.
            swipeRefreshLayout.setOnRefreshListener(this);

            recyclerView = (RecyclerView) contentView;
            recyclerView.setHasFixedSize(true);

            recyclerView.addOnScrollListener(scrollListener);
            recyclerWidth = recyclerView.getWidth();

            // When the view is cached this returns the same swipe layout as the first call, and
            // onDestroyView() detaches that layout from its old parent so it can
            // be attached again.
            firstLoad = false;
        } else {
            return swipeRefreshLayout;
        }

        // The layout manager and adapter are set up only on the first call. The adapter gets the
        // items list that the loaders fill and later notify it about.
        LinearLayoutManager mLayoutManager
                = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new TextCardAdapter(getContext(), items);
        adapter.notifyDataSetChanged();

        recyclerView.setAdapter(adapter);

        return swipeRefreshLayout;
    }

    /**
     * Observer callback; notifications are ignored.
     */
    @Override
    public void update(Observable observable, Object o) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // items must be created here, before onResume() or a response handler reads it.
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.recycler_view);

        items = new ArrayList<>();
        pageIndex = 0;
    }

    /**
     * Fetches one page of the non-Trending feed with a POST to a URL built from string resources,
     * firstValue, the page number, the package name and loadMode. op decides whether the results
     * go to the top (1) or the bottom (any other value). Each call shows a new progress dialog
     * stored in progressDialog, and the handlers dismiss whichever dialog that field holds when
     * they run.
     */
    public void loadImageFeed(String firstValue, int page, int op, String loadMode) {
        if (isNetworkAvailable()) {
            loading = true;

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading ...");
            progressDialog.show();

            // The page number follows the mhkey resource, getPackageQuery adds "=" and the package
            // name after the TAG_zujh resource, and loadMode becomes the ydir value.
            String url = getString(R.string.valvavio) + firstValue +
                    getString(R.string.imkey) + getString(R.string.mhkey) + page + "&" +
                    getString(R.string.TAG_zujh) + getPackageQuery() + "&ydir=" + loadMode;
            // Filled in the response handler and read later by the posted notify Runnable, so it
            // is final.
            final ArrayList<StatusItem> newData = new ArrayList<StatusItem>();

            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response.toString() != null) {
                                JSONArray feedArray = null;
                                // A missing "feed" key or field throws JSONException, which ends
                                // the loop. Items parsed before that point are still added below.
                                try {
                                    feedArray = response.getJSONArray("feed");
                                    for (int i = 0; i < feedArray.length(); i++) {
                                        JSONObject feedObj = feedArray.getJSONObject(i);
                                        StatusItem item = new StatusItem();

                                        // The id arrives as a string and is converted to an int.
                                        item.setIndex(Integer.valueOf(feedObj.getString("id")));
                                        item.setTitle(feedObj.getString("name"));
                                        item.setText(feedObj.getString("status"));
                                        item.setImageUrl(feedObj.getString("image"));
                                        item.setSubtitle(feedObj.getString("profilePic"));
                                        item.setTimestamp(feedObj.getString("timeStamp"));
                                        item.setSource(feedObj.getString("url"));

                                        newData.add(item);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // op == 1 puts the fetched items on top of the list
                                if (op == 1) {
                                    // Prepends the items, then scrolls to the top so the new items
                                    // are in view.
                                    items.addAll(0, newData);
                                    adapter.notifyItemRangeInserted(0, newData.size());
                                    recyclerView.scrollToPosition(0);
                                } else {
                                    // An append notifies from a posted Runnable, with the old size
                                    // captured first. With 10 existing items and 5 new ones, the
                                    // notice covers positions 10 to 14.
                                    if (items.size() > 0) {
                                        final int size = items.size();
                                        items.addAll(newData);

                                        recyclerView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.notifyItemRangeInserted(size, newData.size());
                                            }
                                        });
                                    } else {
                                        // With an empty list the whole adapter is refreshed
                                        // instead of getting a range notice. This is the path of
                                        // the first load from onResume.
                                        items.clear();
                                        items.addAll(newData);
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                                // Lets the scroll listener request the next page again.
                                loading = false;

                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                            } else {
                                loading = false;

                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure the list is left as it is; only the flag and the dialog
                            // are reset, and no message is shown.
                            loading = false;

                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                    });

            // 120 s timeout, 2 retries, backoff multiplier 1.0. Because the method is POST, a retry
            // re-sends the same request and may return the same page twice.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(120 * 1000, 2, 1.0f));

            // Queued on the app-wide request queue from ApplicationContext with the tag
            // "IndImgFr".
            ApplicationContext.getInstance().addToRequestQueue(jsObjRequest, "IndImgFr");
        } else {
            // Without a connection nothing is sent and the loading flag is left as it was.
            Toast.makeText(getActivity(), "Please, Check Internet Connection", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Fetches the Trending feed starting after cursor, which is the last item's timestamp or "0"
     * on the first load. Unlike loadImageFeed it never prepends: results go to the end of the
     * list, or fill an empty one.
     */
    public void loadStatusFeed( String cursor, int page, String loadWhich) {
        if (isNetworkAvailable()) {
            loading = true;

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading ...");
            progressDialog.show();

            // The cursor goes after mhkey, and loadWhich and the static category are
            // appended as further query values.
            String args = getString(R.string.valvavio)
                + "h" + getString(R.string.TAG_LOCALSTATUSs)
                + "Tre" + getString(R.string.TAG_Ru) + getString(R.string.ras)
                + getKeyParam() + getString(R.string.iikey)
                + getString(R.string.mhkey) + cursor + "&"
                + getString(R.string.TAG_zujh) + getPackageKey() +
                "&ydir" + getString(R.string.TAG_kik) + loadWhich + "&" + getString(R.string.TAG_ct)
                + getString(R.string.TAG_kik) + category;

            final ArrayList<StatusItem> newData = new ArrayList<StatusItem>();

            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, args, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response.toString() != null) {

                                JSONArray feedArray = null;
                                try {
                                    feedArray = response.getJSONArray("feed");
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

                                        newData.add(item);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Uses the same append-or-fill logic as the op 0 branch of
                                // loadImageFeed, with the range notice posted after the old size
                                // has been captured.
                                if (items != null && items.size() > 0) {
                                    final int size = items.size();
                                    items.addAll(newData);
                                    recyclerView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.notifyItemRangeInserted(size, newData.size());
                                        }
                                    });
                                } else {
                                    items.clear();
                                    items.addAll(newData);
                                    adapter.notifyDataSetChanged();
                                }

                                loading = false;

                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                            } else {
                                loading = false;

                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            loading = false;
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                    });

            // Same 120 s timeout and two retries as the image feed.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(120 * 1000, 2, 1.0f));

            // Tagged "IF" in the shared request queue.
            ApplicationContext.getInstance().addToRequestQueue(jsObjRequest, "IF");
        } else {
            Toast.makeText(getActivity(), "Please, Check Internet Connection", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns "=" plus the package name, used as the TAG_zujh query value of the image feed URL.
     */
    public String getPackageQuery() {
        return "=" + getActivity().getPackageName();
    }

    /**
     * Called through the host activities' refresh interfaces; it only scrolls and does not reload
     * data.
     */
    @Override
    public void refresh() {
        // The list is scrolled back to the top only while the fragment is in a state where isAdded()
        // returns true, so the recycler view is touched only then.
        if (isAdded()) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Dismisses any dialog still showing, then detaches the cached swipe layout from its container
     * so that onCreateView can return it again under a new parent.
     */
    @Override
    public void onDestroyView() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroyView();

        if (contentView != null) {
            ViewGroup parent = (ViewGroup) swipeRefreshLayout.getParent();
            if (parent != null) {
                parent.removeView(swipeRefreshLayout);
            }
        }
    }

    /**
     * Loads the first page only when the list is empty, so returning to the fragment keeps the
     * existing items. Trending starts from cursor "0"; other feeds ask for page 0 with op 0 and
     * load mode "0", which lands in the empty-list branch of loadImageFeed.
     */
    @Override
    public void onResume() {
        super.onResume();

        pageIndex = 0;
        loading = false;
        if (category == null)
            category = "R";
        if (items != null && items.size() <= 0) {
            if (feedType.equalsIgnoreCase("Trending"))
                loadStatusFeed("0", pageIndex, sourceName);
            else
                loadImageFeed("hSP" + getString(R.string.TAG_pp) + "yr" + getString(R.string.TAG_IMGNFRSH), pageIndex, pageIndex, "0");
        }
    }

    /**
     * Adds nothing to the superclass behaviour.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

}
