/*
 * Builds the launcher screen: seven fragments go into a pager in the same order as TAB_TITLES, the
 * tab strip is bound to that pager, and a banner ad loads below. When the user taps the tab that
 * is already selected, the fragment that tab shows is asked to refresh or, if it cannot, to scroll
 * to its top. The banner is destroyed in onDestroy before the activity itself goes.
 */
package com.valvavio.FeelMyLoveMarathi;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valvavio.FeelMyLoveMarathi.Fragments.FeedFragment2;
import com.valvavio.FeelMyLoveMarathi.Fragments.FeedFragment3;
import com.valvavio.FeelMyLoveMarathi.Fragments.ImageFeedFragment;
import com.valvavio.FeelMyLoveMarathi.Fragments.ImageFeedFragment2;
import com.valvavio.FeelMyLoveMarathi.Fragments.MySiteFragment;
import com.valvavio.FeelMyLoveMarathi.Fragments.StaggeredImageFragment;
import com.valvavio.FeelMyLoveMarathi.Fragments.VideoFeedFragment;
import com.valvavio.FeelMyLoveMarathi.widgets.WPViewPager;
import com.valvavio.hindiStatus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the menu and the home feeds as tabs, under the toolbar and above the banner.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * A tab that is selected again refreshes through this.
     */
    public interface FragmentRefreshable {
        /**
         * This check runs before ScrollToTopListener, so a fragment that implements both only
         * refreshes when its tab is tapped again.
         */
        void refresh();
    }

    /**
     * A tab that is selected again scrolls its list to the top through this.
     */
    public interface ScrollToTopListener {
        void scrollToTop();
    }

    /**
     * Indexed by pager position, so its order and length must match the fragments added in
     * onCreate; getPageTitle throws for a position past its end.
     */
    private static final String[] TAB_TITLES = {"Menu", "Images", "Videos", "DP", "Photos", "Status", "New"};
    private TabsPagerAdapter tabsAdapter;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_activity_subs);

        // The order of these adds is the tab order: position 0 is the menu, position 6 the "New"
        // feed.
        List<Fragment> tabs = new ArrayList<>();
        tabs.add(MySiteFragment.newInstance());
        tabs.add(ImageFeedFragment.newInstance("All"));
        tabs.add(VideoFeedFragment.newInstance("All"));
        tabs.add(ImageFeedFragment2.newInstance("All"));
        tabs.add(StaggeredImageFragment.newInstance("All"));
        tabs.add(FeedFragment2.newInstance("All", "", ""));
        tabs.add(FeedFragment3.newInstance("All"));
        tabsAdapter = new TabsPagerAdapter(getSupportFragmentManager(), tabs);

        final WPViewPager viewPager = (WPViewPager) findViewById(R.id.viewpager);
        // A limit of 6 for seven tabs keeps every page alive, so swiping away never destroys a
        // feed's view and the items it has loaded.
        viewPager.setOffscreenPageLimit(tabs.size() - 1);
        viewPager.setAdapter(tabsAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Scrollable mode gives each of the seven tabs its own width instead of squeezing them all
        // into the screen width.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.blue_light), ContextCompat.getColor(this, R.color.white));
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // instantiateItem returns the fragment the fragment manager already holds for that
                // position; after a rotation that is the restored, visible one, not the unattached
                // entry in tabs.
                Fragment fragment = (Fragment) tabsAdapter.instantiateItem(viewPager, tab.getPosition());
                if (fragment instanceof FragmentRefreshable) {
                    ((FragmentRefreshable) fragment).refresh();
                } else if (fragment instanceof ScrollToTopListener) {
                    ((ScrollToTopListener) fragment).scrollToTop();
                }
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Zero elevation removes the action bar's shadow.
        getSupportActionBar().setElevation(0F);
        getSupportActionBar().setTitle(R.string.app_name);

        adView = (AdView) findViewById(R.id.adView1);
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onDestroy() {
        // The null check covers an activity destroyed before onCreate reached the banner.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Hands out the fragments built in onCreate; the pager's fragment manager calls getItem only
     * for positions it does not already hold.
     */
    private class TabsPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments;

        TabsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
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

        @Override
        public CharSequence getPageTitle(int position) {
            return TAB_TITLES[position];
        }
    }
}
