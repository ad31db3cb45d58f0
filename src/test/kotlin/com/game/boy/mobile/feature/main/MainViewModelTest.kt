package com.game.boy.mobile.feature.main

import app.tracking.SettingsRepository
import com.google.android.material.bottomnavigation.BottomNavigationView
import gba.game.emulator.metaverse.R
import org.junit.After
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testutil.idleMain
import testutil.stopApp

/**
 * The main screen's tab switches: every second one shows the interstitial the ads manager holds.
 */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {

    @After
    fun tearDown() = stopApp()

    @Test
    fun everySecondTabSwitchShowsTheInterstitial() {
        // Ads are enabled and the manager is initialised before the activity starts, so an
        // interstitial is already loaded when tabs switch.
        val ads = GlobalContext.get().get<SettingsRepository>().apply {
            setAdsEnabled(true)
            init()
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleMain()
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        // Hold the loaded ad. Its identity shows whether it was shown and replaced.
        val loaded = ads.interstitialAd!!
        nav.selectedItemId = R.id.navigation_categories
        idleMain()
        assertSame("the first switch shows none", loaded, ads.interstitialAd)
        // A shown interstitial is used up; the ads manager then loads the next one.
        nav.selectedItemId = R.id.navigation_theme
        idleMain()
        assertNotSame(loaded, ads.interstitialAd)
    }
}
