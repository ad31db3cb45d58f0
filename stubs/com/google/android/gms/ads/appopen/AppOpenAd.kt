// Stand-in for the Google Mobile Ads SDK (not served in a usable version): the ad service is not rebuilt;
// load() delivers a plain app-open ad and show() runs its full-screen callbacks.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.playFullScreen
import com.google.android.gms.ads.postLoaded

class AppOpenAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var onPaidEventListener: OnPaidEventListener? = null

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        onPaidEventListener = listener
    }

    fun show(activity: Activity) {
        fullScreenContentCallback.playFullScreen()
    }

    abstract class AppOpenAdLoadCallback {
        open fun onAdLoaded(ad: AppOpenAd) {}

        open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: AppOpenAdLoadCallback) {
            // Never fails here; the SDK may call onAdFailedToLoad.
            postLoaded(AppOpenAd()) { loadCallback.onAdLoaded(it) }
        }
    }
}
