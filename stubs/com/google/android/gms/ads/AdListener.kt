// Stand-in for the Google Mobile Ads SDK (not served in a usable version): the ad service is not rebuilt;
// banner and native loads call these back on the main thread.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdClicked() {}

    open fun onAdClosed() {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}

    open fun onAdImpression() {}

    open fun onAdLoaded() {}

    open fun onAdOpened() {}
}
