// Stand-in for the Google Mobile Ads SDK (not served in a usable version): the ad service is not rebuilt;
// show() of a full-screen ad calls back showed, impression, then dismissed.
package com.google.android.gms.ads

abstract class FullScreenContentCallback {
    open fun onAdClicked() {}

    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}

    open fun onAdImpression() {}

    open fun onAdShowedFullScreenContent() {}
}

/**
 * Plays a full-screen ad as the service would once it is on screen: showed, impression, then
 * dismissed, posted to the main thread after the caller's show() returns.
 */
internal fun FullScreenContentCallback?.playFullScreen() {
    val callback = this
    android.os.Handler(android.os.Looper.getMainLooper()).post {
        callback?.onAdShowedFullScreenContent()
        callback?.onAdImpression()
        // Dismissed at once here; the SDK waits for the user to close the ad.
        callback?.onAdDismissedFullScreenContent()
    }
}

/**
 * Delivers a plain ad to a load callback on the main thread, as a finished request would.
 */
internal fun <T> postLoaded(ad: T, onLoaded: (T) -> Unit) {
    android.os.Handler(android.os.Looper.getMainLooper()).post { onLoaded(ad) }
}
