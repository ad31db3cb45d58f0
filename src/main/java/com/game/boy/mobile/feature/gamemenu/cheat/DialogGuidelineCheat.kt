/*
 * Shows a bottom-sheet dialog with cheat guidance, using the same theme as the add-cheat dialog;
 * its only action closes it.
 */
package com.game.boy.mobile.feature.gamemenu.cheat

import androidx.fragment.app.viewModels
import app.utils.setOnSafeClickListener
import com.game.boy.databinding.DialogBottomSheetGuidelineCheatBinding
import com.swl.gopro.base_lib.base.BaseBottomSheetFragment
import gba.game.emulator.metaverse.R
import viewmodel.DownloadViewModel

class DialogGuidelineCheat: BaseBottomSheetFragment<DialogBottomSheetGuidelineCheatBinding>(DialogBottomSheetGuidelineCheatBinding::class.java) {

    private val viewModel: DownloadViewModel by viewModels()

    private val cancelable = true

    override fun getTheme(): Int {
        return R.style.CustomShapeAppearanceBottomSheetDialog
    }
    /**
     * Returns the constant cancelable field, so it is always true.
     */
    override fun isFullScreen(): Boolean {
        return cancelable
    }


    override fun setupViews() {
        binding?.apply {
            // ivClose is nullable in the binding, so the close listener is set only when that view
            // exists.
            ivClose?.setOnSafeClickListener {
                dismiss()
            }
        }
    }
}
