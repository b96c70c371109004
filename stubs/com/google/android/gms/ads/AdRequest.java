/* Stand-in for Google Play services' com.google.android.gms.ads.AdRequest: ad services are not rebuilt. */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
