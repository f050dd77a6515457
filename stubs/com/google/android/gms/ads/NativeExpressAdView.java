// A plain stand-in for Google's ads API: no ad network exists here. Only what the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class NativeExpressAdView extends View {

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // Only logs; the real view fetches and displays an ad.
        Log.i("Ads", "banner ad loaded");
    }
}
