/*
 * Shows the status items in the static items list one per page in a swipeable pager, with a banner
 * ad and an interstitial offered on some page creations. The adapter gives the page at position p
 * a fragment holding section number p + 1, and each fragment's buttons subtract 1 to read the list
 * back, so the list must keep its order while pages are live. ApplicationContext flags link the
 * parts: showPageIndex is set in onCreate and cleared after a page binds or on pause, and while it
 * is set a new page shows the item at pageIndex instead of its own. Hashtags in the text become
 * links that set static search queries and open the search screen.
 */
package com.valvavio.FeelMyLoveMarathi.Activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.valvavio.FeelMyLoveMarathi.ApplicationContext;
import com.valvavio.FeelMyLoveMarathi.Fragments.ImageFeedFragment3;
import com.valvavio.FeelMyLoveMarathi.Fragments.SearchingFragment;
import com.valvavio.FeelMyLoveMarathi.Model.StatusItem;
import com.valvavio.FeelMyLoveMarathi.SearchSubsActivity;
import com.valvavio.hindiStatus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Main2Activity extends AppCompatActivity{

    private ViewPager viewPager;

    /**
     * Every page and button reads this shared static list at the moment it runs, casting each
     * entry to StatusItem; it must be filled before the adapter is created, and nothing here tells
     * the pager when it changes.
     */
    public static List<Object> items = new ArrayList<>();

    /**
     * Swaps in the caller's list reference itself, so later changes the caller makes to that list
     * show through here.
     */
    public static void setItems(List<Object> itemsList){
        items = itemsList;
    }

    private SectionsPagerAdapter pagerAdapter;

    Toolbar toolbar;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        // Set before the adapter exists, so the first fragment the pager builds sees the flag and
        // binds the item at pageIndex.
        ApplicationContext.showPageIndex = true;

        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        // Opens the pager on the page matching the shared pageIndex, the same index a flagged
        // fragment uses for its item.
        viewPager.setCurrentItem(ApplicationContext.pageIndex);
        adView = (AdView) findViewById(R.id.adView1);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // The interstitial is only created here; its first load is requested by showInterstitial,
        // and later loads follow each close.
        interstitialAd = new InterstitialAd( this );
        interstitialAd.setAdUnitId( "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX" );

        ApplicationContext.isOnline = true;

        // Reloading after a close keeps an ad ready for the next time showInterstitial is called;
        // the guard prevents a second request while one is loading or an ad is still loaded.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if ( !interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd( adRequest );
                }
            }
        });


    }

    private AdView adView;

    private InterstitialAd interstitialAd;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the banner along with the activity so its loading work ends with the screen.
        if (adView != null) {
            adView.destroy();
        }
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs onBackPressed here and is consumed, so super does not track it and run it a
        // second time on key up.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId() ) {
            // The toolbar's up arrow is handled like the back key.
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause so pages created after returning show their own position rather than
        // pageIndex.
        ApplicationContext.showPageIndex = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Builds one fragment per item in the shared list and offers an interstitial as fragments are
     * created.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            ApplicationContext.lastIndex++;

            // lastIndex is a shared static that counts every fragment creation, also across
            // activities; at counts 1 and 2 nothing happens, at 3 and 6 an ad is offered.
            // FragmentPagerAdapter calls getItem only for a page with no fragment yet, so swiping
            // back to a kept page adds nothing.
            if ( ApplicationContext.lastIndex % 3 == 0 ){
                showInterstitial();
            }
            // Position 0 becomes section 1, which the fragment's handlers turn back into index 0.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // One page per item; an empty or null list gives zero pages.
            if ( items != null && items.size() > 0 ){
                return items.size();
            }else{
                return 0;
            }
        }


        /**
         * Shows the ad only if it has already loaded; otherwise it just requests one, so that call
         * shows nothing and a later call can.
         */
        private void showInterstitial(){
            if ( interstitialAd != null && interstitialAd.isLoaded() ){
                interstitialAd.show();
            }else{
                if ( !interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd( adRequest );
                }
             }

        }
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "SECTION 1";
                case 1:
                    return "SECTION 2";
                case 2:
                    return "SECTION 3";
            }
            return "Jordan";
        }
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a page.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number travels in the arguments bundle, which the framework keeps when
            // it recreates the fragment, unlike a plain field.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments( args );
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // attachToRoot is false because the pager adds the returned view to its container
            // itself.
            View rootView = inflater.inflate( R.layout.fragment_main2, container, false);

            View v = rootView.findViewById(R.id.card_view);
            TextView txtView = (TextView)v.findViewById(R.id.icon);
            TextView textDate = (TextView)v.findViewById(R.id.textdate);
            TextView titleText = (TextView)v.findViewById(R.id.titleText);
            final ImageView copy  = (ImageView) v.findViewById(R.id.copy);
            final ImageView tel  = (ImageView) v.findViewById(R.id.tel);
            final ImageView mail  = (ImageView) v.findViewById(R.id.mail);
            final ImageView like  = (ImageView) v.findViewById(R.id.like);
            final ImageView comment  = (ImageView) v.findViewById(R.id.comment);
            final ImageView share  = (ImageView) v.findViewById(R.id.share);

            mail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The item is looked up when the button is tapped, not when the view is built;
                    // its text is sent to one fixed app package with every '#' removed, and if
                    // that app is missing the ActivityNotFoundException is swallowed, so the tap
                    // does nothing.
                    StatusItem item = (StatusItem) items.get(getArguments().getInt(
                            ARG_SECTION_NUMBER) - 1);
                    Intent sendIntent = new Intent( Intent.ACTION_SEND);
                    sendIntent.setType( "text/plain" );
                    sendIntent.setPackage("com.bsb.hike");
                    sendIntent.putExtra( Intent.EXTRA_TEXT, item.getText().replace("#", "") );
                    try {
                        startActivity(sendIntent);
                    } catch (ActivityNotFoundException ex) {

                    }
                }
            });

            tel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Same send pattern as the mail button, aimed at a different fixed package.
                    StatusItem item = (StatusItem) items.get(getArguments().getInt(
                            ARG_SECTION_NUMBER) - 1);
                    Intent sendIntent = new Intent( Intent.ACTION_SEND);
                    sendIntent.setType( "text/plain" );
                    sendIntent.setPackage("com.facebook.orca");
                    sendIntent.putExtra( Intent.EXTRA_TEXT, item.getText().replace("#", "") );
                    try {
                        startActivity(sendIntent);
                    } catch (ActivityNotFoundException ex) {

                    }
                }
            });

            copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Copies the full item text, '#' included; any failure prints a stack trace
                    // and skips the confirmation toast.
                    StatusItem item = (StatusItem) items.get(getArguments().getInt(
                            ARG_SECTION_NUMBER) - 1);
                    try {
                        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                        // Below Honeycomb only the older text clipboard exists; newer versions
                        // store the text as a plain ClipData.
                        if (currentapiVersion < android.os.Build.VERSION_CODES.HONEYCOMB) {
                            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService( Context.CLIPBOARD_SERVICE );
                            clipboard.setText( item.getText() );
                        } else {
                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService( Context.CLIPBOARD_SERVICE );
                            android.content.ClipData clip = android.content.ClipData.newPlainText( "label", item.getText() );
                            clipboard.setPrimaryClip( clip );
                        }
                        Toast.makeText( getActivity(), "Text copied", Toast.LENGTH_SHORT).show();
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });


            // Same send pattern again for a third fixed package, with '#' stripped from the text.
            like.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent( Intent.ACTION_SEND);
                    sendIntent.setType( "text/plain" );
                    sendIntent.setPackage("com.whatsapp");

                    StatusItem item = (StatusItem) items.get(getArguments().getInt(
                            ARG_SECTION_NUMBER) - 1);
                    sendIntent.putExtra( Intent.EXTRA_TEXT, item.getText().replace("#", "") );
                    try {
                        startActivity(sendIntent);
                    } catch (ActivityNotFoundException ex) {

                    }
                }
            });

            comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Unlike the other send buttons, this one sends a fixed store link, not the
                    // item's text.
                    Intent sendIntent = new Intent( Intent.ACTION_SEND);
                    sendIntent.setType( "text/plain" );

                    sendIntent.setPackage("com.facebook.katana");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.valvavio.hindiStatus");
                    StatusItem item = (StatusItem) items.get(getArguments().getInt(
                            ARG_SECTION_NUMBER) - 1);

                    try {
                        startActivity(sendIntent);
                    } catch (ActivityNotFoundException ex) {

                    }
                }
            });
            // Offers every app that takes plain text through a chooser titled with the app name,
            // sending the text unchanged with its '#' characters.
            share.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        final Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        intent.setType("text/plain");
                        StatusItem item = (StatusItem) items.get(getArguments().getInt(
                                ARG_SECTION_NUMBER) - 1);
                        intent.putExtra(Intent.EXTRA_TEXT, item.getText());
                        startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });

            // Stays null if the lookup throws; the page is then left without its status.
            StatusItem item = null;
            try {
                if ( ApplicationContext.showPageIndex ){
                    // While showPageIndex is set the page shows pageIndex, which is skipped when out of range,
                    // leaving item null.
                    if ( items.size() > ApplicationContext.pageIndex )
                        item = (StatusItem) items.get( ApplicationContext.pageIndex);
                }else {
                    item = (StatusItem) items.get(getArguments().getInt(
                            ARG_SECTION_NUMBER) - 1);
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
            // With no item the page keeps the bare inflated layout with empty fields and no bound
            // text.
            if (item == null) return rootView;

            // displayText drops both short links for display, while textWithAppLink turns the old
            // link into the current one; the latter is written back to the item below, so later
            // copy and share taps send the updated link.
            String textWithAppLink = item.getText().replace(getString( R.string.prevShortLink ), getString( R.string.appShortLink ) );
            String displayText = item.getText().replace(getString(R.string.prevShortLink), "" )
                    .replace( getString(R.string.appShortLink), "");

            try {
                Spannable str = new SpannableString( displayText );
                // Matches '#', optional whitespace, then word characters; in "#love you" the match
                // is "#love", covering 0 to 5.
                Pattern p = Pattern.compile( "#\\s*(\\w+)" );
                // Matches run on displayText, the text the spans go on.
                Matcher m = p.matcher( displayText );

                while( m.find( ) ){
                    // One span is made per match; on click it reads its own bounds back from the
                    // displayed text rather than keeping the match.
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            try {

                                TextView tv = (TextView) view;
                                Spanned s = (Spanned) tv.getText();

                                // Starting one past the span start drops the '#': a span over
                                // "#love" at 0 to 5 yields "love", and one over "# love" yields "
                                // love".
                                String tag = String.valueOf(s.subSequence(
                                        s.getSpanStart( this ) + 1,
                                        s.getSpanEnd(this)
                                ));
                                Intent i = new Intent( getActivity(),
                                        SearchSubsActivity.class );
                                // The tag is put into all three static queries before the search
                                // screen starts, so whichever of them it shows can read it.
                                SearchSubsActivity.searchText = tag;
                                SearchingFragment.searchQuery = tag;
                                ImageFeedFragment3.searchQuery = tag;
                                startActivity(i);
                            }catch (Exception ex){

                            }
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {// override updateDrawState
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                            ds.setColor(Color.BLACK);
                            ds.setFakeBoldText(true);
                        }
                    };

                    if( m.end() <= str.length() ){
                        // SPAN_INCLUSIVE_INCLUSIVE makes text inserted at either edge of a span
                        // become part of it.
                        str.setSpan(clickableSpan, m.start(), m.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }

                txtView.setText ( str, TextView.BufferType.SPANNABLE );
                // Without LinkMovementMethod the TextView would not pass taps to the clickable
                // spans.
                txtView.setMovementMethod(LinkMovementMethod.getInstance());

                item.setText( textWithAppLink );

                titleText.setText( item.getTitle().toString() );
                // Cleared only after binding succeeds; an exception above leaves showPageIndex set for
                // the next fragment.
                ApplicationContext.showPageIndex = false;
                // The timestamp must be a string of epoch milliseconds; an item from one minute
                // ago reads "1 minute ago", and a value that does not parse throws, leaving the
                // date field empty.
                textDate.setText( DateUtils.getRelativeTimeSpanString(
                        Long.parseLong( item.getTimestamp() ),
                        System.currentTimeMillis(),
                        DateUtils.SECOND_IN_MILLIS
                ) );
                return rootView;
            }catch (Exception ex){
                ex.printStackTrace();
            }

            return rootView;
        }
    }

}
