/*
 * Shows a bottom-sheet dialog for entering a cheat's name and code, prefilled with values passed
 * to the constructor. Those values are saved in the fragment arguments and read back through the
 * two getters. onCreateDialog sets up the window and, once the dialog is shown, queues a step that
 * opens the sheet fully. setupViews adds two text watchers that keep the save button dimmed and
 * grey-tinted until both fields hold text. It then fills the fields, changes the title when both
 * initial values are present, and on save hands the name and code to onSave before dismissing.
 */
package com.game.boy.mobile.feature.gamemenu.cheat

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import app.reload.toSpanned
import app.utils.setOnSafeClickListener
import com.game.boy.databinding.DialogAddCheatBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.swl.gopro.base_lib.base.BaseBottomSheetFragment
import gba.game.emulator.metaverse.R
import viewmodel.DownloadViewModel

class DialogAddCheat(
    initialName: String = "",
    initialCode: String = "",
    var onSave: ((String, String) -> Unit)? = null
) : BaseBottomSheetFragment<DialogAddCheatBinding>(DialogAddCheatBinding::class.java) {

    init {
        // Kept in the arguments, so the dialog the system recreates after a rotation has them too.
        arguments = bundleOf("initialName" to initialName, "initialCode" to initialCode)
    }

    /**
     * Both getters read the bundle on every call, so a missing key gives an empty string rather
     * than null.
     */
    val initialName: String get() = requireArguments().getString("initialName").orEmpty()
    val initialCode: String get() = requireArguments().getString("initialCode").orEmpty()

    private val viewModel: DownloadViewModel by viewModels()

    /**
     * Looks up the Material sheet container by its id; if it is not found, the dialog is left as
     * it is.
     */
    private fun Dialog.expandBottomSheet() {
        val bottomSheet =
            findViewById<FrameLayout>(R.id.design_bottom_sheet) ?: return
        BottomSheetBehavior.from(bottomSheet).apply {
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun Dialog.onDialogShow(dialogInterface: DialogInterface) {
        // A zero delay still posts to the main queue, so the expand runs after the show callback
        // has returned rather than inside it.
        Handler(Looper.getMainLooper()).postDelayed({
            expandBottomSheet()
        }, 0L)
    }

    override fun getTheme(): Int {
        return R.style.CustomShapeAppearanceBottomSheetDialog
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.setGravity(Gravity.CENTER)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        // Full screen width, with the height fitting the content.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.setOnShowListener { dialogInterface ->
            dialog.onDialogShow(dialogInterface)
        }

        return dialog
    }

    override fun setupViews() {
        binding?.apply {
            etCheatCode.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Each watcher checks both fields, so editing either one updates the button.
                    // For example, name "Inf HP" with an empty code gives alpha 0.5 and the
                    // disabled colour; once the code has text, the button gets alpha 1 and red.
                    btnSave.alpha = if (etCheatCode.text.toString().isNotEmpty() && etCheatName.text.toString().isNotEmpty())1f else 0.5f
                    btnSave.backgroundTintList = ContextCompat.getColorStateList(root.context,
                        if (etCheatName.text.toString().isNotEmpty() && etCheatCode.text.toString().isNotEmpty())
                            R.color.red_main else R.color.color_disable)
                }

                override fun afterTextChanged(s: Editable?) {

                }

            })

            // Same rule as the code watcher, attached to the name field.
            etCheatName.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    btnSave.alpha = if (etCheatName.text.toString().isNotEmpty() && etCheatCode.text.toString().isNotEmpty())1f else 0.5f
                    btnSave.backgroundTintList = ContextCompat.getColorStateList(root.context,
                        if (etCheatName.text.toString().isNotEmpty() && etCheatCode.text.toString().isNotEmpty())
                            R.color.red_main else R.color.color_disable)
                }

                override fun afterTextChanged(s: Editable?) {

                }

            })

            tvCheatName.text = getString(R.string.cheat_code_name).toSpanned()
            tvCheatCode.text = getString(R.string.code).toSpanned()

            // These calls come after the watchers are added, so the watchers run and the button's
            // look matches the prefilled values from the start.
            etCheatName.setText(initialName)
            etCheatCode.setText(initialCode)

            // Nếu đang edit thì đổi title
            if (initialName.isNotEmpty() && initialCode.isNotEmpty()) {
                tvTitle.text = getString(R.string.edit_code)
            }

            // The empty check is repeated because the dimmed button is still clickable. If onSave
            // is null, the dialog only closes.
            btnSave.setOnSafeClickListener {
                if(etCheatName.text.toString().isEmpty() || etCheatCode.text.toString().isEmpty())
                    return@setOnSafeClickListener

                onSave?.invoke(
                    etCheatName.text.toString(),
                    etCheatCode.text.toString()
                )
                dismiss()
            }

            ivClose.setOnSafeClickListener {
                dismiss()
            }

            etCheatName.requestFocus()
        }
    }
}
