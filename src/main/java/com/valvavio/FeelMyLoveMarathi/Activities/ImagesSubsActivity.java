/*
 * Hosts three image fragments for one category in a swipeable, tabbed pager, with a banner ad and
 * a repeating interstitial ad. The static sectionTitle and categoryName fields are read in
 * onCreate, with string-resource defaults when null. They label the first tab and the action bar,
 * and are passed to the fragments. getPagerAdapter builds the fragment list once and caches the
 * adapter for reuse by later calls. From onStart to onStop a Timer calls showInterstitialAd on the
 * UI thread, and closing an interstitial starts loading the next one.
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
import com.valvavio.FeelMyLoveMarathi.Fragments.CategoryImageFragment;
import com.valvavio.FeelMyLoveMarathi.Fragments.CategoryImagesFragment;
import com.valvavio.FeelMyLoveMarathi.Fragments.ImageFeedFragment4;
import com.valvavio.FeelMyLoveMarathi.widgets.WPViewPager;
import com.valvavio.hindiStatus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ImagesSubsActivity extends AppCompatActivity {
    /**
     * Fragments in the pager that implement this are refreshed when their tab is tapped while
     * already selected.
     */
    public interface Refreshable {
        void refresh();
    }

    /**
     * Serves a fixed, prebuilt fragment list, so the page count equals the list size, which is
     * three here.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments;

        TabPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Only the first page takes its title from the static sectionTitle. Pages 1 and 2 use
         * fixed string resources, and any other position falls back to the superclass.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return sectionTitle;
                case 1:
                    return getString(R.string.dble);
                case 2:
                    return getString(R.string.triple);
                default:
                    return super.getPageTitle(position);
            }
        }
    }

    private WPViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    /**
     * Static, so a value set before the activity starts is kept across instances; onCreate fills
     * it with a default only when it is still null.
     */
    public static String sectionTitle;
    public static String categoryName;
    /**
     * Created anew in every onStart, because a Timer cannot schedule tasks again after cancel()
     * has been called on it in onStop.
     */
    private Timer refreshTimer;
    private TimerTask refreshTask;

    private AdView adView;


    /**
     * Builds the fragments only on the first call, so they receive the categoryName current at
     * that moment. Later calls return the same adapter.
     */
    private TabPagerAdapter getPagerAdapter() {
        if (pagerAdapter == null) {
            List<Fragment> fragments = new ArrayList<>();
            fragments.add(CategoryImageFragment.newInstance(categoryName));
            fragments.add(CategoryImagesFragment.newInstance(categoryName));
            fragments.add(ImageFeedFragment4.newInstance(categoryName));
            FragmentManager fm = getSupportFragmentManager();
            pagerAdapter = new TabPagerAdapter(fm, fragments);
        }
        return pagerAdapter;
    }



    private InterstitialAd interstitialAd;

    /**
     * Replaces the interstitialAd field with a new, unloaded ad each time. The listener's
     * onAdClosed starts the next load, so one is ready for the next timer tick.
     */
    private InterstitialAd createInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdClosed() {
                reloadInterstitialAd();
            }
        });
        return interstitialAd;
    }

    /**
     * The first tick after onStart usually finds no loaded ad, so it only starts a load. The ad
     * can then be shown on a later tick, one minute apart.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            reloadInterstitialAd();
        }
    }

    /**
     * Must create the ad before loadAdRequest, which calls loadAd on the field and would fail
     * while it is null.
     */
    private void reloadInterstitialAd() {
        interstitialAd = createInterstitialAd();
        loadAdRequest();
    }

    private void loadAdRequest() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("android_studio:ad_template")
                .build();
        interstitialAd.loadAd(adRequest);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.reader_activity_subs);
        if(sectionTitle == null) sectionTitle = getString(R.string.Romantic);
        if(categoryName == null) categoryName = getString(R.string.romCat);

        viewPager = (WPViewPager) findViewById(R.id.viewpager);
        // With three pages, a limit of 2 keeps every page's fragment alive while the user swipes
        // between them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(getPagerAdapter());

        final TabLayout sectionsTabStrip = (TabLayout) findViewById(R.id.tab_layout);
        sectionsTabStrip.setTabMode(TabLayout.MODE_SCROLLABLE);
        // The first color is used for unselected tab text and the second for the selected tab.
        sectionsTabStrip.setTabTextColors(android.support.v4.content.ContextCompat.getColor(this, R.color.blue_light), android.support.v4.content.ContextCompat.getColor(this, R.color.white));


        sectionsTabStrip.setupWithViewPager(viewPager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's navigation icon acts as the back button; the up arrow is enabled on the
        // action bar below.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0.0F);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(sectionTitle);
        }


        sectionsTabStrip.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // instantiateItem returns the fragment already held by the FragmentManager for
                // that position. The current fragment is therefore refreshed rather than a new one
                // being built.
                Fragment fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, tab.getPosition());
                if( fragment instanceof Refreshable ) {
                    ((Refreshable)fragment).refresh();
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                String title = (String) getPagerAdapter().getPageTitle(position);
            }
        });


        adView = (AdView) findViewById(R.id.adView1);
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

        // refreshTask is set only in onStart, so a non-null task means refreshTimer also exists.
        if( refreshTask != null ) {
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
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Shows (or reloads) the interstitial ad once a minute while the activity is started
        refreshTimer = new Timer();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                ImagesSubsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        showInterstitialAd();
                    }
                });
            }
        };
        long delay = 0;
        // The delay of 0 runs the first tick at once, and then one runs every 60,000 ms.
        refreshTimer.schedule(refreshTask, delay, 60*1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the ticks while the activity is not visible; purge drops the cancelled task from
        // the timer's queue.
        if( refreshTask != null ) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }
    }
}
