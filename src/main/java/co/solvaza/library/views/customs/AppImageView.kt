package co.solvaza.library.views.customs

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import extensions.getColor
import extensions.tintImage
import res.ColorRes
import res.Styleable

class AppImageView : AppCompatImageView {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyAttributes(context, attrs)
    }

    private fun applyAttributes(
        context: Context,
        attrs: AttributeSet?,
    ) {
        // Without attributes nothing is tinted and the image keeps its own colors.
        if (attrs != null) {
            val typedArray =
                context.obtainStyledAttributes(
                    attrs,
                    Styleable.ATTRS,
                    0,
                    0,
                )
            try {
                // Falls back to the ColorRes.DEFAULT color when the layout does not set the
                // attribute.
                val color =
                    typedArray.getColor(
                        Styleable.ATTR_COLOR,
                        getColor(
                            context,
                            ColorRes.DEFAULT,
                        ),
                    )
                this.tintImage(
                    context,
                    color = color,
                    isReset = false,
                )
            } finally {
                // Recycled in finally so the TypedArray is returned even if tinting throws.
                typedArray.recycle()
            }
        }
    }
}
