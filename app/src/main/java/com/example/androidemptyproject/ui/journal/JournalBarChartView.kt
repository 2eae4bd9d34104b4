/*
 * Draws a vertical bar chart of labeled values on a Canvas. setData turns each value into a Float
 * and asks for layout and redraw. onMeasure fixes the height at 140dp while keeping the parent's
 * width. onDraw scales every bar against the largest value, then draws the label below and the
 * value above each bar.
 */
package com.example.androidemptyproject.ui.journal

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.example.androidemptyproject.R

@Suppress("MagicNumber")
class JournalBarChartView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = sp(11f)
            color = ContextCompat.getColor(context, R.color.text_secondary)
        }
    private val valuePaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = sp(10f)
            color = ContextCompat.getColor(context, R.color.text_primary)
        }

    private var items: List<Pair<String, Float>> = emptyList()

    init {
        barPaint.color = ContextCompat.getColor(context, R.color.brand_primary)
    }

    // Any Number is accepted: Ints and Doubles alike go through toFloat. requestLayout plus
    // invalidate makes the new items redraw.
    fun setData(data: List<Pair<String, Number>>) {
        items = data.map { it.first to it.second.toFloat() }
        requestLayout()
        invalidate()
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        val h = dp(140f).toInt()
        // The parent's height spec is ignored and replaced with an EXACTLY spec of 140dp, which is
        // 420px at density 3.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // This return comes before maxOf, which would throw on an empty list.
        if (items.isEmpty()) return
        // The floor of 1 prevents division by zero. All-zero data draws zero-height bars.
        val max = items.maxOf { it.second }.coerceAtLeast(1f)
        val n = items.size
        val leftPad = dp(8f)
        val rightPad = leftPad
        val bottomPad = dp(28f)
        val topPad = dp(16f)
        val chartW = width - leftPad - rightPad
        val chartH = height - topPad - bottomPad
        // Each item gets an equal slot, and the bar is centred in it at 55% of the slot width.
        // With values 2 and 4, max is 4, so the bars reach half and full chartH.
        val slot = chartW / n
        val barW = slot * 0.55f

        items.forEachIndexed { i, (label, value) ->
            val cx = leftPad + slot * i + slot / 2f
            val barH = chartH * (value / max)
            val left = cx - barW / 2f
            val top = height - bottomPad - barH
            canvas.drawRoundRect(
                RectF(left, top, left + barW, height - bottomPad),
                dp(4f),
                dp(4f),
                barPaint,
            )
            val tw = labelPaint.measureText(label)
            // The label baseline sits 4dp above the bottom edge, inside the 28dp bottom pad.
            canvas.drawText(label, cx - tw / 2f, height - dp(4f), labelPaint)
            // Zero or negative values get no text. Whole numbers print without decimals, so 3.0
            // shows "3" and 2.5 shows "2.5".
            if (value > 0f) {
                val vt = if (value % 1f == 0f) value.toInt().toString() else "%.1f".format(value)
                val vw = valuePaint.measureText(vt)
                canvas.drawText(vt, cx - vw / 2f, top - dp(4f), valuePaint)
            }
        }
    }

    // Converts dp to pixels with the display density, while sp below uses scaledDensity.
    private fun dp(v: Float): Float {
        return v * resources.displayMetrics.density
    }

    private fun sp(v: Float): Float {
        return v * resources.displayMetrics.scaledDensity
    }
}
