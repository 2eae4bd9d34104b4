/*
 * Draws each day of one month as a numbered circle on a single canvas, seven to a row. Days in the
 * active set are filled with the brand color and the rest with the divider color. setMonth stores
 * the active days and recomputes the month length, then asks for layout and redraw. onMeasure
 * sizes the height from the row count, and onDraw places the circles row by row.
 */
package com.example.androidemptyproject.ui.journal

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.example.androidemptyproject.R
import java.util.Calendar

/**
 * 纯 Canvas 实现的「当月日历点圆」：1 个 View 画出当月每一天的圆点，
 * 每行 7 天，有记录的日期用主题色高亮。
 */
class JournalCalendarDotsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val activePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = sp(11f)
        color = ContextCompat.getColor(context, R.color.text_secondary)
    }

    private var activeDays: Set<Int> = emptySet()
    /**
     * Used until setMonth runs, so 30 plain dots are drawn at first.
     */
    private var daysInMonth: Int = 30

    private val columns = 7

    init {
        dotPaint.color = ContextCompat.getColor(context, R.color.divider)
        activePaint.color = ContextCompat.getColor(context, R.color.brand_primary)
    }

    /**
     * month0Based uses Calendar's zero-based months. Active entries are day-of-month numbers, and
     * values outside 1..daysInMonth never match any day.
     */
    fun setMonth(year: Int, month0Based: Int, active: Set<Int>) {
        activeDays = active
        val cal = Calendar.getInstance()
        cal.set(year, month0Based, 1)
        // Setting day 1 before reading the actual maximum gives that month's length, such as 28 or
        // 29 for February.
        daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        // requestLayout is needed because a new day count can change the row count and so the
        // height.
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ceiling division: 31 days give (31+6)/7 = 5 rows, and 28 days give exactly 4.
        val rows = (daysInMonth + columns - 1) / columns
        val rowH = dp(32f)
        val desiredHeight = (rows * rowH + dp(28f)).toInt()
        // The parent's height spec is ignored and the height is forced. The extra 28dp covers the
        // 20dp top offset plus the lower half of the last row.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // 4dp margin on each side. cellW stays a float, so columns spread evenly.
        val cellW = (width - dp(8f)) / columns
        val rowH = dp(32f)
        val padTop = dp(20f)

        for (day in 1..daysInMonth) {
            val idx = day - 1
            val col = idx % columns
            val row = idx / columns
            val cx = col * cellW + cellW / 2f + dp(4f)
            // cy is the circle center, so the first row's 12dp-radius circles start 8dp from the
            // top.
            val cy = padTop + row * rowH
            val r = dp(12f)
            val paint = if (day in activeDays) activePaint else dotPaint
            canvas.drawCircle(cx, cy, r, paint)

            val label = day.toString()
            // The label is centered horizontally by half its measured width. The 4dp baseline
            // shift roughly centers it vertically in the circle.
            canvas.drawText(label, cx - dayPaint.measureText(label) / 2f, cy + dp(4f), dayPaint)
        }
    }

    private fun dp(v: Float): Float = v * resources.displayMetrics.density
    private fun sp(v: Float): Float = v * resources.displayMetrics.scaledDensity
}
