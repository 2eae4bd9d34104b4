/*
 * Shows the harvest stats detail screen. onCreate builds the toolbar shell and range chips, then
 * load reads the journal bundle in lifecycleScope and caches trips and catches in fields. Both
 * bindTripList and bindAnalytics read only those cached fields, so they must run after the fields
 * are set. A chip click changes `range` and rebuilds only the analytics, so the trip list stays as
 * first built. Callers use the companion's intent(), because the extra key is private.
 */
package com.example.androidemptyproject.ui.journal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.HarvestRange
import com.example.androidemptyproject.data.HarvestSummary
import com.example.androidemptyproject.data.JournalAnalytics
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Lists this month's ended trips, filtered by the intent extra, above charts and advice. Only the
 * species chart follows the range chips.
 */
class HarvestStatsDetailActivity : AppCompatActivity() {
    /**
     * The selected chip's range. It starts at MONTH, so setupRangeChips marks the month chip
     * selected on first build.
     */
    private var range = HarvestRange.MONTH
    private var allTrips: List<TripEntity> = emptyList()
    /**
     * Keyed by trip id. Every lookup uses orEmpty, so a trip with no entry counts as zero catches.
     */
    private var catchesByTrip: Map<Long, List<CatchEntity>> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.stats_detail_title)
        toolbar.setNavigationOnClickListener { finish() }
        // attachToRoot is true, so the detail layout goes straight into the shell's content
        // container. The window-wide findViewById calls that follow run after this.
        layoutInflater.inflate(R.layout.activity_harvest_stats_detail, findViewById(R.id.content), true)
        setupRangeChips()
        load()
    }

    /**
     * Rebuilds the chip row from scratch. removeAllViews keeps a second call from adding duplicate
     * chips.
     */
    private fun setupRangeChips() {
        val row = findViewById<LinearLayout>(R.id.range_chips)
        row.removeAllViews()
        val options = listOf(
            getString(R.string.stats_range_month) to HarvestRange.MONTH,
            getString(R.string.stats_range_30d) to HarvestRange.LAST_30D,
            getString(R.string.stats_range_all) to HarvestRange.ALL,
        )
        options.forEachIndexed { index, (label, r) ->
            val chip = layoutInflater.inflate(R.layout.item_filter_chip, row, false) as TextView
            chip.text = label
            chip.isSelected = r == range
            // A width of 0 with weight 1 splits the row equally among the three chips. Every chip
            // but the last gets a 6dp end margin, which is 12px at density 2.0.
            chip.layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f,
            ).also { lp ->
                if (index < options.lastIndex) {
                    lp.marginEnd = (6 * resources.displayMetrics.density).toInt()
                }
            }
            chip.setOnClickListener {
                range = r
                // Selection is reset by view identity, so only the clicked chip stays selected.
                for (i in 0 until row.childCount) {
                    row.getChildAt(i).isSelected = row.getChildAt(i) == chip
                }
                bindAnalytics()
            }
            row.addView(chip)
        }
    }

    private fun load() {
        // lifecycleScope cancels this coroutine when the activity is destroyed, so no binding runs
        // on a dead activity. The fields are assigned before either bind, because both read them.
        lifecycleScope.launch {
            val repo = journalRepository(this@HarvestStatsDetailActivity)
            val bundle = repo.loadJournalBundle()
            allTrips = bundle.trips
            catchesByTrip = bundle.catchesByTrip
            bindTripList()
            bindAnalytics()
        }
    }

    /**
     * The pattern keeps month and day only, so a trip on 5 March shows as "03-05". The list only
     * holds current-month trips.
     */
    private val dayFmt = SimpleDateFormat("MM-dd", Locale.CHINA)

    /**
     * Compares calendar year and month in the default time zone against now. A trip from this same
     * month a year earlier fails the year check. Its status must equal "ended" exactly.
     */
    private fun monthEndedTrips(): List<TripEntity> {
        val cal = Calendar.getInstance()
        val y = cal.get(Calendar.YEAR)
        val m = cal.get(Calendar.MONTH)
        return allTrips.filter { trip ->
            val tc = Calendar.getInstance().apply { timeInMillis = trip.dateMillis }
            tc.get(Calendar.YEAR) == y && tc.get(Calendar.MONTH) == m && trip.status == "ended"
        }
    }

    private fun bindTripList() {
        // A missing extra becomes "". Like "outings" or any unknown value, it falls to the else
        // branches: outings title, no filtering.
        val filter = intent.getStringExtra(EXTRA_FILTER).orEmpty()
        findViewById<TextView>(R.id.tv_filter_title).text = when (filter) {
            FILTER_CATCH -> getString(R.string.stats_filter_catch)
            FILTER_BLANK -> getString(R.string.stats_filter_blank)
            else -> getString(R.string.stats_filter_outings)
        }
        val container = findViewById<LinearLayout>(R.id.trip_list)
        container.removeAllViews()
        val trips = monthEndedTrips().filter { trip ->
            val n = catchesByTrip[trip.id].orEmpty().sumOf { it.count }
            when (filter) {
                FILTER_CATCH -> n > 0
                FILTER_BLANK -> n == 0
                else -> true
            }
        }
        // An empty result shows one placeholder line instead of rows and stops.
        if (trips.isEmpty()) {
            container.addView(
                TextView(this).apply {
                    text = getString(R.string.chart_no_data)
                    setTextColor(getColor(R.color.text_secondary))
                },
            )
            return
        }
        val inf = LayoutInflater.from(this)
        for (trip in trips) {
            val row = inf.inflate(android.R.layout.simple_list_item_2, container, false)
            row.findViewById<TextView>(android.R.id.text1).text = dayFmt.format(Date(trip.dateMillis))
            val n = catchesByTrip[trip.id].orEmpty().sumOf { it.count }
            row.findViewById<TextView>(android.R.id.text2).text = "$n 尾"
            container.addView(row)
        }
    }

    private fun bindAnalytics() {
        // The range filter applies here. Species composition receives the flattened catches of
        // only the range-filtered trips, and trips without entries add nothing.
        val trips = JournalAnalytics.filterTrips(allTrips, range)
        val summary = JournalAnalytics.harvestSummary(trips, catchesByTrip)
        findViewById<JournalBarChartView>(R.id.chart_fish_6m).setData(
            JournalAnalytics.last6MonthFishCounts(allTrips, catchesByTrip),
        )
        findViewById<JournalBarChartView>(R.id.chart_weight_6m).setData(
            JournalAnalytics.last6MonthWeightKg(allTrips, catchesByTrip),
        )
        val catchesInRange = trips.flatMap { catchesByTrip[it.id].orEmpty() }
        findViewById<JournalHorizontalBarView>(R.id.chart_species).setData(
            JournalAnalytics.speciesComposition(catchesInRange),
        )
        bindAdvice(summary)
    }

    /**
     * Rebuilt on every analytics bind, that is on load and on each chip click. An empty advice
     * list leaves one placeholder line.
     */
    private fun bindAdvice(summary: HarvestSummary) {
        val container = findViewById<LinearLayout>(R.id.advice_list)
        container.removeAllViews()
        val advice = JournalAnalytics.harvestAdvice(allTrips, catchesByTrip)
        if (advice.isEmpty()) {
            container.addView(
                TextView(this).apply {
                    text = getString(R.string.chart_no_data)
                    setTextColor(getColor(R.color.text_secondary))
                },
            )
            return
        }
        val inf = LayoutInflater.from(this)
        for (card in advice) {
            val v = inf.inflate(R.layout.item_harvest_advice, container, false)
            v.findViewById<TextView>(R.id.title).text = card.title
            v.findViewById<TextView>(R.id.conclusion).text = card.detail
            // card.action is passed as the argument to the stats_advice_try format string.
            v.findViewById<TextView>(R.id.next_try).text =
                getString(R.string.stats_advice_try, card.action)
            val btn = v.findViewById<MaterialButton>(R.id.btn_decision)
            // The button is shown and wired only when fromDecision is set. It opens MainActivity
            // with "extra_tab" set to the home tab id.
            if (card.fromDecision) {
                btn.visibility = View.VISIBLE
                btn.setOnClickListener {
                    startActivity(
                        Intent(this, MainActivity::class.java)
                            .putExtra(MainActivity.EXTRA_TAB, R.id.tab_home),
                    )
                }
            }
            container.addView(v)
        }
    }

    /**
     * EXTRA_FILTER is private, so intent() is the only way shown to set the filter. Pass one of
     * the FILTER_ constants.
     */
    companion object {
        private const val EXTRA_FILTER = "filter"
        const val FILTER_OUTINGS = "outings"
        const val FILTER_CATCH = "catch"
        const val FILTER_BLANK = "blank"

        fun intent(context: Context, filter: String): Intent =
            Intent(context, HarvestStatsDetailActivity::class.java).putExtra(EXTRA_FILTER, filter)
    }
}
