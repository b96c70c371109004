/*
 * Stand-in for Google Play services' com.google.android.gms.ads.InterstitialAd: ad services are
 * not rebuilt. There is no network here, so an ad never finishes loading and none is shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
