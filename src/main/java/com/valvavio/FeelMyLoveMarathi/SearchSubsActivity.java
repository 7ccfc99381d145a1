/*
 * Shows search results for the static searchText: a Status tab and a Pictures tab in a pager, with
 * the query as the toolbar title and a back arrow that leaves the screen. searchText must be set
 * before the activity starts. A banner ad loads on create and is destroyed on exit.
 */
package com.valvavio.FeelMyLoveMarathi;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valvavio.FeelMyLoveMarathi.Fragments.ImageFeedFragment3;
import com.valvavio.FeelMyLoveMarathi.Fragments.SearchingFragment;
import com.valvavio.FeelMyLoveMarathi.widgets.WPViewPager;
import com.valvavio.hindiStatus.R;

/**
 * Search results for searchText: text statuses and pictures as two tabs. The fragments read the
 * search from their own static fields, which the caller sets before starting this screen.
 */
public class SearchSubsActivity extends AppCompatActivity {

    public static String searchText;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_activity_subs);

        // Both fragments get the same query; tabs and titles are parallel arrays, so position 0
        // pairs the status search with "Status".
        final Fragment[] tabs = {SearchingFragment.newInstance(searchText), ImageFeedFragment3.newInstance(searchText)};
        final String[] titles = {"Status", "Pictures"};
        WPViewPager viewPager = (WPViewPager) findViewById(R.id.viewpager);
        // FragmentPagerAdapter calls getItem only when its fragment manager lacks the page, so
        // after a rebuild the restored fragments are kept and these new ones go unused.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return tabs[position];
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // The tab mode is left at its default, fixed, so the two tabs share the width equally.
        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.blue_light), ContextCompat.getColor(this, R.color.white));
        tabLayout.setupWithViewPager(viewPager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The back arrow leaves the screen the same way the back key does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title shows the query as typed; when the screen is opened through openSearch, the
        // fragments receive a URL-encoded copy through their own fields.
        getSupportActionBar().setTitle(searchText);

        adView = (AdView) findViewById(R.id.adView1);
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
