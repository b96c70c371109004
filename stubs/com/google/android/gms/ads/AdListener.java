/* Stand-in for Google Play services' com.google.android.gms.ads.AdListener: ad services are not rebuilt. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
