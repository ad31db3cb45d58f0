/*
 * Drives the SettingsRepository from Koin and the App singleton. One test loads and shows a forced
 * interstitial. One checks each rule that stops App from queuing an interstitial on return to the
 * foreground. One checks that a native ad which fails to load hides its progress bar. The App
 * flags are static, so resetFlags clears them after every test before the app is stopped.
 */
package app.tracking

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.game.boy.App
import com.game.boy.mobile.feature.lock_premium_case_2.LockBannerActivity
import com.game.boy.mobile.shared.epoxy_games.NativeAdItemModel_
import com.game.boy.utils.custom_native_ad.TemplateView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import testutil.stopApp
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The ads manager over the Mobile Ads stand-in, and App's return-to-foreground interstitial rules.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    /**
     * These are getters rather than stored values, so each access reads the current application,
     * the current Koin context and the current main looper.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val ads get() = GlobalContext.get().get<SettingsRepository>()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @After
    fun resetFlags() {
        App.setSkipAdCheck(false)
        App.setAdsSuppressed(false)
        stopApp()
    }

    /**
     * loadedAds enables ads, runs init and idles the looper so the callback fires. It then asserts
     * that init reported ready, so later steps start from a loaded ads manager.
     */
    private fun loadedAds(): SettingsRepository = ads.apply {
        setAdsEnabled(true)
        var ready: Boolean? = null
        init(callback = { ready = it })
        looper.idle()
        assertEquals(true, ready)
    }

    @Test
    fun interstitialIsLoadedShownAndTheFlowGoesOnAfterDismissal() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var opened = false
        var closed = false
        // isForced is true. Both callbacks only set flags, so the later assertion shows that open
        // and close both happened within one idle.
        val shown = loadedAds().showInterstitialAd(activity, "test", isForced = true, listener = object : AdListener {
            override fun onOpened() { opened = true }
            override fun onClosed() { closed = true }
        })
        looper.idle()
        assertTrue(shown && opened && closed)
    }

    /** True when App queued an ad to show on return to the foreground. */
    private fun foregroundAdQueued(): Boolean {
        // Idling first empties the queue, so any work pending afterwards was posted by
        // showInterstitialIfEligible.
        looper.idle()
        app.showInterstitialIfEligible()
        return !looper.isIdle
    }

    @Test
    fun foregroundInterstitialIsSkippedForPremiumSkipOnceSuppressionAndExcludedScreens() {
        loadedAds()
        // A resumed activity gives App a current screen that the rules can inspect.
        Robolectric.buildActivity(Activity::class.java).setup()
        App.setSkipAdCheck(true)
        // The skip-ad flag is set once and is expected to block only this first check. The later
        // eligible case runs with it still set.
        assertEquals("skipped once", false, foregroundAdQueued())
        App.setAdsSuppressed(true)
        assertEquals("suppressed", false, foregroundAdQueued())
        App.setAdsSuppressed(false)
        assertEquals("eligible", true, foregroundAdQueued())
        // The queued ad is run here, so the premium case starts from an empty queue.
        looper.idle()

        GlobalContext.get().get<BillingViewModel>().setPremium(true)
        assertEquals("premium", false, foregroundAdQueued())
        GlobalContext.get().get<BillingViewModel>().setPremium(false)
        // LockBannerActivity becomes the newest screen, and it is one where no foreground ad is
        // expected.
        Robolectric.buildActivity(LockBannerActivity::class.java).setup()
        assertEquals("excluded screen", false, foregroundAdQueued())
    }

    @Test
    fun failedNativeAdHidesItsLoadingIndicator() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val progress = ProgressBar(activity)
        // Clearing nativeAdsId makes the native ad load fail.
        val model = NativeAdItemModel_().apply { adsManager = loadedAds().apply { nativeAdsId = null } }
        model.bindNativeAd(TemplateView(activity), progress, FrameLayout(activity))
        looper.idle()
        assertEquals(View.GONE, progress.visibility)
    }
}
