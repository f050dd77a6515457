// A plain stand-in for Google's ads API: no ad network exists here. Only what the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Reports the ad as loaded on the main thread's next turn, when the listener is set. */
    public void loadAd(AdRequest request) {
        // Always reports success and ignores the request; Google's InterstitialAd fetches over the
        // network and can fail to load.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i("Ads", "interstitial ad loaded: " + adUnitId);
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /** Shows the loaded ad: here, a log line. */
    public void show() {
        Log.i("Ads", "interstitial ad shown: " + adUnitId);
    }
}
