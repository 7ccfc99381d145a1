/*
 * Shows its layout with a banner ad and, while started, tries once a minute to show an
 * interstitial ad. Each tick runs showInterstitial on the UI thread, which shows a loaded ad or
 * else creates and requests a new one, and a closed ad triggers the next load. onStop and
 * onDestroy cancel the timer, so onStart makes a fresh Timer every time.
 */
package com.valvavio.FeelMyLoveMarathi.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.valvavio.hindiStatus.R;

import java.util.Timer;
import java.util.TimerTask;

public class nameActivity extends AppCompatActivity {

    AdView adView;
    private Timer refreshTimer; // Timer to re-fresh ad
    private TimerTask refreshTask; // TimerTask to re-fresh ad
    private InterstitialAd interstitialAd;
    private InterstitialAd createInterstitial() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        interstitialAd
                .setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {

                    }

                    @Override
                    public void onAdClosed() {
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
            // The first tick comes at delay 0, before any ad exists, so it only starts a load for
            // the next tick to show.
            reloadInterstitial();
        }
    }

    private void reloadInterstitial() {
        interstitialAd = createInterstitial();
        requestInterstitialAd();
    }

    private void requestInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("android_studio:ad_template")
                .build();
        // Loads into whatever createInterstitial last stored in the field.
        interstitialAd.loadAd(adRequest);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name);

        adView= (AdView) findViewById(R.id.adView1);

        // Unlike requestInterstitialAd, the banner request names no test device.
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();

        }
        // The task and timer are assigned together in onStart, so a set task means there is a
        // timer to cancel.
        if (refreshTask != null) {
            refreshTimer.cancel();
            refreshTimer.purge();

        }
        super.onDestroy();

    }
    @Override
    protected void onStart() {
        super.onStart();
        // Any exception from creating or scheduling the timer is printed, and the activity runs on
        // without interstitial ticks.
        try {
            refreshTimer = new Timer();
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {

                            showInterstitial();

                        }
                    });
                }
            };
            // Try to show an interstitial right away and then every minute.
            refreshTimer.schedule(refreshTask, 0L, 60000L);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();

        // Stopping the ticks here means onStart needs a new Timer, since a cancelled one cannot
        // schedule again.
        if (refreshTask != null) {
            refreshTimer.cancel();
            refreshTimer.purge();

        }
    }
}
