/*
 * Drives the theme list from two places, the main screen's theme tab and the standalone
 * ThemeActivity, by tapping tiles and reading the activity each tap asks to start. RETRO's tile,
 * and NEON's until premium is set, lead to ZennoToActivity. Other tiles lead to
 * PreviewThemeActivity, with the theme's name in its "PREVIEW_THEME" extra. The preview draws its
 * pads in the theme's padColor. Its apply button stores the name under "PREF_CURRENT_THEME",
 * finishes, and the list's tile turns checked. A game launched afterwards draws its pads in that
 * colour.
 */
package com.game.boy.mobile.feature.theme

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.ImageView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import app.themes.AppTheme
import app.tracking.BillingViewModel
import com.game.boy.mobile.ds.ZennoToActivity
import com.game.boy.mobile.feature.main.MainActivity
import com.game.boy.mobile.feature.theme.preview.PreviewThemeActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import gba.game.emulator.metaverse.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storage.KeyValueStorage
import testutil.idleMain
import testutil.indexTestRom
import testutil.playGame
import testutil.stopApp

/**
 * Themes: the theme tab and the theme screen lock premium themes behind the store, open the
 * preview for the others, and the preview's apply stores the theme its pads are drawn in, which the game's pads take.
 */
@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    /**
     * Used to read the queue of started activities and to build intents.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Koin and WorkManager are process-wide, so each test's App must be torn down before the next
     * one starts.
     */
    @After
    fun tearDown() = stopApp()

    /** Taps the theme's tile and returns the screen it opens. */
    private fun RecyclerView.tap(theme: AppTheme): Intent? {
        // Each read pops one queued start, so this empties the queue; the start read after the
        // click is then the one this tap caused.
        while (shadowOf(app).nextStartedActivity != null) Unit
        // Relies on each tile's adapter position equalling its theme's ordinal; the test fails
        // here if that holder is not laid out.
        findViewHolderForAdapterPosition(theme.ordinal)!!.itemView.performClick()
        idleMain()
        // Null if the tap started nothing.
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun themeTabLocksPremiumThemesAndPreviewsFreeOnes() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleMain()
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_theme
        idleMain()
        // The nav host's primary navigation fragment is the destination now shown; the cast fails
        // the test if the tab is not a ThemeFragment.
        val tab = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment as ThemeFragment
        val list = tab.requireView().findViewById<RecyclerView>(R.id.rv_theme)
        assertEquals(ZennoToActivity::class.java.name, list.tap(AppTheme.RETRO)?.component?.className)
        val preview = list.tap(AppTheme.DEFAULT)!!
        assertEquals(PreviewThemeActivity::class.java.name, preview.component?.className)
        // The preview learns its theme from the enum name in this extra.
        assertEquals(AppTheme.DEFAULT.name, preview.getStringExtra("PREVIEW_THEME"))
    }

    @Test
    fun premiumUnlocksAThemeWhosePreviewAppliesIt() {
        val screen = Robolectric.buildActivity(ThemeActivity::class.java).setup().get()
        idleMain()
        val list = screen.findViewById<RecyclerView>(R.id.rv_theme)
        assertEquals(ZennoToActivity::class.java.name, list.tap(AppTheme.NEON)?.component?.className)

        // Premium is set straight on the Koin-held view model's LiveData, with no purchase; idling
        // lets the list's observers rebind it.
        GlobalContext.get().get<BillingViewModel>().premiumLiveData().value = true
        idleMain()
        val intent = list.tap(AppTheme.NEON)!!
        assertEquals(PreviewThemeActivity::class.java.name, intent.component?.className)

        // Built from the tap's own intent, so its extra carries through.
        val preview = Robolectric.buildActivity(PreviewThemeActivity::class.java, intent).setup().get()
        idleMain()
        val pad = preview.findViewById<ViewGroup>(R.id.leftgamepad).getChildAt(0) as ViewGroup
        // The pad's buttons must be drawn before the first one's colour can be read.
        assertTrue(pad.childCount > 0)
        // The button's background is a GradientDrawable; its colour list's default must be NEON's
        // pad colour.
        assertEquals(AppTheme.NEON.padColor, (pad.getChildAt(0).background as GradientDrawable).color?.defaultColor)
        preview.findViewById<android.view.View>(R.id.btn_apply).performClick()
        // Checked before any idling, so apply writes the storage within the click itself.
        assertEquals(AppTheme.NEON.name, GlobalContext.get().get<KeyValueStorage>().getString("PREF_CURRENT_THEME", ""))
        assertTrue(preview.isFinishing)
        idleMain()
        // The tile's radio image shows which theme is current; after idling it must come from
        // ic_radio_checked.
        val mark = list.findViewHolderForAdapterPosition(AppTheme.NEON.ordinal)!!.itemView.findViewById<ImageView>(R.id.tb_theme)
        assertEquals(R.drawable.ic_radio_checked, shadowOf(mark.drawable).createdFromResId)
    }

    @Test
    fun appliedThemeColoursTheGamesPads() {
        // Opens the preview directly with NEON's extra, bypassing the list and premium.
        val intent = Intent(app, PreviewThemeActivity::class.java).putExtra("PREVIEW_THEME", AppTheme.NEON.name)
        Robolectric.buildActivity(PreviewThemeActivity::class.java, intent).setup().get()
            .findViewById<android.view.View>(R.id.btn_apply).performClick()
        // indexTestRom writes and indexes one valid .gb ROM; playGame launches it and waits for
        // its game view.
        val game = playGame(indexTestRom(app))
        val pad = game.findViewById<ViewGroup>(R.id.rightgamepad).getChildAt(0) as ViewGroup
        assertEquals(AppTheme.NEON.padColor, (pad.getChildAt(0).background as GradientDrawable).color?.defaultColor)
    }
}
