/*
 * Checks the 300 ms lock of setOnSafeClickListener on the main looper's clock.
 */
package app.utils

import android.app.Activity
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * A plain Application is configured, so the app's own startup does not run and no stopApp teardown
 * is needed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ViewExtensionsTest {
    @Test
    fun safeClickLocksTheViewFor300Ms() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity).also { activity.setContentView(it) }
        var clicks = 0
        view.setOnSafeClickListener { clicks++ }
        view.performClick()
        assertEquals(1, clicks)
        // The first click runs the listener and immediately makes the view not clickable.
        assertFalse(view.isClickable)
        // After 299 ms the view is still locked. One more millisecond, 300 ms in total, releases
        // it, which pins the lock to exactly 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299))
        assertFalse(view.isClickable)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(view.isClickable)
    }
}
