/*
 * Shows status items from a JSON feed in a RecyclerView inside a SwipeRefreshLayout, loaded page
 * by page through Volley. onResume requests the first page with time stamp "0" when the list is
 * empty; the scroll listener requests the next page with the last item's time stamp once at least
 * 50 items are held and the end is near. loadImages parses the response's feed array into
 * StatusItem objects and prepends, appends or replaces them, while isLoading keeps the scroll
 * listener from starting another request while one is pending. Filter and query values live in
 * static fields shared by every instance.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvavio.FeelMyLoveMarathi.ApplicationContext;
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
 * Fragment that loads a paged status feed into a swipe-to-refresh list.
 */
public class SearchingFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener , Observer {

    public static final String TAG = "SearchingFragment";


    /**
     * These static fields are shared by every instance; searchQuery is sent as the direction
     * parameter of each request.
     */
    public static String category="";
    public static boolean newSearch;
    public static boolean cacheEnabled;
    /**
     * True from the start of a request until its response or error arrives; checked by the scroll
     * listener.
     */
    private boolean isLoading = false;
    public static String searchQuery;
    private TextCardAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    public ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    View rootView;
    /**
     * Passed to TextCardAdapter and changed in place by loadImages, which then notifies the
     * adapter of what changed.
     */
    private List<StatusItem> items = new ArrayList<StatusItem>();

