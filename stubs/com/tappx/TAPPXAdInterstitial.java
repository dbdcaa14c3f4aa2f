// Stand-in for the Tappx ads SDK: it logs that an interstitial was asked for and shows no ad.
package com.tappx;

import android.app.Activity;
import android.util.Log;

public final class TAPPXAdInterstitial {

    public static void ConfigureAndShow(Activity activity, String key) {
        Log.i("TAPPXAdInterstitial", "ConfigureAndShow " + activity.getClass().getSimpleName());
    }
}
