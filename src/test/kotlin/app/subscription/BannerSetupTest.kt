/*
 * Indexes a test ROM so the home screen has games to list, enables ads in SettingsRepository and
 * waits for its init. It then opens the home, theme and help activities one after another. For
 * each one it checks that the banner layout is visible and that its ad container holds an AdView.
 * The assertion messages name the failing screen's class.
 */
package app.subscription

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.tracking.SettingsRepository
import com.game.boy.mobile.feature.main.MainActivity
import com.game.boy.mobile.feature.qna.QnAActivity
import com.game.boy.mobile.feature.theme.ThemeActivity
import com.google.android.gms.ads.AdView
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
import testutil.indexTestRom
import testutil.stopApp

/**
 * The banners of the home (with games listed), theme and help screens load for a user with no purchase, once the ads
 * manager is ready.
 */
@RunWith(RobolectricTestRunner::class)
class BannerSetupTest {

    @After
    fun tearDown() = stopApp()

    @Test
    fun homeThemeAndHelpBannersLoadForAFreeUser() {
        // Without an indexed ROM the home screen would have no games listed, which the class doc
        // makes a condition for its banner.
        indexTestRom(RuntimeEnvironment.getApplication())
        GlobalContext.get().get<SettingsRepository>().apply {
            setAdsEnabled(true)
            // init runs with an empty callback. The idle that follows lets it finish before any
            // screen is created.
            init(callback = {})
        }
        shadowOf(Looper.getMainLooper()).idle()
        for (screen in listOf(MainActivity::class.java, ThemeActivity::class.java, QnAActivity::class.java)) {
            val activity: Activity = Robolectric.buildActivity(screen).setup().get()
            // The looper is idled ten times, so work posted while earlier posts run, such as the
            // ads load and the banner setup, also gets to run.
            repeat(10) { shadowOf(Looper.getMainLooper()).idle() }
            val banner = activity.findViewById<View>(R.id.layout_banner)
            val container = banner.findViewById<ViewGroup>(R.id.ad_view)
            assertEquals(screen.simpleName, View.VISIBLE, banner.visibility)
            // The container may hold other children, so the check passes when any child is an
            // AdView.
            assertTrue(screen.simpleName, (0 until container.childCount).any { container.getChildAt(it) is AdView })
        }
    }
}
