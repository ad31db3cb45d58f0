package app.ads

import android.graphics.Color
import android.graphics.Paint
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.stopApp

/** The PRO badge keeps its text's width in the line, so the text after it is not drawn over. */
@RunWith(RobolectricTestRunner::class)
class ProBadgeSpanTest {

    @After
    fun tearDown() = stopApp()

    @Test
    fun badgeTakesTheWidthOfItsText() {
        val paint = Paint().apply { textSize = 40f }
        // The range 0 to 3 covers all of "PRO"; null metrics means getSize only returns the width.
        val width = ProBadgeSpan(Color.BLACK).getSize(paint, "PRO", 0, 3, null)
        // The badge may add padding around the text, so only a lower bound is checked.
        assertTrue(width > 0 && width >= paint.measureText("PRO").toInt())
    }
}
