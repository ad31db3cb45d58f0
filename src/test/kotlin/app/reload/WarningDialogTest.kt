/*
 * Opens the warning dialog on a plain Robolectric activity, taps its negative button and counts
 * how many times the callback runs.
 */
package app.reload

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testutil.stopApp

/** The store's warning dialog runs its callback once however the user closes it. */
@RunWith(RobolectricTestRunner::class)
class WarningDialogTest {

    @After
    fun tearDown() = stopApp()

    @Test
    fun decliningTheWarningRunsTheCallbackOnce() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var calls = 0
        // The callback only increments a counter, so the later assertion tells a single run apart
        // from a repeated one.
        showWarningDialog(activity) { calls++ }
        (currentDialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The count is read only after the main looper is idled, so any run the dismissal posted
        // to the looper is counted too.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, calls)
    }
}
