/*
 * Exercises the help flow: openHelp() builds MainActivity, switches tab if asked, taps the help
 * menu item and builds the QnAActivity from the intent it starts, returning it with its
 * NavController. Tests then check the download guide's pager, its video and sites tabs, the sites
 * list and its More tile, the full link list with back navigation, the theme guide and the support
 * chat. Lists are filled off the main thread, so RecyclerView.tap() polls for items before
 * scrolling and tapping, and started activities are read one at a time through next().
 */
package com.game.boy.mobile.feature.qna

import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.airbnb.epoxy.EpoxyControllerAdapter
import com.freshchat.consumer.sdk.Freshchat
import com.game.boy.mobile.feature.main.MainActivity
import com.game.boy.mobile.feature.qna.guide_download.DownloadGuideFragment
import com.game.boy.mobile.feature.qna.guide_download.ListLinkDownLoadFragment
import com.game.boy.mobile.feature.qna.guide_download.tab.DownloadFragment
import com.game.boy.mobile.feature.qna.guide_download.tab.GuideFragment
import com.game.boy.mobile.feature.qna.guide_download.tab.PlayVideoActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import gba.game.emulator.metaverse.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.idleMain
import testutil.stopApp
import testutil.texts

/**
 * Help: the help menu opens QnAActivity on the download guide (or, from the theme tab, the
 * theme guide); the guide's videos, the download-sites list and the support chat.
 */
