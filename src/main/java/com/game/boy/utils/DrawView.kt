/*
 * Draws a diamond: a rounded rectangle that fills the padded content area, rotated 45 degrees
 * about its center, filled dark and outlined in red. The corner radius comes from the
 * drawViewCornerRadius XML attribute, defaulting to 30. onMeasure sizes the view from its
 * suggested minimum size plus padding, within the limits the parent gives.
 */
package com.game.boy.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import gba.game.emulator.metaverse.R

class DrawView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    var boxWidth: Float = 60f
    var boxHeight: Float = 50f

    /**
     * Built on first access by calling MatrixProvider.
     */
    val matrixMain by lazy(MatrixProvider)
    var fillPaint: Paint = Paint()
    var strokePaint: Paint = Paint()

    // Follows the measured size and padding, set again at each draw
    private val rectMain by lazy {
        RectF(
            0f + paddingLeft,
            0f + paddingTop,
            measuredWidth.toFloat() - paddingRight,
            measuredHeight.toFloat() - paddingBottom
        )
    }
    var cornerRadius: Int = 30

    init {
        // The typed array is recycled as soon as the corner radius has been read from it.
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.DrawView)
        fillPaint.apply {
            style = Paint.Style.FILL
            color = Color.parseColor("#211F1F")
        }

        strokePaint.apply {
            style = Paint.Style.STROKE
            color = Color.parseColor("#FF5858")
            strokeWidth = 5f
        }
        cornerRadius = attributes.getInt(R.styleable.DrawView_drawViewCornerRadius, 30)
        attributes.recycle()

    }

    /**
     * Picks a size for each mode: EXACTLY uses the spec size, AT_MOST uses the smaller of the two
     * (desired 40 with a limit of 200 gives 40), and UNSPECIFIED uses the desired size.
     */
    @SuppressLint("RestrictedApi")
    fun measureDimension(desiredSize: Int, measureSpec: Int): Int {
        var result: Int
        val specMode = MeasureSpec.getMode(measureSpec)
        val specSize = MeasureSpec.getSize(measureSpec)
        result = when (specMode) {
            MeasureSpec.EXACTLY -> specSize
            MeasureSpec.AT_MOST -> Math.min(desiredSize, specSize)
            MeasureSpec.UNSPECIFIED -> desiredSize
            else -> desiredSize
        }
        return result
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // save and restore keep the rotation from affecting anything drawn on this canvas
        // afterwards.
        canvas.save()
        rectMain.set(
            0f + paddingLeft, 0f + paddingTop,
            measuredWidth.toFloat() - paddingRight, measuredHeight.toFloat() - paddingBottom
        )
        canvas.rotate(45f, rectMain.centerX(), rectMain.centerY())
        canvas.drawRoundRect(
            rectMain,
            cornerRadius.toFloat(), cornerRadius.toFloat(),
            fillPaint
        )
        // The stroke is drawn after the fill so the 5 px outline sits on top, with half its width
        // inside the edge.
        canvas.drawRoundRect(
            rectMain,
            cornerRadius.toFloat(), cornerRadius.toFloat(),
            strokePaint
        )
        canvas.restore()
    }

    @SuppressLint("RestrictedApi")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Padding is added so that the content area is at least the suggested minimum size.
        val desiredWidth: Int = suggestedMinimumWidth + paddingLeft + paddingRight
        val desiredHeight: Int = suggestedMinimumHeight + paddingTop + paddingBottom

        val width = measureDimension(desiredWidth, widthMeasureSpec)
        val height = measureDimension(desiredHeight, heightMeasureSpec)

        setMeasuredDimension(width, height)
    }
}
