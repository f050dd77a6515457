// A plain stand-in for Google's ads API: no ad network exists here. Only what the app calls.
package com.google.android.gms.ads;

public class AdListener {

    /** Called once an ad has loaded. */
    public void onAdLoaded() {
    }
}
