package gamepad

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import app.themes.AppTheme
import padconfig.PadColors

/**
 * Turns a pad theme into what the pad screen draws: the background behind the pads and the pads'
 * colours.
 */
object PadLayoutFactory {
    class PadLayout(private val theme: AppTheme) {
        fun backgroundDrawable(): Drawable = ColorDrawable(theme.backgroundColor)

        fun colors(): PadColors = PadColors(theme.padColor)
    }

    fun createLayout(view: View, theme: AppTheme): PadLayout = PadLayout(theme)
}
