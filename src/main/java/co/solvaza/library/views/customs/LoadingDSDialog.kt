/*
 * Shows a transparent, non-cancelable loading dialog with two timers. One reveals a close button
 * and the other fires a timeout. The close button, the back key and the dismiss listener all route
 * through dismissFragment, which cancels the pending timeout and reports the outcome to the
 * listener set by setOnResultListener. A timeout reports without dismissing, so the caller decides
 * what happens next.
 */
package co.solvaza.library.views.customs

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.fragment.app.Fragment
import app.base.BaseApplication
import co.solvaza.library.databinding.LoadingViewDsBinding
import co.solvaza.library.views.base.CommonBaseDialogFragment
import app.reload.isNull

class LoadingDSDialog : CommonBaseDialogFragment<LoadingViewDsBinding>(LoadingViewDsBinding::class.java) {
    override fun setupView(savedInstanceState: Bundle?) {
        try {
            binding?.apply {
                // Delay is getRetryCount() seconds; a value of 3 shows the button after 3000 ms.
                root.postDelayed({
                    if (isNull(btnClose).not()) {
                        btnClose.visibility = View.VISIBLE
                    }
                }, BaseApplication.instance.getRetryCount() * 1000L)
                // A getTimeoutSeconds() of 10 runs hideRunnable after 10000 ms unless
                // dismissFragment removes it first.
                root.postDelayed(
                    hideRunnable,
                    BaseApplication.instance.getTimeoutSeconds() * 1000L,
                )
                isCancelable = false
                btnClose.setOnClickListener {
                    dismissFragment()
                }
            }
            dialog?.apply {
                window?.setBackgroundDrawableResource(android.R.color.transparent)
                // Because isCancelable is false, the back key is caught here and treated like the
                // close button rather than left to the dialog.
                setOnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dismissFragment()
                        return@setOnKeyListener true
                    }
                    return@setOnKeyListener false
                }
                setOnDismissListener {
                    dismissFragment()
                }
            }
        } catch (ex: Exception) {
            // Any setup failure is swallowed, so the dialog may appear without its timers or
            // listeners.
            ex.fillInStackTrace()
        }
    }

    // The listener receives true when the dialog is left open (timeout), false when it is dismissed.
    fun dismissFragment(isSuccess: Boolean = true) {
        try {
            activity?.let {
                // The lookup goes through the host activity's fragment manager by TAG, so nothing
                // happens unless the dialog was shown under that tag.
                it.supportFragmentManager.findFragmentByTag(TAG)?.let { frag: Fragment ->
                    if (!it.isDestroyed && !it.isFinishing) {
                        // Removing the timeout first stops hideRunnable from reporting a second
                        // result after a normal close.
                        binding?.root?.removeCallbacks(hideRunnable)
                        onResultListener?.let { callback ->
                            callback.invoke(!isSuccess)
                        }
                        // On timeout (isSuccess false) the dialog stays visible; only the listener
                        // is told.
                        if (isSuccess) (frag as LoadingDSDialog).dismiss()
                    }
                }
            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    fun setOnResultListener(listener: ((Boolean) -> Unit)?) {
        onResultListener = listener
    }

    private var onResultListener: ((Boolean) -> Unit)? = null

    /**
     * Calls dismissFragment(false), so the listener receives true while the dialog stays open.
     */
    private val hideRunnable = Runnable { dismissFragment(false) }

    companion object {
        val TAG: String = "LoadingDSDialog"
    }
}
