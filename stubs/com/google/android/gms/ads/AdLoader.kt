// Stand-in for the Google Mobile Ads SDK (not served in a usable version): the ad service is not rebuilt;
// a native request loads one plain NativeAd and reports it, then its impression, on the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

class AdLoader private constructor(
    private val adListener: AdListener?,
    private val onNativeAdLoadedListener: NativeAd.OnNativeAdLoadedListener?
) {
    fun loadAd(adRequest: AdRequest) {
        // Always succeeds here; the SDK may call onAdFailedToLoad instead.
        Handler(Looper.getMainLooper()).post {
            onNativeAdLoadedListener?.onNativeAdLoaded(NativeAd())
            adListener?.onAdLoaded()
            adListener?.onAdImpression()
        }
    }

    class Builder(context: Context, adUnitId: String) {
        private var adListener: AdListener? = null
        private var onNativeAdLoadedListener: NativeAd.OnNativeAdLoadedListener? = null

        fun withAdListener(listener: AdListener): Builder {
            adListener = listener
            return this
        }

        fun withNativeAdOptions(options: NativeAdOptions): Builder = this

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener): Builder {
            onNativeAdLoadedListener = listener
            return this
        }

        fun build(): AdLoader = AdLoader(adListener, onNativeAdLoadedListener)
    }
}
