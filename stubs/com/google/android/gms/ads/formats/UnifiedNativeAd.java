/* Stand-in for the ad service's native ad. The ad service is not rebuilt: it serves no ads, so none is made here. */
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
}
