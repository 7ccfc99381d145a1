/*
 * Shows feed fragments for the static categoryName in scrollable tabs under a toolbar titled by
 * the static title, with a banner ad below. onCreate gives both statics defaults before the tab
 * adapter is built, because the adapter is built once and reads categoryName only then. Each
 * onStart starts a fresh timer whose ticks post to the UI thread, and onStop cancels it. Ad closes
 * load the next interstitial, and reselecting a tab asks its fragment to refresh.
 */
package com.valvavio.FeelMyLoveMarathi.Activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.valvavio.FeelMyLoveMarathi.Fragments.FeedFragment;
import com.valvavio.FeelMyLoveMarathi.Fragments.LatestFeedFragment;
import com.valvavio.FeelMyLoveMarathi.Fragments.StatusFeedFragment;
import com.valvavio.FeelMyLoveMarathi.widgets.WPViewPager;
import com.valvavio.hindiStatus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Three feed tabs for categoryName, with an interstitial offered on a one-minute timer while the
 * screen is visible.
 */
public class ReaderSubsActivity extends AppCompatActivity {
    /**
     * Replaced by a new instance on every load, so it always holds the most recently created
     * interstitial.
     */
    private InterstitialAd interstitialAd;

    private Timer refreshTimer;
    private TimerTask refreshTask;

    /**
     * Static, so a value set by another screen before launch survives here and becomes both the
     * toolbar title and the first tab's label.
     */
    public static String title;

    /**
     * The first tick, at delay 0, finds nothing loaded and starts a load, so the earliest an ad
     * can appear is the next tick, one minute later.
     */
    private void showInterstitialOrProceed(){
        if ( interstitialAd != null && interstitialAd.isLoaded() ){
            interstitialAd.show();
        }else{
            loadInterstitial();
         }
    }

    /**
     * Tab fragments that implement this reload their content when their already selected tab is
     * tapped again.
     */
    public interface Refreshable {
        void refresh();
    }

    private WPViewPager viewPager;
    private TabsPagerAdapter tabsAdapter;

    /**
     * Builds the tabs once, using whatever categoryName holds at the first call.
     */
    private TabsPagerAdapter getTabsAdapter() {
        if (tabsAdapter == null) {
            List<Fragment> tabs = new ArrayList<>();
            tabs.add(LatestFeedFragment.newInstance( ReaderSubsActivity.categoryName ) );
            tabs.add(StatusFeedFragment.newInstance( ReaderSubsActivity.categoryName, "alice", "Trending" ) );
            tabs.add(FeedFragment.newInstance( ReaderSubsActivity.categoryName, "bella", "Trending" ) );

            FragmentManager fm = getSupportFragmentManager();
            tabsAdapter = new TabsPagerAdapter(fm, tabs);
        }

        return tabsAdapter;
    }


    //Related Stuff for ads
    private AdView adView;

    /**
     * Each call builds a fresh ad object whose close handler loads the next one, so after a close
     * a new ad is requested right away.
     */
    private InterstitialAd createInterstitial() {
        interstitialAd = new InterstitialAd( this );
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitialAd.setAdListener( new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int i) {

            }

            @Override
            public void onAdLoaded() {

            }
        });
        return interstitialAd;
    }

    private void loadInterstitial(){
        interstitialAd = createInterstitial();

        loadAdRequest();
    }

    /**
     * Loads into whatever interstitialAd holds now, so it must run after createInterstitial has
     * stored the new instance.
     */
    private void loadAdRequest(){

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("android_studio:ad_template")
                .build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_activity_subs);

        if ( title == null ){
            title = "शायरी";
        }
        if ( categoryName == null ){
            categoryName = "carter";
        }

        viewPager = (WPViewPager) findViewById(R.id.viewpager);
        // With three tabs, a limit of 2 keeps every tab's fragment alive from any tab, so
        // switching tabs does not rebuild feeds.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(getTabsAdapter());



        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabTextColors( android.support.v4.content.ContextCompat.getColor(this, R.color.blue_light), android.support.v4.content.ContextCompat.getColor(this, R.color.white) );
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOnTabSelectedListener( new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // Selecting the tab that is already open asks its fragment to refresh, if it supports
            // that; instantiateItem gives the fragment the pager shows, also one restored after a
            // rotation.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

                Fragment fragment = (Fragment) tabsAdapter.instantiateItem( viewPager, tab.getPosition() );
                if (fragment instanceof ReaderSubsActivity.Refreshable) {
                    ((ReaderSubsActivity.Refreshable) fragment).refresh();
                }
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation( 0F );
            actionBar.setDisplayShowTitleEnabled( true );
            actionBar.setDisplayHomeAsUpEnabled( true );
            actionBar.setTitle(title);
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                String title = (String) getTabsAdapter().getPageTitle( position );

            }
        });

        // The banner request adds the same test device id as the interstitial requests.
        adView = (AdView)this.findViewById(R.id.adView1);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("android_studio:ad_template")
                .build();
        adView.loadAd(adRequest);

    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }



        // After onStart refreshTask is non-null, so this cancels the timer even if onStop has
        // already done so.
        if ( refreshTask != null ){
            refreshTimer.cancel();
            refreshTimer.purge();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Fallback for a null category when returning to the screen.
        if (categoryName == null)
            categoryName = "R";
    }

    /**
     * Serves a fixed list of fragments made beforehand; FragmentPagerAdapter asks for one only
     * when its page has no fragment yet.
     */
    private class TabsPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments;

        TabsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        /**
         * The first tab shows the static title, the next two show string resources, and any later
         * position gets the default title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return title;
                case 1:
                    return getString( R.string.title );
                case 2:
                    return getString( R.string.indexed );
            }

            return super.getPageTitle(position);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A cancelled Timer cannot be scheduled again, so each onStart makes a new Timer and task.
        refreshTimer = new Timer();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on a background thread, and the ad calls are posted to the UI
                // thread.
                ReaderSubsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        showInterstitialOrProceed();
                    }
                });
            }
        };

        refreshTimer.schedule( refreshTask, 0, 60000 );
    }

    @Override
    protected void onStop() {
        super.onStop();
        if ( refreshTask != null ){
            // Stops the ticks while the screen is hidden, so no interstitial is shown or loaded
            // from the timer in the background.
            refreshTimer.cancel();
            refreshTimer.purge();
        }
    }

    /**
     * Static and read once when the tabs are first built, so changing it later does not change the
     * existing tabs.
     */
    public static String categoryName;
}
