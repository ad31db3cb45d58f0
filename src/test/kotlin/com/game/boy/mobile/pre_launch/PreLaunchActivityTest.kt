package com.game.boy.mobile.pre_launch

import app.base.BaseApplication
import app.billing2.PurchaseFlowState
import app.tracking.SettingsRepository
import com.game.boy.mobile.feature.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.qualifier.named
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storage.KeyValueStorage
import testutil.idleMain
import testutil.startedActivities
import testutil.stopApp

/**
 * The launcher on a later run: once billing is ready, consent and the splash ads manager's init run,
 * its interstitial is shown, and the main screen follows.
 */
@RunWith(RobolectricTestRunner::class)
class PreLaunchActivityTest {

    @After
    fun tearDown() = stopApp()

    @Test
    fun laterRunShowsTheSplashInterstitialThenTheMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        // With the first-run flag off, the launcher takes the later-run path.
        GlobalContext.get().get<KeyValueStorage>().putBoolean("pref_run_first_time", false)
        // The splash ads manager is initialised before the launcher starts, so an interstitial is
        // already loaded. The !! fails if none loaded.
        val splashAds = GlobalContext.get().get<SettingsRepository>(named("SPLASH_ADS")).apply { init() }
        idleMain()
        val loaded = splashAds.interstitialAd!!
        Robolectric.buildActivity(PreLaunchActivity::class.java).setup()
        // Only this ready billing state releases the launcher to show the ad and move on.
        BaseApplication.getInstance().reloadStateLiveData().value = PurchaseFlowState().apply { ready = true }
        idleMain()
        // A shown interstitial is used up; the ads manager then loads the next one.
        assertNotSame("the splash interstitial was shown", loaded, splashAds.interstitialAd)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }

    private fun mainScreenStarts() = startedActivities().count { it.component?.className == MainActivity::class.java.name }

    @Test
    fun aSetupTimeoutOpensTheMainScreenOnce() {
        Robolectric.buildActivity(PreLaunchActivity::class.java).setup()
        // Draining the starts here leaves mainScreenStarts counting only starts that come after
        // this point.
        startedActivities() // a main screen left open by an earlier test is gone to at once
        // A restoring state is what this test sends for the timeout path. It must still open the
        // main screen exactly once.
        BaseApplication.getInstance().reloadStateLiveData().value = PurchaseFlowState().apply { restoring = true }
        idleMain()
        assertEquals(1, mainScreenStarts())
    }

    @Test
    fun aScreenStoppedAndStartedAgainOpensTheMainScreenOnce() {
        // The screen is stopped and started again before billing turns ready. A second start of
        // the main screen would show up as a count of 2.
        Robolectric.buildActivity(PreLaunchActivity::class.java).setup().pause().stop().start().resume()
        startedActivities()
        BaseApplication.getInstance().reloadStateLiveData().value = PurchaseFlowState().apply { ready = true }
        idleMain()
        assertEquals(1, mainScreenStarts())
    }
}
