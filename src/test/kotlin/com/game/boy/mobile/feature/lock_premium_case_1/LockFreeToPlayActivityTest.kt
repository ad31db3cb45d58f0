/*
 * Tests both premium lock screens, LockFreeToPlayActivity and LockBannerActivity, under
 * Robolectric. A purchase is simulated by pushing a Purchase built from JSON into the Koin
 * BillingViewModel's purchases and then idling the main looper. Opening the store is checked as a
 * ZennoToActivity intent on the application's shadow. Returning from the store is simulated by
 * stopping the controller and then restarting and resuming it.
 */
package com.game.boy.mobile.feature.lock_premium_case_1

import android.app.Activity
import android.os.Looper
import android.view.View
import app.tracking.BillingViewModel
import com.android.billingclient.api.Purchase
import com.game.boy.mobile.ds.ZennoToActivity
import com.game.boy.mobile.feature.lock_premium_case_2.LockBannerActivity
import gba.game.emulator.metaverse.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
 * Both premium lock screens: their buttons, back held, and closing once a purchase is owned or on the return
 * from the store.
 */
@RunWith(RobolectricTestRunner::class)
class LockFreeToPlayActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = stopApp()

    private fun ownPurchase() {
        // Setting the value notifies every observing lock screen at once; the second constructor
        // argument is the signature, left empty.
        GlobalContext.get().get<BillingViewModel>().purchases.value = listOf(
            Purchase(
                """{"orderId":"GPA.1","productIds":["gba.game.emulator.metaverse.weekly1"],"purchaseTime":1,""" +
                    """"purchaseState":0,"purchaseToken":"t","autoRenewing":true}""", ""
            )
        )
        // Idles so any work the screens post in reaction runs before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun freeToPlayLockReturnsBackToHomeOrOpensTheStoreAndClosesOnPurchase() {
        val lock = Robolectric.buildActivity(LockFreeToPlayActivity::class.java).setup().get()
        // The free-to-play lock holds back: the press leaves it open.
        lock.onBackPressed()
        assertFalse("back is held", lock.isFinishing)
        // The second button opens the store without closing the lock.
        lock.findViewById<View>(R.id.btn_second).performClick()
        assertEquals(ZennoToActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        lock.findViewById<View>(R.id.btn_first).performClick()
        assertTrue(lock.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(lock).resultCode)
        // The first button closes with RESULT_OK and the back-to-home flag that GameActivityTest
        // feeds to the game.
        assertTrue(shadowOf(lock).resultIntent.getBooleanExtra("RESULT_BACK_TO_HOME", false))

        val other = Robolectric.buildActivity(LockFreeToPlayActivity::class.java).setup().get()
        ownPurchase()
        // A purchase owned while the screen is open closes it without any click.
        assertTrue(other.isFinishing)
    }

    @Test
    fun returningFromTheStoreClosesEitherLockBackToTheGame() {
        // Pairs each screen with its store button: the second one on the free-to-play lock and the
        // first one on the banner lock.
        listOf(LockFreeToPlayActivity::class.java to R.id.btn_second, LockBannerActivity::class.java to R.id.btn_first)
            .forEach { (screen, button) ->
                val controller = Robolectric.buildActivity(screen).setup()
                val lock = controller.get()
                lock.findViewById<View>(button).performClick()
                assertEquals(ZennoToActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
                controller.pause().stop()
                // Going to the background alone must not close the lock.
                assertFalse(lock.isFinishing)
                controller.restart().resume()
                // Coming back after the store opened closes it; the screen's name labels the
                // failure.
                assertTrue(screen.simpleName, lock.isFinishing)
            }
    }

    @Test
    fun bannerLockOpensTheStoreAndClosesOnPurchase() {
        val lock = Robolectric.buildActivity(LockBannerActivity::class.java).setup().get()
        lock.onBackPressed()
        lock.findViewById<View>(R.id.btn_first).performClick()
        assertEquals(ZennoToActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        // Unlike the free-to-play lock, opening the store leaves the banner lock open until a
        // purchase arrives.
        assertFalse(lock.isFinishing)
        ownPurchase()
        assertTrue(lock.isFinishing)
    }
}
