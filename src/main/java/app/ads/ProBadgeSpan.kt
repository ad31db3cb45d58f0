package app.ads

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan
import kotlin.math.roundToInt

/**
 * Badge is painted behind the spanned text in backgroundColor with white text.
 */
class ProBadgeSpan(private val backgroundColor: Int) : ReplacementSpan() {
    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        // Takes the width of the text; the badge's padding spills into the surrounding spaces.
        return paint.measureText("PRO").roundToInt()
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        val textWidth = paint.measureText("PRO")  // Đo chiều rộng của từ "PRO"
        // 10px horizontal padding on each side, full line height.
        val backgroundRect = RectF(
            x - 10f, top.toFloat(),
            x + textWidth + 10f, bottom.toFloat()
        )  // Kích thước nền
        paint.color = backgroundColor
        canvas.drawRoundRect(backgroundRect, 20f, 20f, paint) // Vẽ nền bo tròn
        paint.color = Color.WHITE
        canvas.drawText(text, start, end, x, y.toFloat(), paint)  // Vẽ chữ "PRO"
    }
}
