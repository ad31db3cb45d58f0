/*
 * Builds the long-press menu for one game, with resume, restart, a favorite toggle and a remove
 * entry, and sends each choice to GameInteractor with the game captured at construction. Each
 * click listener returns true so the menu treats the click as consumed.
 */
package app.ui

import android.view.ContextMenu
import android.view.View
import com.swordfish.lemuroid.lib.library.db.entity.Game
import gba.game.emulator.metaverse.R

class GameContextMenuListener(
    val gameInteractor: GameInteractor,
    private val game: Game
    ) : View.OnCreateContextMenuListener {

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        menu.add(R.string.game_context_menu_resume)
            .setOnMenuItemClickListener {
                gameInteractor.resumeGame(game)
                true
            }
        menu.add(R.string.game_context_menu_restart)
            .setOnMenuItemClickListener {
                // Restart goes through launchGame, which passes false where resumeGame passes
                // true.
                gameInteractor.launchGame(game)
                true
            }

        // The entry and the value it writes follow the isFavorite value of the held game when the
        // menu is built.
        if (game.isFavorite) {
            menu.add(R.string.game_context_menu_remove_from_favorites)
                .setOnMenuItemClickListener {
                    gameInteractor.toggleFavorite(game, false)
                    true
                }
        } else {
            menu.add(R.string.game_context_menu_add_to_favorites)
                .setOnMenuItemClickListener {
                    gameInteractor.toggleFavorite(game, true)
                    true
                }
        }

        // The remove entry appears only when the shortcut service reports support.
        if (gameInteractor.supportsShortcuts()) {
            menu.add(R.string.game_context_menu_remove)
                .setOnMenuItemClickListener {
                    gameInteractor.deleteGame(game)
                    true
                }
        }
    }
}
