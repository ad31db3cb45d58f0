/*
 * Pairs a screen rectangle with the text that describes it.
 */
package app.accessibility

import android.graphics.Rect

data class AccessibilityBox(
    val rect: Rect,
    val text: String
)
