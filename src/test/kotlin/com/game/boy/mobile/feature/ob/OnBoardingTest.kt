/*
 * Checks that a first run with onboarding variant 3 selected starts OnBoardingV3Activity, whose
 * Next button pages through three pages and, on the last page, starts DsObV3Activity and finishes.
 * The variant is set on the shared ExperimentConfig after openFirstScreen() and before
 * MainActivity is built, and tearDown resets it to 1 before stopping the app.
 */
package com.game.boy.mobile.feature.ob

import androidx.viewpager2.widget.ViewPager2
import app.remoteconfig.ExperimentConfig
import com.game.boy.mobile.feature.main.MainActivity
import com.game.boy.mobile.feature.ob.ob3.OnBoardingV3Activity
import com.game.boy.mobile.feature.ob.ob3.ds.DsObV3Activity
import gba.game.emulator.metaverse.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testutil.openFirstScreen
import testutil.settle
import testutil.startedActivities
import testutil.stopApp

/**
 * Onboarding variant 3: the first run opens it, Next walks its pages and the last page opens the
 * onboarding store. (OnBoard2Activity is started by nothing in the app.)
 */
@RunWith(RobolectricTestRunner::class)
class OnBoardingTest {

    @After
    fun tearDown() {
        // Resets the variant so later tests start with variant 1.
        ExperimentConfig.obVersion.second = 1
        stopApp()
    }

    @Test
    fun firstRunOpensVariant3WhoseLastPageOpensTheStore() {
        openFirstScreen()
        ExperimentConfig.obVersion.second = 3
        Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        // single() fails unless exactly one started intent targets the variant-3 screen; that
        // intent is then used to build the screen.
        val intent = startedActivities().single { it.component?.className == OnBoardingV3Activity::class.java.name }

        val onboarding = Robolectric.buildActivity(OnBoardingV3Activity::class.java, intent).setup().get()
        val pager = onboarding.findViewById<ViewPager2>(R.id.view_pager)
        val next = onboarding.findViewById<android.view.View>(R.id.btn_next)
        assertEquals(3, pager.adapter!!.itemCount)
        // Two taps move from page 0 to page 2 and must start nothing; only the third tap, on the
        // last page, starts the store.
        repeat(2) { next.performClick(); settle() }
        assertEquals(2, pager.currentItem)
        assertTrue(startedActivities().isEmpty())

        next.performClick()
        settle()
        assertEquals(listOf(DsObV3Activity::class.java.name), startedActivities().map { it.component?.className })
        assertTrue(onboarding.isFinishing)
    }
}
