/*
 * Tests SkuAdapter with two rows built from the same weekly subscription details, the first marked
 * owned. The same view holder is bound repeatedly, then the selection and the running animator
 * count are checked.
 */
package ui.zennoto

import android.animation.AnimationHandler
import android.app.Activity
import android.widget.FrameLayout
import app.billing2.SkuDetailItem
import co.solvaza.library.objects.SkuInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testutil.stopApp
import testutil.weeklyDetails

/** The onboarding store's product rows: the selected row and its pulse. */
@RunWith(RobolectricTestRunner::class)
class SkuAdapterTest {

    @After
    fun tearDown() = stopApp()

    /**
     * owned sets localPremium on the row's item.
     */
    private fun weekly(owned: Boolean) = SkuInfo(
        SkuDetailItem(
            weeklyDetails("gba.game.emulator.metaverse.weekly1"),
            null, localPremium = owned
        ), null
    )

    /**
     * JUnit creates a new instance for each test, so each test gets a fresh adapter.
     */
    private val adapter = SkuAdapter().apply { replaceItems(listOf(weekly(owned = true), weekly(owned = false))) }

    /**
     * Inflates the holder inside a set-up activity, using row 0's view type.
     */
    private fun holder() = adapter.onCreateViewHolder(
        FrameLayout(Robolectric.buildActivity(Activity::class.java).setup().get()), adapter.getItemViewType(0)
    )

    @Test
    fun anOwnedFirstRowPassesTheSelectionToTheNextRowOnceHoweverOftenItIsBound() {
        val holder = holder()
        // Row 0 is the owned row; three binds must move the selection to row 1 and no further.
        adapter.updateSelectedPosition(0)
        repeat(3) { adapter.onBindViewHolder(holder, 0) }
        assertEquals(1, adapter.selectedPosition)
    }

    @Test
    fun aRowBoundAgainKeepsOnePulse() {
        val holder = holder()
        // Counts the animators running before the binds; three binds of row 1 must add exactly one
        // pulse.
        val before = AnimationHandler.getAnimationCount()
        repeat(3) { adapter.onBindViewHolder(holder, 1) }
        assertEquals(before + 1, AnimationHandler.getAnimationCount())
    }
}
