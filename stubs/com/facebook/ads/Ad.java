/* Stand-in for the Facebook Audience Network's com.facebook.ads.Ad: ad services are not rebuilt. */
package com.facebook.ads;

public interface Ad {
}
