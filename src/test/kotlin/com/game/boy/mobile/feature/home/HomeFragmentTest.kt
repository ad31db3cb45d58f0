/*
 * Tests the home tab of MainActivity over a library holding the one ROM indexed by the shared
 * helper. Views are found by their text through textViews and texts, settle runs after every
 * action so pending work can finish, and started intents are read through startedActivities. The
 * last test counts the observers in LiveData's private map across a stop and restart cycle.
 */
package com.game.boy.mobile.feature.home

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.EditText
import androidx.arch.core.internal.SafeIterableMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.game.boy.mobile.feature.game.GameActivity
import com.game.boy.mobile.feature.main.MainActivity
import com.game.boy.mobile.feature.see_all.SeeAllActivity
import com.swordfish.lemuroid.lib.library.db.RetrogradeDatabase
import gba.game.emulator.metaverse.R
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import testutil.indexTestRom
import testutil.settle
import testutil.startedActivities
import testutil.stopApp
import testutil.textViews
import testutil.texts

/**
 * The home tab over a library indexed by the run: see-all, the search box and a game's long-press menu.
 */
@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    private val app: Context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = stopApp()

    /**
     * The intents started while MainActivity opens are read here and dropped, so the later
     * single() checks are meant to see only what the test itself starts.
     */
    private fun openHome(): View {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        startedActivities()
        return main.findViewById<RecyclerView>(R.id.rv_home)
    }

    @Test
    fun seeAllListsTheGamesAndTheSearchFiltersThem() {
        val game = indexTestRom(app)
        val home = openHome()
        // Finds the header by its text; the see-all button is a sibling under the same parent.
        textViews(home).single { it.text.toString() == app.getString(R.string.your_games) }
            .let { (it.parent as View).findViewById<View>(R.id.tvSeeAll).performClick() }
        val intent = startedActivities().single()
        assertEquals(SeeAllActivity::class.java.name, intent.component?.className)
        // -1 as the default makes a missing extra fail the check.
        assertEquals(SeeAllActivity.SECTION_ALL, intent.getIntExtra("SECTION_TYPE", -1))
        val seeAll = Robolectric.buildActivity(SeeAllActivity::class.java, intent).setup().get()
        settle()
        assertTrue(texts(seeAll.window.decorView).contains(game.title))

        val search = home.findViewById<EditText>(R.id.etSearch)
        search.setText("no such game")
        settle()
        // A search matching nothing must hide the indexed title.
        assertFalse(texts(home).contains(game.title))
        // an empty search lists every game again
        search.setText("")
        settle()
        assertTrue(texts(home).contains(game.title))
    }

    @Test
    fun longPressMenuTogglesTheFavoriteAndResumesTheGame() {
        val game = indexTestRom(app)
        val home = openHome()
        fun longPressAndChoose(item: Int) {
            val title = textViews(home).first { it.text.toString() == game.title }
            // Walks up from the title to the view whose parent is the RecyclerView, the item
            // itself, and long-presses it.
            generateSequence(title as View) { it.parent as? View }.first { it.parent is RecyclerView }.performLongClick()
            settle()
            val menu = (ShadowDialog.getLatestDialog() as AlertDialog).also { assertTrue(it.isShowing) }.listView
            val titles = (0 until menu.adapter.count).map { menu.adapter.getItem(it).toString() }
            val position = titles.indexOf(app.getString(item))
            // On failure the message lists the menu titles that were offered.
            assertTrue("$titles", position >= 0)
            // Clicks by position with a null view and id 0, as the dialog's list delivers it.
            menu.performItemClick(null, position, 0)
            settle()
        }

        longPressAndChoose(R.string.game_context_menu_add_to_favorites)
        val dao = GlobalContext.get().get<RetrogradeDatabase>().gameDao()
        assertTrue(runBlocking { dao.getAll().single().isFavorite })
        // A favorite makes the favorites section appear.
        assertTrue(texts(home).contains(app.getString(R.string.favorite_games)))
        longPressAndChoose(R.string.game_context_menu_remove_from_favorites)
        assertFalse(runBlocking { dao.getAll().single().isFavorite })

        longPressAndChoose(R.string.game_context_menu_resume)
        assertEquals(GameActivity::class.java.name, startedActivities().single().component?.className)
    }

    @Test
    fun leavingAndReturningAddsNoSecondObserver() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        val home = (controller.get().supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment as HomeFragment
        val recents = ViewModelProvider(home)[HomeViewModel::class.java].recents()
        // Reads LiveData's private mObservers field through reflection; its size is the number of
        // registered observers.
        val observers = { (LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }
            .get(recents) as SafeIterableMap<*, *>).size() }
        val once = observers()
        // A full pause, stop, restart, start and resume; a fragment that observed again on return
        // would raise the count.
        controller.pause().stop().restart().start().resume()
        settle()
        assertEquals(once, observers())
    }
}
