/*
 * Draws a stacked list of rows on one canvas. Each row has a title, a right-aligned count with a
 * unit suffix, and a rounded bar whose length is scaled against the largest count. setData
 * replaces the list and triggers remeasure and redraw. onMeasure and onDraw both step 46dp per
 * row, so the height matches the drawn rows. Empty data still reserves one row of height but draws
 * nothing.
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

/**
 * Canvas 绘制的「水平条」列表：每行一个标题、一个右对齐的计数，
 * 以及一根按最大计数等比缩放的圆角条。
 */
class JournalHorizontalBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = sp(12f)
        color = ContextCompat.getColor(context, R.color.text_primary)
    }
    private val countPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = sp(11f)
        color = ContextCompat.getColor(context, R.color.text_secondary)
        textAlign = Paint.Align.RIGHT
    }

    /**
     * Title and count pairs, drawn top to bottom in list order.
     */
    private var items: List<Pair<String, Int>> = emptyList()

    init {
        barPaint.color = ContextCompat.getColor(context, R.color.brand_primary)
    }

    fun setData(data: List<Pair<String, Int>>) {
        items = data
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val rowH = dp(46f)
        // With 0 items the height stays at one row: 46dp + 6dp.
        val h = (items.size.coerceAtLeast(1) * rowH + dp(6f)).toInt()
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (items.isEmpty()) return
        // The floor of 1 avoids dividing by zero when every count is 0, which gives all bars zero
        // width. Counts 4 and 8 give bars at half and full availW.
        val maxCount = items.maxOf { it.second }.coerceAtLeast(1)
        val rowH = dp(46f)
        val padX = dp(8f)
        val availW = width - padX * 2

        items.forEachIndexed { i, (title, count) ->
            val top = i * rowH + dp(2f)
            val midY = top + dp(13f)

            // The title is capped at 55% of the inner width so it stays clear of the right-aligned
            // count.
            val safeTitle = ellipsize(title, labelPaint, availW * 0.55f)
            canvas.drawText(safeTitle, padX, midY + dp(2f), labelPaint)
            // countPaint aligns RIGHT, so this x is the text's right edge.
            canvas.drawText("$count 尾", width - padX, midY + dp(2f), countPaint)

            // The bar sits 22dp below the row top and is 12dp tall, under the text line.
            val barTop = top + dp(22f)
            canvas.drawRoundRect(
                RectF(padX, barTop, padX + availW * (count.toFloat() / maxCount), barTop + dp(12f)),
                dp(4f), dp(4f), barPaint
            )
        }
    }

    /**
     * If the text fits, it is returned unchanged. Otherwise one character at a time is dropped
     * from the end until the prefix plus "…" fits. Trailing spaces are trimmed before the ellipsis
     * is added, and at least one character is always kept.
     */
    private fun ellipsize(text: String, paint: Paint, maxW: Float): String {
        if (paint.measureText(text) <= maxW) return text
        var end = text.length
        while (end > 1 && paint.measureText(text.take(end) + "…") > maxW) end--
        return text.take(end).trimEnd() + "…"
    }

    private fun dp(v: Float): Float = v * resources.displayMetrics.density
    private fun sp(v: Float): Float = v * resources.displayMetrics.scaledDensity
}
