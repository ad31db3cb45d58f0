/*
 * Builds a minimal splash subclass and checks that a splash left before its remote-config timeout
 * fires starts no next screen afterwards.
 */
package co.solvaza.library.views.base

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.viewbinding.ViewBinding
import app.tracking.PreferenceStore
import gba.game.emulator.metaverse.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testutil.idleMain
import testutil.startedActivities
import testutil.stopApp

/** A splash screen that waits for the remote config, then opens its next screen (a plain activity here). */
class WaitingSplashActivity : BaseSplashActivity<ViewBinding>() {
    override val nextIntent: Intent get() = Intent(this, Activity::class.java)

    override fun getLayoutId(): Int = R.layout.fragment_recyclerview

    override fun onCreate(savedInstanceState: Bundle?) {
        // settingsLazy is assigned before super.onCreate, so it is already set when the base
        // class's onCreate runs.
        settingsLazy = lazy { PreferenceStore(this) }
        super.onCreate(savedInstanceState)
    }
}

@RunWith(RobolectricTestRunner::class)
class BaseSplashActivityTest {

    @After
    fun tearDown() = stopApp()

    @Test
    fun aSplashLeftBeforeItsTimeoutOpensNoNextScreen() {
        val splash = Robolectric.buildActivity(WaitingSplashActivity::class.java).setup()
        splash.get().onBackPressed()
        splash.pause().stop().destroy()
        // the timeout is a real five-second timer
        Thread.sleep(5500)
        idleMain()
        // Only starts of the plain Activity count, so other activities started during setup do not
        // fail the test.
        assertEquals(0, startedActivities().count { it.component?.className == Activity::class.java.name })
    }
}
