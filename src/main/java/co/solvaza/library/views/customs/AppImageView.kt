/*
 * Tints the image of a layout-inflated view with a color read from the XML attribute
 * appImageViewColor, using white when the attribute is absent. The constructor passes the layout
 * attributes to applyAttributes, which resolves the color and applies it through tintImage.
 */
package co.solvaza.library.views.customs

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat.getColor
import app.reload.tintImage
import gba.game.emulator.metaverse.R

class AppImageView : AppCompatImageView {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyAttributes(context, attrs)
    }

    private fun applyAttributes(
        context: Context,
        attrs: AttributeSet?,
    ) {
        // With null attributes no tint is applied at all, so the image keeps its own colors.
        if (attrs != null) {
            val typedArray =
                context.obtainStyledAttributes(
                    attrs,
                    R.styleable.AppImageView,
                    0,
                    0,
                )
            try {
                // Falls back to white when the layout does not set the
                // attribute.
                val color =
                    typedArray.getColor(
                        R.styleable.AppImageView_appImageViewColor,
                        getColor(
                            context,
                            R.color.white,
                        ),
                    )
                // The value passed is an already-resolved color integer, not a resource id, hence
                // isResId = false.
                this.tintImage(
                    context,
                    colorRes = color,
                    isResId = false,
                )
            } finally {
                // Recycling in finally returns the TypedArray even when tinting throws.
                typedArray.recycle()
            }
        }
    }
}
