/*
 * Simple modal loading dialog. It shows an optional title, which is empty when title is null, and
 * cannot be cancelled by touch. Pressing back closes it and then runs onCancelCallback.
 */
package co.solvaza.library.views.customs

import android.os.Bundle
import android.view.KeyEvent
import co.solvaza.library.databinding.LoadingViewBinding
import co.solvaza.library.views.base.CommonBaseDialogFragment

class LoadingView : CommonBaseDialogFragment<LoadingViewBinding>(LoadingViewBinding::class.java) {
    /**
     * Read once in setupView, so it must be set before the dialog is shown.
     */
    var title: String? = null
    var onCancelCallback: (() -> Unit)? = null

    override fun setupView(savedInstanceState: Bundle?) {
        this.binding?.apply {
            isCancelable = false
            title?.let {
                loadingTitleTextView.text = it
            } ?: kotlin.run {
                loadingTitleTextView.text = ""
            }
        }
    }

    override fun onResume() {
        super.onResume()
        dialog?.apply {
            // The listener is set on each resume, when the dialog instance exists, and replaces
            // any earlier one.
            setOnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    this@LoadingView.dismiss()
                    // Runs after dismiss, so the callback sees the dialog already closing.
                    onCancelCallback?.invoke()
                    return@setOnKeyListener true
                }
                return@setOnKeyListener false
            }
        }
    }
}
