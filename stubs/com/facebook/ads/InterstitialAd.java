/*
 * Stand-in for the Facebook Audience Network's com.facebook.ads.InterstitialAd: ad services are
 * not rebuilt. There is no network here, so an ad never finishes loading and none is shown.
 */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
    }

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }
}
