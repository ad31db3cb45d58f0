/*
 * Shows a banner ad in this bound layout for non-premium users, or hides the whole layout for
 * premium users. The ad request reports back through an AdStateListener that sets the visibility
 * of root, the loading indicator and adView. A delayed main-thread task hides the banner if no
 * result has arrived after 10 seconds. The callback and that task share the local isLoading flag,
 * so whichever runs first decides the outcome.
 */
package app.subscription

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import app.utils.FromScreen
import app.tracking.AdStateListener
import app.tracking.BillingViewModel
import app.tracking.SettingsRepository
import com.game.boy.databinding.LayoutBannerAdsBinding

fun LayoutBannerAdsBinding.setupBanner(
    adsManager: SettingsRepository,
    billingClientManager: BillingViewModel,
    screenType: FromScreen,
    bundle: Bundle? = null,
    visible: Boolean = true
) {

    root.setVisibility(if (!billingClientManager.isPremium()) View.VISIBLE else View.GONE)
    // Premium users get the layout hidden and no ad request and no timeout task is started.
    if (billingClientManager.isPremium()) {
        return
    }

    // Captured by both the listener and the delayed task, so a late ad result cannot be undone by
    // the timeout.
    var isLoading = true

    adsManager.showBanner(
        context = screenType.name,
        adView,
        object : AdStateListener {
            override fun onComplete(loaded: Boolean) {
                super.onComplete(loaded)
                isLoading = false
                // The root is shown only when the callback reports success and the manager agrees
                // an ad is loaded; even then, visible set to false keeps it hidden.
                if (loaded && adsManager.isAdLoaded) {
                    root.visibility = if (visible) View.VISIBLE else View.GONE
                    loading.visibility = View.GONE
                    adView.visibility = View.VISIBLE
                } else {
                    root.visibility = View.GONE
                }
            }

            // onEnd shows the loading indicator again without changing isLoading.
            override fun onEnd() {
                super.onEnd()
                root.visibility = if (visible) View.VISIBLE else View.GONE
                loading.visibility = View.VISIBLE
            }
        },
        extras = bundle
    )
    // Hide the banner if it is still loading after 10 seconds
    Handler(Looper.getMainLooper()).postDelayed({
        // Runs on the main looper after 10000 ms, and acts only if onComplete has not cleared the
        // flag yet.
        if (isLoading) {
            root.visibility = View.GONE
            isLoading = false
        }
    }, 10000)
}
