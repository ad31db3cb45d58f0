package widget

import android.view.View
import androidx.core.view.isVisible

/**
 * Shows this view when visible is true, otherwise sets it gone.
 */
fun View.visibleIf(visible: Boolean) {
    // With false the view becomes GONE, not INVISIBLE, so it also gives up its space in the
    // layout.
    isVisible = visible
}
