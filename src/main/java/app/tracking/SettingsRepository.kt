package app.tracking

import app.billing2.AdInterstitialImpressionEvent
import app.billing2.AdLoadState
import app.billing2.AdsType
import app.billing2.VulcanAdClick
import app.billing2.VulcanAdsFail
import app.billing2.VulcanShowAdsResult
import app.reload.logDebug
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.functions.Consumer
import kotlinx.coroutines.delay
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlin.math.pow

class SettingsRepository {

    // exponential backoff: base delay doubled on every retry
    private suspend fun retryDelay(retryCounter : AtomicInteger, onRetry : () -> Unit) {
        // getAndIncrement makes the first retry wait 2^0 = 1 base delay. With a base of 1000 ms
        // the waits are 1000, 2000, 4000 ms, and so on.
        val delayTime = (2f.pow(retryCounter.getAndIncrement()) * getBaseDelayMillis()).toLong()
        delay(delayTime)
        // The retry action runs only after the full delay has elapsed.
        onRetry.invoke()
    }

    /**
     * This consumer drops every error it receives, so a failing stream neither crashes nor logs.
     */
    private fun NoOpErrorConsumer() : Consumer<Throwable> = object : Consumer<Throwable> {
        override fun accept(t: Throwable) {}
    }

    private fun CompletionAction(repo : SettingsRepository, callback : (Boolean) -> Unit) : () -> Unit {
        return object : () -> Unit {
            override fun invoke() {
                initInterstitialAdsStatic(repo, callback)
            }
        }
    }

    private fun InterstitialCallback(repo : SettingsRepository, callback : (Boolean) -> Unit) : FullScreenContentCallback {
        return object : FullScreenContentCallback() {

            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                logDebug("On InterstitialAds closed")
                // The pending show callback is told about the close before the next interstitial
                // load starts.
                repo.getPendingShowCallback()?.onClosed()
                initInterstitialAdsStatic(repo, callback)
            }

            override fun onAdFailedToShowFullScreenContent(e: AdError) {
                super.onAdFailedToShowFullScreenContent(e)
                logDebug("Failed to show interstitial ads")
                EventTracker.logEvent(VulcanShowAdsResult(AdsType.INTER, AdLoadState.FAIL))
                // A failed show clears the held ad so the same instance is not offered again
                // before the reload replaces it.
                repo.setInterstitialAd(null)
                initInterstitialAdsStatic(repo, callback)
                EventTracker.logEvent(VulcanAdsFail(adType = AdsType.INTER, error = "onAdFailedToShowFullScreenContent ### ${e.message}", unitId = repo.getInterstitialUnitId()))
            }

            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()
                EventTracker.logEvent(VulcanShowAdsResult(AdsType.INTER, AdLoadState.SUCCESS))
                logDebug("On InterstitialAds showed")
                repo.getPendingShowCallback()?.onOpened()
                // An interstitial shows only once, so it is cleared here. The next load starts on
                // dismiss, not at this point.
                repo.setInterstitialAd(null)
            }

            override fun onAdClicked() {
                EventTracker.logEvent(VulcanAdClick("interstitial"))
                repo.getAdEventLogger()
                super.onAdClicked()
            }
        }
    }

    private fun LoadAdViewAction(ref : Ref.ObjectRef<AdView>, request : AdRequest) : () -> Unit {
        return object : () -> Unit {
            override fun invoke() {
                // If the referenced AdView is null by the time this runs, nothing is loaded.
                ref.element?.loadAd(request)
            }
        }
    }

    private fun ReloadAction(repo : SettingsRepository, callback : (Boolean) -> Unit) : () -> Unit {
        return object : () -> Unit {
            override fun invoke() {
                initRewardAdsStatic(repo, callback)
            }
        }
    }

    private class LocaleMatchConsumer(private val locales : List<String>, private val repo : SettingsRepository, private val callback : (Boolean) -> Unit) : Consumer<String> {

        override fun accept(locale: String) {
            // A locale matches if its all-lowercase or all-uppercase form is in the list.
            // Locale.ROOT keeps case mapping independent of the device language.
            if (!locales.contains(locale.lowercase(Locale.ROOT)) && !locales.contains(locale.uppercase(Locale.ROOT))) return

            // The testing flag is set before initialization so the init path sees it.
            repo.setTesting(true)
            initPrivateStatic(repo, callback)
        }
    }

    private class TrackingAdListener (private val trackClose: Boolean, private val repo : SettingsRepository, private val listener: AdListener?, private val adName : String, private val params : Map<String, String>) : AdListener{

        override fun onOpened() {
            // The impression is logged before the wrapped listener runs, even when that listener
            // is null.
            EventTracker.logEvent(AdInterstitialImpressionEvent(adName, params))
            listener?.onOpened()
        }

        override fun onClosed() {
            // The close time is stored only when trackClose is set.
            if (trackClose) {
                repo.setInterstitialAdTime(System.currentTimeMillis())
            }

            listener?.onClosed()
        }
    }

    /**
     * Subclassing keeps the List<String> type argument at runtime, which Gson needs in order to
     * deserialize the generic list.
     */
    private class StringListTypeToken : TypeToken<List<String>>() {}

    private fun FinishAction(repo : SettingsRepository, callback : (Boolean) -> Unit) : () -> Unit {
        return object : () -> Unit {
            override fun invoke() {
                initOpenAppAdsStatic(repo, callback)
            }
        }
    }
}
