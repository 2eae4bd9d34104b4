/*
 * Builds a statistics screen from journal trips and their catches, laid out under a toolbar that
 * closes the screen. onCreate inflates the stats layout, looks up each section's view once and
 * hands those views to loadAll. loadAll runs in a lifecycle coroutine: it reads trips, catches
 * grouped by trip and a summary from the repository, then fills the summary line, season goal,
 * spot ranking, bait chart, month calendar, records and time-period bars in turn. The goal dialog
 * writes new goals to JournalPrefs and then calls loadAll again, so every section is recomputed
 * and redrawn.
 */
package com.example.androidemptyproject.ui.journal

import android.os.Bundle
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.JournalAnalytics
import com.example.androidemptyproject.util.JournalPrefs
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

class StatsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.stats_review_title)
        toolbar.setNavigationOnClickListener { finish() }

        // With attachToRoot set to true, inflate returns the content container, and the lookups
        // below search the children just inflated into it.
        val content = layoutInflater.inflate(R.layout.activity_stats_jiyue, findViewById(R.id.content), true)
        val summaryHead = content.findViewById<TextView>(R.id.summary_head)
        val periodBars = content.findViewById<LinearLayout>(R.id.period_bars)
        val spotRows = content.findViewById<LinearLayout>(R.id.spot_rank_rows)
        val baitChart = content.findViewById<JournalHorizontalBarView>(R.id.bait_chart)
        val calendarDots = content.findViewById<JournalCalendarDotsView>(R.id.calendar_dots)
        val recordCards = content.findViewById<TextView>(R.id.record_cards)
        val seasonGoalDetail = content.findViewById<TextView>(R.id.season_goal_detail)

        content.findViewById<TextView>(R.id.btn_edit_goals).setOnClickListener {
            // Passes the same view references as the first load, so a save redraws the sections
            // already on screen instead of building new ones.
            showGoalDialog { loadAll(summaryHead, periodBars, spotRows, baitChart, calendarDots, recordCards, seasonGoalDetail) }
        }

        loadAll(summaryHead, periodBars, spotRows, baitChart, calendarDots, recordCards, seasonGoalDetail)
    }

    /**
     * Builds two digit-only fields filled with the current goals; onSaved runs only from the
     * confirm button, and cancel leaves JournalPrefs unchanged.
     */
    private fun showGoalDialog(onSaved: () -> Unit) {
        val input = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
        }
        val trips = EditText(this).apply {
            hint = "目标出钓次数"
            setText(JournalPrefs.seasonGoalTrips.toString())
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
        }
        val fish = EditText(this).apply {
            hint = "目标鱼获尾数"
            setText(JournalPrefs.seasonGoalFish.toString())
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
        }
        input.addView(trips)
        input.addView(fish)
        // On confirm, blank text or a number too large for Int makes toIntOrNull return null, so
        // the goals fall back to 12 trips and 60 fish.
        AlertDialog.Builder(this)
            .setTitle(R.string.season_goal_edit)
            .setView(input)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                JournalPrefs.seasonGoalTrips = trips.text.toString().toIntOrNull() ?: 12
                JournalPrefs.seasonGoalFish = fish.text.toString().toIntOrNull() ?: 60
                onSaved()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * Each call launches a new coroutine on lifecycleScope. The row containers are cleared before
     * rows are added, so repeated calls replace rows rather than append duplicates.
     */
    private fun loadAll(
        summaryHead: TextView,
        periodBars: LinearLayout,
        spotRows: LinearLayout,
        baitChart: JournalHorizontalBarView,
        calendarDots: JournalCalendarDotsView,
        recordCards: TextView,
        seasonGoalDetail: TextView,
    ) {
        lifecycleScope.launch {
            val repo = journalRepository(this@StatsActivity)
            val bundle = repo.loadJournalBundle()
            val trips = bundle.trips
            val byTripId = bundle.catchesByTrip
            val summary = repo.summary()

            summaryHead.text =
                "出钓 ${summary.tripCount} 次 · 累计 ${summary.totalFish} 尾 · 总重 ${"%.1f".format(summary.totalWeightKg)} kg"

            // The string format pairs progress.first with the trip goal and progress.second with
            // the fish goal.
            val seasonStart = JournalAnalytics.seasonStartMillis()
            val progress = JournalAnalytics.seasonProgress(trips, byTripId, seasonStart)
            seasonGoalDetail.text = getString(
                R.string.season_goal_format,
                progress.first,
                JournalPrefs.seasonGoalTrips,
                progress.second,
                JournalPrefs.seasonGoalFish,
            )

            spotRows.removeAllViews()
            // Shows at most the first eight rankings. A spot's minutes come only from ended trips,
            // and a blank spot name is mapped to the same placeholder label that the ranking uses.
            JournalAnalytics.spotRankings(trips, byTripId).take(8).forEach { (name, sessions, fish) ->
                // Fish per hour over the ended trips at this spot
                val durationMin = trips.filter { it.status == "ended" && it.spotNameSnapshot.ifBlank { "未标注矶位" } == name }
                    .sumOf { it.durationMinutes }
                val hours = durationMin / 60.0
                // For example, 9 fish over 150 minutes gives 2.5 hours and 3.6 fish per hour. With
                // zero minutes, the raw fish count is shown instead, which avoids dividing by
                // zero.
                val efficiency = if (hours > 0) fish / hours else fish.toDouble()
                spotRows.addView(
                    TextView(this@StatsActivity).apply {
                        text = "$name · $sessions 次 · $fish 尾 · 效率 ${"%.1f".format(efficiency)} 尾/时"
                        setPadding(0, 0, 0, 12)
                    },
                )
            }

            baitChart.setData(JournalAnalytics.baitRankings(trips, byTripId))

            // Calendar.MONTH is zero-based, and the same value goes to both the view and the day
            // lookup, so the two agree on which month is shown.
            val cal = java.util.Calendar.getInstance()
            calendarDots.setMonth(
                cal.get(java.util.Calendar.YEAR),
                cal.get(java.util.Calendar.MONTH),
                JournalAnalytics.calendarDaysWithTrips(trips, cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH)),
            )

            val records = JournalAnalytics.recordStats(trips, byTripId)
            recordCards.text = buildString {
                append(getString(R.string.stats_record_longest, records.longestMinutes))
                appendLine()
                append(getString(R.string.stats_record_max_fish, records.maxFishInTrip))
                appendLine()
                append(getString(R.string.stats_record_max_weight, records.maxWeightKg))
            }

            // Counts only ended trips per time period, with blank periods grouped under a
            // placeholder. The groups are sorted so that the busiest period comes first.
            val grouped = trips.filter { it.status == "ended" }.groupBy { it.timePeriod.ifBlank { "未标注" } }
            val counts = grouped.mapValues { it.value.size }.entries.sortedByDescending { it.value }
            // Bars are scaled to the largest count. For counts 5 and 3, the bars fill 5/5 and 3/5.
            // The floor of 1 keeps max from ever being zero.
            val maxCount = counts.maxOfOrNull { it.value }?.coerceAtLeast(1) ?: 1
            periodBars.removeAllViews()
            counts.forEach { (period, count) ->
                periodBars.addView(
                    LinearLayout(this@StatsActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        setPadding(0, 0, 0, 10)
                        addView(
                            TextView(this@StatsActivity).apply {
                                // Labels that contain 夜 get a moon mark after them.
                                text = period + (if (period.contains("夜")) " ☾" else "") + " · $count 次"
                            },
                        )
                        addView(
                            ProgressBar(this@StatsActivity, null, android.R.attr.progressBarStyleHorizontal).apply {
                                max = maxCount
                                this.progress = count
                            },
                        )
                    },
                )
            }
        }
    }
}
