/*
 * Provides View helpers for visibility, hiding the soft keyboard and debounced clicks. GONE
 * removes a view from layout, while INVISIBLE keeps its space.
 */
package app.utils

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

fun View.setGone() {
    visibility = View.GONE
}

fun View.setInvisible() {
    visibility = View.INVISIBLE
}

fun View.hideKeyboard() {
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    // If the service cannot be obtained, the safe cast yields null and nothing happens.
    inputMethodManager?.hideSoftInputFromWindow(windowToken, 0)
}

// Disables the view while the action runs and re-enables it after 300 ms
fun View.setOnSafeClickListener(action: (View) -> Unit) {
    setOnClickListener { view ->
        view.isClickable = false
        action(view)
        // The 300 ms delay starts after action returns, so a long action keeps the view
        // unclickable for its whole run.
        view.postDelayed({ view.isClickable = true }, 300)
    }
}

fun View.setVisible() {
    visibility = View.VISIBLE
}
