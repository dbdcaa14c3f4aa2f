// Stand-in for the Google Mobile Ads SDK's InterstitialAd: no ad is ever loaded, so none is shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {

    private static final String TAG = "InterstitialAd";
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.d(TAG, "loadAd " + adUnitId);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.d(TAG, "show");
    }
}