    private String urlPrefix = "h";
    public int offset;
    boolean firstLoad=true;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // offset is reset to 0 and passed as mrk, so scroll-triggered pages take the append
            // branch.
            offset=0;
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            // Near the end of a full list: load the page after the last item's time stamp.
            if (!isLoading && visibleItemCount + firstVisibleItem >= totalItemCount - 1 && firstVisibleItem >= 0 && totalItemCount >= 50) {

                // Example: first visible 41 and 10 visible of 50 gives 51 >= 49, so the page after
                // the last item's time stamp is requested; lists under 50 items never page.
                int lastIndex = items.size();
                String lastTimeStamp = items.get(lastIndex - 1).getTimestamp();
                // The URL path is assembled from string resources and literals; loadImages adds
                // the host, keys and parameters.
                loadImages(urlPrefix+SearchingFragment.this.getString(R.string.TAG_ru)+SearchingFragment.this.getString(R.string.TAG_fu)+SearchingFragment.this.getString(R.string.SCat)+SearchingFragment.this.getString(R.string.ea)+"c"+urlPrefix+"yr"+SearchingFragment.this.getString(R.string.TAG_ru)+SearchingFragment.this.getString(R.string.TAG_MGNFRSH), "imgsms", lastTimeStamp,offset,searchQuery );
            }
        }
    };



    /**
     * Returns a new instance of {@link SearchingFragment}.
     */
    public static SearchingFragment newInstance(String filter) {
        // Setting statics means the last newInstance call's filter applies to every instance; the
        // new fragment itself carries no arguments.
        SearchingFragment.newSearch = true;
        SearchingFragment.cacheEnabled = false;
        SearchingFragment.category = filter;
        return new SearchingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        ApplicationContext applicationContext = ((ApplicationContext) getActivity().getApplication());

        // The view is built once and cached in rootView, so a later onCreateView after
        // onDestroyView reuses the same layout and list contents.
        if (rootView == null) {
            View view;
            view = inflater.inflate(R.layout.fragment_recycler_card, container, false);

            // rootView holds the RecyclerView, not the inflated root; the swipe layout is what
            // gets returned.
            rootView = view.findViewById(R.id.recycler_view);

            swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
            swipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorPrimary, R.color.colorPrimaryDark);

            swipeRefresh.setOnRefreshListener(this);
            if (rootView != null) {
                this.recyclerView = (RecyclerView) this.rootView;
                this.recyclerView.setHasFixedSize(true);
                this.recyclerView.addOnScrollListener(scrollListener);
                this.firstLoad=false;
                this.adapter = new TextCardAdapter(getContext(), this.items);
                this.adapter.notifyDataSetChanged();
                LinearLayoutManager llm = new LinearLayoutManager(getContext());
                this.recyclerView.setLayoutManager(llm);
                this.recyclerView.setAdapter(adapter);

            }

            // Returns the swipe layout on first creation and later, matching what
            // onDestroyView() detaches from its parent.
            return swipeRefresh;
        } else {
            return swipeRefresh;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.recycler_view);

    }

    /**
     * Requests a page of statuses from the feed server and adds them to the list;
     * with mrk == 1 the new statuses are put at the top.
     */
    public void loadImages(String urlBase, String type, String lastTimeStamp,int mrk, String direction) {

      // Without a connection nothing is requested and isLoading is left as it was; only a toast is
      // shown.
      if(isNetworkConnected()) {
          isLoading = true;
          // A new dialog is created for each request; the response, error and onDestroyView paths
          // dismiss it.
          progressDialog = new ProgressDialog(getActivity());
          progressDialog.setMessage("Loading ...");
           progressDialog.show();


        // lastTimeStamp marks where the page starts, onResume passing "0" when the list is empty,
        // and direction is sent as ydir.
        String url = getString(R.string.valvavio)  + urlBase+getString(R.string.imkey)+ getString(R.string.mrkey)+ lastTimeStamp + "&" +
                  getString(R.string.TAG_zh) + getPackageParam() + "&ydir="+direction;

        ArrayList<StatusItem> newItems = new ArrayList<StatusItem>();
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (response.toString() != null) {

                    try{
                        JSONArray stats = response.getJSONArray("feed");
                        // A JSONException stops the loop, but statuses parsed before it are still
                        // added below.
                        for (int i = 0; i < stats.length(); i++) {

                            JSONObject feedObj = stats.getJSONObject(i);

                            StatusItem status = new StatusItem();

                            status.setIndex(Integer.valueOf(feedObj.getString("id")));
                            status .setTitle( feedObj.getString("name"));
                            status .setText( feedObj.getString("status"));
                            status .setImageUrl( feedObj.getString("image"));
                            status .setSubtitle( feedObj.getString("profilePic"));
                            status .setTimestamp( feedObj.getString("timeStamp"));
                            status.setSource( feedObj.getString("url"));
                            newItems.add(status);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Three outcomes: mrk 1 prepends and scrolls to the top, a non-empty list
                    // appends, an empty list is replaced.
                    if (mrk == 1) {

                        items.addAll(0, newItems);
                        SearchingFragment.this.adapter.notifyItemRangeInserted(0, newItems.size());
                        SearchingFragment.this.recyclerView.scrollToPosition(0);
                    }
                    else if ((SearchingFragment.this.items != null) && (SearchingFragment.this.items.size() > 0)) {

                        // Size is captured before addAll so the inserted range starts at the first
                        // new item, e.g. 50 held plus 20 new notifies positions 50 to 69; the
                        // notification is posted to run in a later message.
                        final int oldLastIndex = SearchingFragment.this.items.size();
                        SearchingFragment.this.items.addAll(newItems);
                        SearchingFragment.this.recyclerView.post(new Runnable() {
                            public void run() {
                                SearchingFragment.this.adapter.notifyItemRangeInserted(oldLastIndex, newItems.size());
                            }
                        });

                    }
                    else {
                        // Full reset with notifyDataSetChanged, since there were no rows to insert
                        // after.
                        SearchingFragment.this.items.clear();
                        SearchingFragment.this.items.addAll(newItems);
                        SearchingFragment.this.adapter.notifyDataSetChanged();
                    }

                    // Cleared here so the scroll listener can request the next page.
                    isLoading = false;
                    if((null != progressDialog)&&(progressDialog.isShowing())){

                        progressDialog.dismiss();

                    }
                } else {
                    isLoading = false;
                    if((null != progressDialog)&&(progressDialog.isShowing())){

                        progressDialog.dismiss();

                    }
                }

            }
        } , new Response.ErrorListener () {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // On failure no items change; clearing the flag lets a later scroll try again.
                isLoading=false;
                if((null != progressDialog)&&(progressDialog.isShowing())){

                    progressDialog.dismiss();

                }
            }
        });

        // Timeout of 2*60*1000 = 120000 ms per attempt and up to 2 retries, so a request may be
        // sent three times.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(2*60*1000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the application's shared request queue under its own tag.
        ApplicationContext.getInstance().addToRequestQueue(jsObjRequest, "IndImgFr");
    }else {
          Toast.makeText(getActivity(), "Please, Check Internet Connection", Toast.LENGTH_LONG).show();
      }
  }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Refresh current fragment (self).
        swipeRefresh.setRefreshing(true);
        // Any menu item shows the spinner and runs onRefresh before the item goes on to the base
        // class.
        this.onRefresh();
        return super.onOptionsItemSelected(item);
    }
    public String getPackageParam() {

        // Returns "=" plus the package name, appended after a key resource in the request URL.
        return "=" + getActivity().getPackageName();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    private boolean isNetworkConnected() {

        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.
            return false;
        } else return ni.isConnected();
    }
    @Override
    public void onDestroyView() {

        // Dismisses a dialog still showing from an unfinished request before the view is torn
        // down.
        if((null != progressDialog)&&(progressDialog.isShowing())){

            progressDialog.dismiss();

        }
        super.onDestroyView();
        if (rootView != null) {
            // The cached swipe layout is detached so the next onCreateView can return it to a new
            // container; a view that still has a parent cannot be added again.
            ViewGroup parent = (ViewGroup) swipeRefresh.getParent();
            if (parent != null) {
                parent.removeView(swipeRefresh);
            }
        }

    }

    @Override
    public void onRefresh() {

        // Hide the refresh animation after two seconds.
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Only the spinner is cleared; list data changes only through loadImages.
                swipeRefresh.setRefreshing(false);
            }

        }, 2000);
    }

    @Override
    public void update(Observable observable, Object o) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // offset 0 is passed as mrk, so the first load does not take the prepend branch.
        offset = 0;
        isLoading = false;
        // Only an empty list triggers a load, so returning to a filled fragment keeps its items.
        if ((items != null) && (items.size() <= 0)){
            loadImages(urlPrefix + getString(R.string.TAG_ru) + getString(R.string.TAG_fu) + getString(R.string.SCat) + getString(R.string.ea) + "c" + urlPrefix + "yr" + getString(R.string.TAG_ru) + getString(R.string.TAG_MGNFRSH), "imgsms", "0", offset, searchQuery);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
