// Stand-in for the Google Mobile Ads SDK (not served in a usable version): the ad service is not rebuilt;
// load() delivers a plain rewarded ad; the app never shows one.
package com.google.android.gms.ads.rewarded

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.postLoaded

class RewardedAd private constructor() {
    private var onPaidEventListener: OnPaidEventListener? = null

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        onPaidEventListener = listener
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: RewardedAdLoadCallback) {
            // Never fails here; the SDK may call onAdFailedToLoad.
            postLoaded(RewardedAd()) { loadCallback.onAdLoaded(it) }
        }
    }
}
