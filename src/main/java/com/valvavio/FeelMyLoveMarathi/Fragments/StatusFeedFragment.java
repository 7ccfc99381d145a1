/*
 * Shows a vertically scrolling list of status cards loaded as JSON from a server through Volley,
 * with pull-to-refresh and loading more at the end of the list. The static feedType picks the
 * path: "Trending" goes through fetchFeedByType with the last item's timestamp as a cursor, and
 * every other type goes through fetchFeedPage with a page number. Both requests parse the
 * response's "feed" array into StatusItem objects and merge them into feedItems, the one list the
 * TextCardAdapter reads. Both then clear the loading flag and dismiss the progress dialog.
 * newInstance must set the static fields before onResume starts the first load, and onCreate must
 * create feedItems before onCreateView hands it to the adapter.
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

public class StatusFeedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ReaderSubsActivity.Refreshable, MainActivity.FragmentRefreshable, Observer {
    public static final String TAG = "f";
    View contentView;
    /**
     * Static, so every instance shares it and the last newInstance call wins; only the Trending
     * URL reads it, and onResume replaces null with "R".
     */
    public static String category="All";

    public static String direction="ruhi";

    /**
     * Has no default, yet onScrolled, onRefresh and onResume call equalsIgnoreCase on it, so
     * newInstance must have set it to a non-null value first.
     */
    public static String feedType;
    private RecyclerView recyclerView;
    boolean firstLoad=true;
    private TextCardAdapter adapter;
    private List<StatusItem> feedItems;
    /**
     * 1 makes fetchFeedPage put new items at the top and 0 appends them; the same value is also
     * passed on as the page or start argument.
     */
    public int loadMode=0;
    /**
     * Set true when a request is queued and false in every response and error path, so the scroll
     * listener does not queue a second request while one is in flight.
     */
    private boolean loading=false;
    public ProgressDialog progressDialog;
    int page=1;
    private SwipeRefreshLayout swipeRefreshLayout;

    public static int cardWidth;


    /**
     * The arguments go into static fields, not into the fragment's arguments Bundle, so a later
     * call changes them for instances already created.
     */
    public static StatusFeedFragment newInstance(String category, String direction, String feedType) {
        StatusFeedFragment.category = category;
        StatusFeedFragment.direction = direction;
        StatusFeedFragment.feedType = feedType;
        return new StatusFeedFragment();
    }

    /**
     * Joins a string resource with the app's package name for the Trending request's query;
     * fetchFeedPage uses getPackageQuery instead.
     */
    private String buildPackageParam() {
        return getString(R.string.TAG_kik) + getActivity().getPackageName();
    }

    private String getKeyPart() {
        return "ke";
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Every scroll resets the mode to append, so pages fetched while scrolling go to the
            // end even right after a pull-to-refresh set it to 1.
            loadMode=0;

            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            // Example: with 50 items, 4 children visible and the first at position 45, 4 + 45 = 49
            // >= 49, so a load starts; with fewer than 50 items it never does.
            int totalItemCount = layoutManager.getItemCount();
            int visibleItemCount = layoutManager.getChildCount();
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            // Load the next page once the end of a full list is reached
            if ( ! loading    && visibleItemCount  + firstVisibleItem >= totalItemCount-1   && firstVisibleItem >= 0 && totalItemCount >= 50) {
                int size = feedItems.size();
                // The list is non-empty here because the adapter reports at least 50 items, so
                // size-1 is a valid index.
                String cursor = feedItems.get(size-1).getTimestamp()   ;

                // Only the "Trending" feed pages by cursor; other feed types ask for the page after
                // the ones held.
                if(feedType.equalsIgnoreCase("Trending")){
                    fetchFeedByType(cursor,loadMode,direction);
                }else {
                    // The page number is ceil(size/50): 50 items give (50+49)/50 = 1, and 100
                    // items give 149/50 = 2; the direction argument is the literal "1" rather than
                    // the static direction.
                    fetchFeedPage("hSP" + StatusFeedFragment.this.getString(R.string.TAG_pp) + "yr" + StatusFeedFragment.this.getString(R.string.TAG_IMGNFRSH), (size + 49) / 50,loadMode,"1");
                }
            }
        }
    };

    /**
     * Both fetch methods call this before building a request; it is true only when an active
     * network exists and reports itself connected.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }



    /**
     * The view is inflated only once and cached in contentView; later calls return the same swipe
     * layout, which onDestroyView has detached from its old parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        if (this.contentView == null) {
            View view = inflater.inflate(R.layout.fragment_recycler_card_fragment, container, false);
            this.contentView = view.findViewById(R.id.recycler_view);
            this.swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
            this.swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorPrimary, R.color.colorPrimaryDark);
            this.swipeRefreshLayout.setOnRefreshListener(this);
            this.recyclerView = (RecyclerView) this.contentView;
            this.recyclerView.setHasFixedSize(true);

            this.recyclerView.addOnScrollListener(scrollListener);
            cardWidth = recyclerView.getWidth();
            firstLoad = false;

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);

            // The adapter gets the same list instance that the fetch callbacks change, so their
            // notify calls are what make new items appear.
            adapter = new TextCardAdapter(getContext(), feedItems);
            adapter.notifyDataSetChanged();
            recyclerView.setAdapter(adapter);

            return swipeRefreshLayout;
        }
        else {
            return this.swipeRefreshLayout;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Whatever this lookup finds is replaced by the RecyclerView that onCreateView inflates.
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.recycler_view);
        feedItems = new ArrayList<>();
        loadMode=0;

    }

    /**
     * Builds the URL from string resources, the given category part, startPage, the package query
     * and direction, then POSTs with no body; paginationType 1 puts the results on top, and any
     * other value appends them or fills an empty list.
     */
    public void fetchFeedPage(String categoryPart, int startPage, int paginationType,String direction) {
        if (isOnline()) {
            loading = true;
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading ...");
            progressDialog.show();

            String urlJsonArry = "";

            urlJsonArry = getString(R.string.valvavio)
                    + categoryPart
                    + getString(R.string.imkey)
                    +getString(R.string.mhkey)
                    + startPage
                    + "&" + getString(R.string.TAG_zujh) + getPackageQuery()
                    + "&ydir=" + direction;

            // Final so the anonymous listener can fill it; it holds only this response's items
            // until they are merged into feedItems.
            final List<StatusItem> items=new ArrayList<>();


            JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                    Request.Method.POST, urlJsonArry, null,new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response.toString() != null) {
                        try {
                            // A missing key or non-array "feed" throws JSONException, which ends
                            // parsing early; the items parsed before it are still merged below.
                            JSONArray feedArray = response.getJSONArray("feed");
                            for (int i = 0; i < feedArray.length(); i++) {
                                JSONObject feedObj = feedArray.getJSONObject(i);
                                StatusItem item = new StatusItem();
                                item.setIndex(Integer.valueOf(feedObj.getString("id")).intValue());
                                item.setTitle(feedObj.getString("name"));
                                item.setText(feedObj.getString("status"));
                                item.setImageUrl(feedObj.getString("image"));
                                item.setSubtitle(feedObj.getString("profilePic"));
                                item.setTimestamp(feedObj.getString("timeStamp"));
                                item.setSource(feedObj.getString("url"));
                                items.add(item);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A refresh puts the new items on top of the list
                        if (paginationType == 1) {
                            // Example: 5 new items take positions 0 to 4 and push existing cards
                            // down by 5; the scroll then shows the newest item.
                            feedItems.addAll(0, items);

                            adapter.notifyItemRangeInserted(0, items.size());
                            recyclerView.scrollToPosition(0);


                        } else {

                            if (feedItems.size() > 0) {
                                // The size is taken before addAll, so with 50 existing and 50 new
                                // items the notification covers positions 50 to 99.
                                final int size = feedItems.size();
                                feedItems.addAll(items);
                                // Posted to the RecyclerView so the insert notification runs on a
                                // later pass of the UI loop rather than inside the current
                                // callback.
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyItemRangeInserted(size, items.size());
                                    }
                                });

                            } else {
                                // An empty list gets a full reset and notifyDataSetChanged instead
                                // of a range insert.
                                feedItems.clear();
                                feedItems.addAll(items);
                                adapter.notifyDataSetChanged();
                            }
                        }



                        // Clearing the flag here and in the error listener lets the scroll
                        // listener request again whatever the outcome.
                        loading = false;
                        if(progressDialog !=null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    } else {
                        loading = false;
                        if(progressDialog !=null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    loading = false;
                    if(progressDialog !=null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            });
            // Volley's policy: a 120000 ms first timeout, up to 2 retries, and a multiplier of 1.0
            // that doubles the timeout each retry (120 s, 240 s, 480 s).
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(120000, 2, 1.0f));
            ApplicationContext.getInstance().addToRequestQueue(jsonObjReq, "IndImgFr");
        } else {
            // Offline, nothing is queued and the loading flag is left as it was.
            Toast.makeText(getActivity(), "Please, Check Internet Connection", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pages by the timestamp cursor and always appends, or fills an empty list; the URL also
     * carries direction and the static category, and unlike fetchFeedPage it shows no toast when
     * offline.
     */
    public void fetchFeedByType(String cursor, int startPage, String direction) {
        if (isOnline()) {
            loading = true;
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading ...");
            progressDialog.show();

            String urlJsonArry = "";

            urlJsonArry = getString(R.string.valvavio)
                    +"h"
                    +getString(R.string.TAG_LOCALSTATUSs)
                    +"Tre"
                    +getString(R.string.TAG_Ru)
                    +getString(R.string.ras)

                    + getKeyPart()

                    +getString(R.string.iikey)
                    +getString(R.string.mhkey)

                    + cursor + "&" + getString(R.string.TAG_zujh) + buildPackageParam() + "&ydir"
                    +getString(R.string.TAG_kik) + direction + "&" + getString(R.string.TAG_ct) + getString(R.string.TAG_kik) + category ;

            final List<StatusItem> items=new ArrayList<>();


            JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                    Request.Method.POST, urlJsonArry, null,new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response.toString() != null) {
                        try {
                            JSONArray feedArray = response.getJSONArray("feed");
                            for (int i = 0; i < feedArray.length(); i++) {
                                JSONObject feedObj = feedArray.getJSONObject(i);
                                StatusItem item = new StatusItem();
                                item.setIndex(Integer.valueOf(feedObj.getString("id")).intValue());
                                item.setTitle(feedObj.getString("name"));
                                item.setText(feedObj.getString("status"));
                                item.setImageUrl(feedObj.getString("image"));
                                item.setSubtitle(feedObj.getString("profilePic"));
                                item.setTimestamp(feedObj.getString("timeStamp"));
                                item.setSource(feedObj.getString("url"));
                                items.add(item);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Same merge rule as the append branch of fetchFeedPage: capture the old
                        // size, add, then post the range insert.
                        if (feedItems != null && feedItems.size() > 0) {
                            final int size = feedItems.size();
                            feedItems.addAll(items);
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyItemRangeInserted(size, items.size());
                                }
                            });
                        } else {
                            feedItems.clear();
                            feedItems.addAll(items);
                            adapter.notifyDataSetChanged();
                        }
                        loading = false;
                        if(progressDialog !=null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    } else {
                        loading = false;
                        if(progressDialog !=null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    loading = false;
                    if(progressDialog !=null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            });
            // Same timeout and retry settings as fetchFeedPage, but queued under a different tag.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(120000, 2, 1.0f));
            ApplicationContext.getInstance().addToRequestQueue(jsonObjReq, "IF");
        }
    }

    /**
     * Gives "=" plus the package name, which fetchFeedPage appends right after a string resource.
     */
    public String getPackageQuery() {
        return "=" + getActivity().getPackageName();
    }

    /**
     * isAdded guards the call, because recyclerView exists only once onCreateView has run on an
     * attached fragment.
     */
    @Override
    public void refresh() {
        if (isAdded()) {
            this.recyclerView.smoothScrollToPosition(0);
        }
    }
    @Override
    public void update(Observable observable, Object data) {

    }
    /**
     * The dialog is dismissed so it does not outlive the view, and the cached swipe layout is
     * removed from its parent because Android refuses to add a view that already has a parent when
     * onCreateView returns it again.
     */
    @Override
    public void onDestroyView() {
        if(progressDialog !=null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroyView();
        if (this.contentView != null) {
            ViewGroup parent = (ViewGroup) this.swipeRefreshLayout.getParent();
            if (parent != null) {
                parent.removeView(this.swipeRefreshLayout);
            }
        }
    }

    /**
     * Forces loading false so a pull always queues a request; mode 1 goes in as both page and
     * paginationType with direction "0", so new items go on top. The Trending feed queues nothing
     * here.
     */
    @Override
    public void onRefresh() {
        loadMode=1;
        loading=false;
        if(!feedType.equalsIgnoreCase("Trending")) {
            fetchFeedPage("hSP" + getString(R.string.TAG_pp) + "yr" + getString(R.string.TAG_IMGNFRSH), loadMode,loadMode,"0");
        }

        // The spinner is hidden after 1000 ms whether or not the request has finished.
        swipeRefreshLayout.postDelayed(new Runnable() {
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);
    }

    /**
     * Loads only when the list is empty, so coming back to a fragment that already has items does
     * not fetch again; Trending starts from cursor "0" and the other types from page 0.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadMode=0;
        loading=false;
        if (category == null) {
            category = "R";
        }
        if (feedItems != null && feedItems.size() <= 0) {
            if(feedType.equalsIgnoreCase("Trending")) {
                fetchFeedByType("0", loadMode,direction);
            }else {
                fetchFeedPage("hSP" + getString(R.string.TAG_pp) + "yr" + getString(R.string.TAG_IMGNFRSH), loadMode,loadMode,"0");
            }
        }

    }
    @Override
    public void onPause() {
        super.onPause();
    }
}
