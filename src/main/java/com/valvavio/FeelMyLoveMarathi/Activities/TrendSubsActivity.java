/*
 * Hosts a three-tab pager of feed fragments under a toolbar titled with the static title, plus a
 * banner ad and a timed interstitial ad. onCreate fills defaults for the static title and
 * categoryName, then builds the adapter through getPagerAdapter, which hands those values to each
 * fragment, and wires the TabLayout to the pager. From onStart to onStop a Timer fires every
 * minute and, on the UI thread, calls showInterstitial, which shows a loaded ad or else builds and
 * requests a fresh one; closing an ad also requests the next. onStop and onDestroy cancel the
 * timer, so each onStart creates a new one.
 */
package com.valvavio.FeelMyLoveMarathi.Activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.valvavio.FeelMyLoveMarathi.Fragments.FeedFragment;
import com.valvavio.FeelMyLoveMarathi.Fragments.StatusFeedFragment;
import com.valvavio.FeelMyLoveMarathi.Fragments.TrendingFeedFragment;
import com.valvavio.FeelMyLoveMarathi.widgets.WPViewPager;
import com.valvavio.hindiStatus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TrendSubsActivity extends AppCompatActivity {

    /**
     * Static, so a value set on the class before the activity starts is read here and kept across
     * activity instances; it titles the action bar and the first tab.
     */
    public static String title;
    /**
     * Passed with title to each tab fragment; if still null in onCreate it gets a default there.
     */
    public static String categoryName;
    private WPViewPager viewPager;
    private TabsPagerAdapter pagerAdapter;
    private Timer refreshTimer; // Timer to re-fresh ad
    private TimerTask refreshTask; // TimerTask to re-fresh ad
    private InterstitialAd interstitialAd;
    private AdView adView;

    /**
     * Returns the pager adapter, creating it with the three feed fragments on first use.
     */
    private TabsPagerAdapter getPagerAdapter() {
        // Built once and cached; later calls, such as the one from the page listener, reuse the
        // same adapter and fragments.
        if (pagerAdapter == null) {
            List<Fragment> fragments = new ArrayList<>();

            // Fragment arguments are read from the static title and categoryName, so those must be set
            // before the first call, which onCreate makes after filling in the defaults.
            fragments.add(TrendingFeedFragment.newInstance(categoryName,"alex",title));
            fragments.add(StatusFeedFragment.newInstance(categoryName,"sam",title));
            fragments.add(FeedFragment.newInstance(categoryName,"robin",title));

            FragmentManager fragmentManager = getSupportFragmentManager();
            pagerAdapter = new TabsPagerAdapter(fragmentManager, fragments);

        }

        return pagerAdapter;
    }
    private InterstitialAd createInterstitial() {
        // Assigns the field as well as returning it; requestInterstitialAd loads whichever ad the
        // field holds, so creation must come before the request.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        interstitialAd
                .setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {

                    }

                    @Override
                    public void onAdClosed() {
                        // Loading a replacement as soon as one closes lets the next timer tick
                        // find an ad that may already be loaded.
                        reloadInterstitial();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {

                    }
                });
        return interstitialAd;
    }
    private void showInterstitial() {
        // Show the ad if one is ready, otherwise load a new one.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            // On the first tick (delay 0) no ad exists yet, so this only starts a load; the tick
            // one minute later can show it.
            reloadInterstitial();
        }
    }

    private void reloadInterstitial() {
        interstitialAd = createInterstitial();
        requestInterstitialAd();
    }

    /**
     * Builds a request marked with a test device id and loads it into the ad the field currently
     * holds.
     */
    private void requestInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("android_studio:ad_template")
                .build();
        interstitialAd.loadAd(adRequest);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_activity_subs);

        // Defaults are set before the adapter is built, since getPagerAdapter passes title and
        // categoryName to the fragments.
        if(this.title==null){this.title="शायरी";}
        if(this.categoryName==null){this.categoryName="doe";}
        this.viewPager = (WPViewPager) findViewById(R.id.viewpager);

        // With three pages, a limit of 2 keeps every page's fragment alive whichever page is
        // shown, e.g. from page 0 both pages 1 and 2 are retained.
        this.viewPager.setOffscreenPageLimit(2);

        viewPager.setAdapter(getPagerAdapter());

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // The first color is for unselected tabs, the second for the selected one.
        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.blue_light), ContextCompat.getColor(this, R.color.white));

        // Creates one tab per adapter page, named by getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOnTabSelectedListener( new TabLayout.OnTabSelectedListener(){

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Moves the pager to the tapped tab's page.
                TrendSubsActivity.this.viewPager.setCurrentItem(tab.getPosition());

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Handles a tab that is selected again: the fragment the pager shows (also one
                // restored after a rotation) gets refresh() if it implements
                // ReaderSubsActivity.Refreshable, as the three tab fragments do.
                Fragment fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, tab.getPosition());
                if (fragment instanceof ReaderSubsActivity.Refreshable) {
                    ((ReaderSubsActivity.Refreshable)fragment).refresh();
                }
            }

        });

        // Replace toolbar as the activity's app bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar );
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The toolbar's navigation icon acts as the back button.
                    onBackPressed();
                }
            });
        }

        // Defines proper title and environment for this activity.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0.0f);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Shows the static title, already given a default above if it was null.
            actionBar.setTitle(title);
        }

        this.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                String title = (String) TrendSubsActivity.this.getPagerAdapter().getPageTitle(position);

            }
        });
        // Kept in a field so onDestroy can destroy the banner.
        adView= (AdView) findViewById(R.id.adView1);
        // Request for Ads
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
        // refreshTask and refreshTimer are assigned together in onStart, so a non-null task means
        // there is a timer to cancel; cancelling discards any pending ticks.
        if (refreshTask != null) {
            refreshTimer.cancel();
            refreshTimer.purge();

        }
        super.onDestroy();

    }
    @Override protected void onPause() {
        super.onPause();

    }

    @Override protected void onResume() {
        super.onResume();

        if (this.categoryName == null) {
            this.categoryName = "R";
        }

    }
    @Override
    protected void onStart() {
        super.onStart();
        // A cancelled Timer cannot schedule again, so a new one is made on each start after onStop
        // cancelled the last.
        refreshTimer = new Timer();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                // Timer runs the task on its own background thread; the ad calls are moved to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {

                        showInterstitial();

                    }
                });
            }
        };
        // Try to show an interstitial right away and then every minute.
        refreshTimer.schedule(refreshTask, 0L, 60000L);

    }
    @Override
    protected void onStop() {
        super.onStop();

        // Stops the minute ticks while the activity is not visible.
        if (refreshTask != null) {
            refreshTimer.cancel();
            refreshTimer.purge();

        }
    }

    /**
     * Pager adapter holding the tab fragments.
     */
    private class TabsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Fixed list built in getPagerAdapter; pager position i maps to list index i.
         */
        private final List<Fragment> fragments;

        TabsPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
            super(fragmentManager);
            this.fragments = fragments;
        }

        /**
         * FragmentPagerAdapter calls this only when its fragment manager holds no fragment for the
         * position yet.
         */
        @Override
        public Fragment getItem(int position) {

            // The specific item.
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {

            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 uses the static title, 1 and 2 string resources; any other position gets
            // the base class default.
            switch (position) {
                case 0:
                    return TrendSubsActivity.title;
                case 1:
                    return TrendSubsActivity.this.getString(R.string.title);
                case 2:
                    return TrendSubsActivity.this.getString(R.string.indexed);

                default:
                    return super.getPageTitle(position);
            }
        }

    }


    /**
     * Interface that should be implemented by fragment to be refreshed.
     */
    public interface Refreshable {

        void refresh();

    }

}
