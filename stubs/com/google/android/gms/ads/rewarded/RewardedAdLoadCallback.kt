// Stand-in for the Google Mobile Ads SDK (not served in a usable version): the ad service is not rebuilt;
// only onAdLoaded is ever called.
package com.google.android.gms.ads.rewarded

import com.google.android.gms.ads.LoadAdError

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(rewardedAd: RewardedAd) {}

    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}
