/* Stand-in for the Facebook Audience Network's com.facebook.ads.AdError: ad services are not rebuilt. */
package com.facebook.ads;

public class AdError {
}
