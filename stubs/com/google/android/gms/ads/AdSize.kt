// Stand-in for the Google Mobile Ads SDK (not served in a usable version): the ad service is not rebuilt;
// a banner size in dp; an adaptive banner is as wide as asked and 50 dp high.
package com.google.android.gms.ads

import android.content.Context

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize = AdSize(width, 50)
    }
}
