/*
 * Shows a string resource as a toast: toast always uses the short duration, while showToast takes
 * the duration from the caller.
 */
package ui

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

object ToastHelper {
    fun toast(context: Context, @StringRes message: Int) = showToast(context, message, Toast.LENGTH_SHORT)

    /**
     * duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
     */
    fun showToast(context: Context, @StringRes message: Int, duration: Int) {
        Toast.makeText(context, message, duration).show()
    }
}
