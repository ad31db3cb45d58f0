/*
 * Opens MainActivity on the categories tab of the bottom navigation and checks what the tab shows
 * after games are indexed. It checks each system with its game count, a system's games screen with
 * its grid/list toggle, and the footer at the end of the list. Games come from indexTestRom, or
 * from ROM files written to a folder that is saved as the library folder and indexed through
 * LemuroidLibrary. settle runs between steps so navigation and loading finish. The fragment on
 * show is read as the primary navigation fragment of the NavHostFragment's child manager.
 */
package com.game.boy.mobile.feature.categories

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.systems.SystemItemModel_
import com.airbnb.epoxy.EpoxyControllerAdapter
import com.game.boy.mobile.feature.games.GamesFragment
import com.game.boy.mobile.feature.main.MainActivity
import com.game.boy.mobile.shared.epoxy_games.FooterModel_
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.swordfish.lemuroid.lib.library.GameSystem
import com.swordfish.lemuroid.lib.library.LemuroidLibrary
import com.swordfish.lemuroid.lib.library.metaSystemOf
import gba.game.emulator.metaverse.R
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.indexTestRom
import testutil.settle
import testutil.stopApp
import testutil.textViews
import testutil.texts
import testutil.writeRom

/**
 * The categories tab: systems with their game counts, a system's games, the grid/list toggle.
 */
@RunWith(RobolectricTestRunner::class)
class CategoriesFragmentTest {

    private val app: Context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = stopApp()

    @Test
    fun aSystemWithItsCountOpensItsGamesWhichToggleBetweenListAndGrid() {
        val game = indexTestRom(app)
        // metaSystemOf maps the game's system to the grouped system the tab lists; the test
        // expects that group's title and system ids.
        val system = metaSystemOf(GameSystem.findById(game.systemId))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_categories
        settle()
        // A lambda, so each call reads the fragment shown at that moment: first the categories
        // list, then the games screen.
        val shown = { (main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment as Fragment }
        val categories = shown().requireView()
        // One indexed game gives the count text formatted with "1".
        assertTrue(texts(categories).contains(app.getString(R.string.system_grid_details, "1")))
        // The title TextView may not be clickable itself, so the walk up its parents clicks the
        // first clickable ancestor. single also fails if the title appears twice.
        textViews(categories).single { it.text.toString() == app.getString(system.titleResId) }
            .let { generateSequence(it as View) { v -> v.parent as? View }.first { v -> v.isClickable } }
            .performClick()
        settle()

        val games = shown() as GamesFragment
        // The games screen must receive every database name of the grouped system, in the same
        // order.
        assertArrayEquals(system.systemIDs.map { it.dbname }.toTypedArray(),
            games.requireArguments().getStringArray("system_ids"))
        val view = games.requireView()
        assertEquals(app.getString(system.titleResId), view.findViewById<android.widget.TextView>(R.id.tv_title).text)
        assertTrue(texts(view).contains(game.title))
        val grid = view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager as GridLayoutManager
        // The same GridLayoutManager serves both displays; the toggle only changes its span
        // lookup, so position 0 goes from a span of 2 to a span of 1 while the game stays listed.
        assertEquals(2, grid.spanSizeLookup.getSpanSize(0))
        view.findViewById<View>(R.id.iv_display_sort).performClick()
        settle()
        assertEquals(1, grid.spanSizeLookup.getSpanSize(0))
        assertTrue(texts(view).contains(game.title))
    }

    @Test
    fun twoSystemsListEndsWithOneFooter() {
        // Two ROMs with different extensions, .gba and .gb, are expected to be listed as two
        // separate systems.
        val folder = File(Environment.getExternalStorageDirectory(), "Games").apply { mkdirs() }
        writeRom(File(folder, "test.gba"))
        writeRom(File(folder, "test.gb"))
        // The folder is stored as the external folder URI, which makes indexLibrary scan it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.pref_key_extenral_folder), Uri.fromFile(folder).toString()).commit()
        // runBlocking waits for indexing to finish before the activity is built, so its first load
        // already sees both games.
        runBlocking { GlobalContext.get().get<LemuroidLibrary>().indexLibrary() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_categories
        settle()
        val list = ((main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment as Fragment).requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // copyOfModels holds the Epoxy models the controller built. Counting them by type checks
        // two system rows and a single footer, not one footer per system.
        val models = (list.adapter as EpoxyControllerAdapter).copyOfModels
        assertEquals(2, models.count { it is SystemItemModel_ })
        assertEquals(1, models.count { it is FooterModel_ })
    }
}
