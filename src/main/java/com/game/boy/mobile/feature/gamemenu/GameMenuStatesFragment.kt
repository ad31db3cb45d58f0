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
import gba.game.emulator.metaverse.R

/**
 * The save and the load page of the game menu (the destination's RESULT_MENU_SAVE_LOAD argument:
 * 0 saves, 1 loads). A slot tapped ends the menu with RESULT_MENU_SAVE_LOAD and RESULT_STATE (the
 * slot), which the game runs after the interstitial.
 */
class GameMenuStatesFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A missing argument reads as 0, so the page saves.
        val mode = requireArguments().getInt(RESULT_MENU_SAVE_LOAD)
        val list = LinearLayout(requireContext())
        list.orientation = LinearLayout.VERTICAL
        for (slot in 0 until SLOTS) {
            list.addView(Button(requireContext()).apply {
                // Slots are shown from 1 but returned from 0, so the first button sends
                // RESULT_STATE 0.
                text = getString(R.string.game_menu_state_slot, slot + 1)
                setOnClickListener {
                    val result = Intent().putExtra(RESULT_MENU_SAVE_LOAD, mode).putExtra("RESULT_STATE", slot)
                    requireActivity().setResult(Activity.RESULT_OK, result)
                    requireActivity().finish()
                }
            })
        }
        return list
    }

    companion object {
        /**
         * Must match the key the game menu and the game read.
         */
        private const val RESULT_MENU_SAVE_LOAD = "RESULT_MENU_SAVE_LOAD"
        private const val SLOTS = 4
    }
}