@RunWith(RobolectricTestRunner::class)
class QnAActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = stopApp()

    /**
     * Pops the next started activity's intent from the application shadow; null once the queue is
     * empty.
     */
    private fun next(): Intent? = shadowOf(app).nextStartedActivity

    /** Opens the help menu on MainActivity (on [tab] first, if given) and the QnAActivity it starts. */
    private fun openHelp(tab: Int? = null): Pair<QnAActivity, NavController> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleMain()
        // The selected tab decides which guide the help screen opens on.
        tab?.let { main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = it }
        idleMain()
        // Drains intents started so far, so the one read after the menu click is the help
        // screen's.
        while (next() != null) Unit
        shadowOf(main).clickMenuItem(R.id.menu_options_help)
        val intent = next()!!
        assertEquals(QnAActivity::class.java.name, intent.component?.className)
        val qna = Robolectric.buildActivity(QnAActivity::class.java, intent).setup().get()
        idleMain()
        return qna to Navigation.findNavController(qna, R.id.fragmentContainer)
    }

    /**
     * The fragment the help screen's navigation host shows; !! fails the test when none is
     * primary.
     */
    private fun QnAActivity.shown() =
        (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!

    /** Waits for the list's models (built off the main thread), then taps the item at [position]. */
    private fun RecyclerView.tap(position: Int, tap: Boolean = true) {
        // Polls up to 50 times, 20 ms apart (about one second), until the adapter has an item at
        // position, running main-thread work each round.
        repeat(50) { if ((adapter?.itemCount ?: 0) <= position) { Thread.sleep(20); idleMain() } }
        scrollToPosition(position)
        idleMain()
        // With tap false the item is only scrolled to and bound, so its texts can be read without
        // clicking.
        if (tap) findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idleMain()
    }

    @Test
    fun downloadGuideShowsVideosSwitchesToSitesAndOpensThem() {
        val (qna, nav) = openHelp()
        val pages = qna.shown() as DownloadGuideFragment
        val pager = pages.requireView().findViewById<ViewPager2>(R.id.view_pager)
        assertEquals(0, pager.currentItem)

        val guide = pages.childFragmentManager.fragments.filterIsInstance<GuideFragment>().single().requireView()
        // Selects the guide's second tab first; the video card must then start PlayVideoActivity
        // with the raw download tutorial passed as ID_VIDEO.
        guide.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        guide.findViewById<View>(R.id.cv_download).performClick()
        val video = next()!!
        assertEquals(PlayVideoActivity::class.java.name, video.component?.className)
        assertEquals(R.raw.tutorial_download, video.getIntExtra("ID_VIDEO", 0))

        guide.findViewById<View>(R.id.btn_start_download).performClick()
        idleMain()
        // The start-download button moves the pager from page 0 to page 1.
        assertEquals(1, pager.currentItem)

        val sites = pages.childFragmentManager.fragments.filterIsInstance<DownloadFragment>().single()
            .requireView().findViewById<RecyclerView>(R.id.rv_link_down_load)
        sites.tap(1, tap = false)
        assertEquals(listOf("emulatorgames.net", "Visit site"), texts(sites.findViewHolderForAdapterPosition(1)!!.itemView))
        sites.tap(1)
        // Each started intent is unwrapped from a chooser when it holds one, then reduced to its
        // data URI; the two are compared as a set, so their order does not matter.
        val opened = generateSequence { next() }.map { (it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: it).data }
        assertEquals(
            setOf("http://emulatorgames.net", "market://details?id=${app.packageName}"),
            opened.map { it.toString() }.toSet()
        )

        // Position 6 is the More tile, placed after the site tiles.
        sites.tap(6, tap = false)
        assertEquals(listOf("More sites"), texts(sites.findViewHolderForAdapterPosition(6)!!.itemView))
        // A site's tile that the list reuses for the More tile reads "More sites" too.
        val adapter = sites.adapter as EpoxyControllerAdapter
        // Binds a site-tile holder to position 1, recycles it and rebinds it to the More position,
        // checking the title is replaced rather than kept from the site.
        val reused = adapter.onCreateViewHolder(sites, adapter.getItemViewType(1))
        adapter.onBindViewHolder(reused, 1)
        adapter.onViewRecycled(reused)
        adapter.onBindViewHolder(reused, 6)
        assertEquals("More sites", reused.itemView.findViewById<TextView>(R.id.tvTitle).text.toString())
        sites.tap(6)
        // Tapping More navigates to the full link list, which must hold six entries; back then
        // returns to the download guide.
        assertEquals(R.id.fragmentListLink, nav.currentDestination?.id)
        val list = (qna.shown() as ListLinkDownLoadFragment).requireView().findViewById<RecyclerView>(R.id.rv_link_down_load)
        list.tap(5, tap = false)
        assertEquals(6, list.adapter!!.itemCount)
        qna.onBackPressed()
        assertEquals(R.id.fragmentDownloadGuide, nav.currentDestination?.id)
    }

    @Test
    fun helpOpenedWhileAHelpScreenIsOpenShowsItsGuideToo() {
        // The first help screen is left open; a second help tap must still bring its new screen to
        // the download guide.
        openHelp()
        val (_, nav) = openHelp()
        assertEquals(R.id.fragmentDownloadGuide, nav.currentDestination?.id)
    }

    @Test
    fun themeTabHelpShowsTheThemeGuideAndTheSupportChatSendsOneRequest() {
        val (qna, nav) = openHelp(R.id.navigation_theme)
        assertEquals(R.id.fragmentThemeCustom, nav.currentDestination?.id)
        val text = qna.shown().requireView().findViewById<TextView>(R.id.tv_description).text
        assertTrue(text.isNotBlank())

        // Navigates straight to the user guide, where the report button sets the chat user's first
        // name to the device model.
        nav.navigate(R.id.fragmentUserGuide)
        idleMain()
        qna.shown().requireView().findViewById<View>(R.id.btn_report).performClick()
        assertEquals(Build.MODEL, Freshchat.getInstance(app).user.firstName)
        val before = Freshchat.sentMessages.size
        // The message-sent event is broadcast twice, yet exactly one support message may be added
        // after the count taken before.
        repeat(2) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(
                Intent("com.freshchat.consumer.sdk.FreshchatEvents").putExtra(Freshchat.EVENT_NAME_EXTRA, "FCEventMessageSent")
            )
            idleMain()
        }
        assertEquals(listOf("I need support Game emulator:6.8-291"), Freshchat.sentMessages.drop(before).map { it.message })
        // The download link on the user guide navigates back to the download guide.
        qna.shown().requireView().findViewById<View>(R.id.tv_down_load).performClick()
        idleMain()
        assertEquals(R.id.fragmentDownloadGuide, nav.currentDestination?.id)
    }
}
