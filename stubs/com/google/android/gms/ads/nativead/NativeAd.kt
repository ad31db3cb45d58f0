// Stand-in for the Google Mobile Ads SDK (not served in a usable version): the ad service is not rebuilt;
// a plain native ad with no assets, which a native view shows as a blank placeholder.
package com.google.android.gms.ads.nativead

import com.google.android.gms.ads.OnPaidEventListener

class NativeAd internal constructor() {
    private var onPaidEventListener: OnPaidEventListener? = null

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        onPaidEventListener = listener
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}
