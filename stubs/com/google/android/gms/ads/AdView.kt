// Stand-in for the Google Mobile Ads SDK (not served in a usable version): the ad service is not rebuilt;
// a banner view that shows a blank placeholder of its size; loadAd reports a loaded ad and its
// impression on the main thread, as the service would after the request.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

class AdView(context: Context) : FrameLayout(context) {
    var adSize: AdSize? = null
        set(value) {
            field = value
            minimumHeight = ((value?.height ?: 0) * resources.displayMetrics.density).toInt()
        }
    var adUnitId: String = ""
    var adListener: AdListener? = null
    private var onPaidEventListener: OnPaidEventListener? = null

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        onPaidEventListener = listener
    }

    fun loadAd(adRequest: AdRequest) {
        // Always reports success here; the SDK may call onAdFailedToLoad instead.
        Handler(Looper.getMainLooper()).post {
            adListener?.onAdLoaded()
            adListener?.onAdImpression()
        }
    }
}
