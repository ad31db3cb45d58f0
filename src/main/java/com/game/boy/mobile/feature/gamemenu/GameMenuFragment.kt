/*
 * Builds the menu's first page in code as a vertical list of buttons. Save, load and cheats move
 * within the menu's navigation graph. Quick save and quit instead set an OK result on the host
 * activity and finish it, so the game reads RESULT_MENU_SAVE_LOAD or RESULT_QUIT from that result.
 */
package com.game.boy.mobile.feature.gamemenu

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import app.game.activity.BaseGameActivity
import gba.game.emulator.metaverse.R

/**
 * The game menu's first page: save a state, load a state, quick save (the game's autosave, mode 2
 * of RESULT_MENU_SAVE_LOAD), cheats, and quit the game (with its autosave, as back does).
 */
class GameMenuFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(requireContext())
        list.orientation = LinearLayout.VERTICAL
        list.addView(item(R.string.game_menu_save) { findNavController().navigate(R.id.game_menu_save) })
        list.addView(item(R.string.game_menu_load) { findNavController().navigate(R.id.game_menu_load) })
        list.addView(item(R.string.game_menu_quick_save) {
            // Mode 2 asks the game for its autosave rather than a numbered slot; 0 and 1 belong to
            // the save and load pages.
            requireActivity().setResult(Activity.RESULT_OK, Intent().putExtra("RESULT_MENU_SAVE_LOAD", 2))
            requireActivity().finish()
        })
        list.addView(item(R.string.game_menu_cheats) { findNavController().navigate(R.id.game_menu_cheats) })
        list.addView(item(R.string.game_menu_quit) {
            // Finishing with RESULT_QUIT hands the quit back to the game activity that opened the
            // menu.
            requireActivity().setResult(Activity.RESULT_OK, Intent().putExtra(BaseGameActivity.RESULT_QUIT, true))
            requireActivity().finish()
        })
        return list
    }

    /**
     * Each item is a plain Button whose click runs the given action.
     */
    private fun item(text: Int, onClick: () -> Unit) = Button(requireContext()).apply {
        setText(text)
        setOnClickListener { onClick() }
    }
}
