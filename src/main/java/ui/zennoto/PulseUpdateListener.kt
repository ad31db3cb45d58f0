/*
 * Scales a view from an animator's 0 to 1 value when selected, reaching 1.04 at value 1;
 * unselected views stay at scale 1 on every frame.
 */
package ui.zennoto

import android.animation.ValueAnimator
import android.view.View

class PulseUpdateListener(private val view: View, private val selected: Boolean) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {

        val value = animation.animatedValue as Float
        val scale = if (selected) {
            (1f + value * 0.04).toFloat()
        } else {
            1f
        }

        view.scaleX = scale
        view.scaleY = scale
    }
}
