// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ads are fetched.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /** Set by initialize; tests read and reset it. */
    public static boolean initialized;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        initialized = true;
        // Calls the listener before returning, on the caller's thread, unlike the SDK, which
        // reports completion later, once initialization finishes.
        listener.onInitializationComplete(new InitializationStatus() { });
    }
}
