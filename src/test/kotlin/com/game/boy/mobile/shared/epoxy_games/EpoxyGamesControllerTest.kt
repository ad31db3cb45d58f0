/*
 * Builds the games list's controller from Koin's GameInteractor and a new CoverLoader, gives it
 * two games, types a query, and reads the titles of the game rows the adapter holds once the
 * models are rebuilt.
 */
package com.game.boy.mobile.shared.epoxy_games

import app.ui.GameInteractor
import com.swordfish.lemuroid.lib.library.db.entity.Game
import covers.CoverLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import testutil.settle
import testutil.stopApp

/** The games list's search. */
@RunWith(RobolectricTestRunner::class)
class EpoxyGamesControllerTest {

    @After
    fun tearDown() = stopApp()

    @Test
    fun aQueryWithCapitalsFindsTheGame() {
        val controller = EpoxyGamesController(GlobalContext.get().get<GameInteractor>(), CoverLoader())
        // Ids run from 1, and each title doubles as its file name.
        val games = listOf("Pocket Racer", "Tetris").mapIndexed { i, title ->
            Game(id = i + 1, fileName = "$title.gb", fileUri = "file:///$title.gb", title = title, systemId = "gb", lastIndexedAt = 0)
        }
        controller.updateListGame(games)
        controller.textChangeFilter("Pocket")
        // Lets about a second of clock time pass, so the filtered model build runs before the
        // models are read.
        settle()
        // Only game rows count; any other models are ignored.
        val shown = controller.adapter.copyOfModels.filterIsInstance<GameModel_>().map { it.game().title }
        assertEquals(listOf("Pocket Racer"), shown)
    }
}
