package padview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.KeyEvent
import android.widget.Button
import android.widget.LinearLayout
import gamepad.PadBuilder

/**
 * A pad drawn for preview: one rounded button per key of the config, in the config's colour.
 */
@SuppressLint("ViewConstructor")
class Pad(config: PadBuilder.PadConfig, cornerRadiusDp: Float, context: Context) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        config.keys.forEach { keyCode ->
            addView(Button(context).apply {
                text = KeyEvent.keyCodeToString(keyCode).substringAfterLast('_')
                background = GradientDrawable().apply {
                    cornerRadius = cornerRadiusDp * resources.displayMetrics.density
                    setColor(config.colors.color())
                }
            })
        }
    }
}
