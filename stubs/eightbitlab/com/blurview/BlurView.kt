// Stand-in for BlurView (com.github.Dimezis:BlurView, served only by JitPack): a frame laid over the
// content, tinted instead of blurred.
package eightbitlab.com.blurview

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

class BlurView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * Ignores both arguments; BlurView blurs rootView's content.
     */
    fun setupWith(rootView: ViewGroup, algorithm: RenderScriptBlur): BlurView = this

    /** A larger radius gives a denser tint. */
    fun setBlurRadius(radius: Float): BlurView = apply {
        setBackgroundColor(((radius.coerceIn(0f, 25f) * 6).toInt() shl 24) or 0x202020)
    }
}

class RenderScriptBlur(context: Context)
