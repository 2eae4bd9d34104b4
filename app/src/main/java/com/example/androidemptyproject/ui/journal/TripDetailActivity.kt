/*
 * Shows one fishing trip from the journal repository: a header, summary stats, attribute chips, a
 * per-species bar chart, the catch rows, and up to six other ended trips at the same spot.
 * onCreate reads the trip id from the intent, inflates the detail layout into the content
 * container of the toolbar screen, and wires the edit and delete buttons. load fills every view
 * inside a lifecycleScope coroutine. onResume calls load again, so changes made in the editor
 * appear on return. Both row lists are cleared before they are refilled, so repeated loads do not
 * duplicate rows.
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
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 钓行详情：展示行程信息、渔获列表，以及同一水域的最近钓行。
 *
 * 通过 [intent] 的 id extra 传入 tripId；onResume 重新加载。
 */
class TripDetailActivity : AppCompatActivity() {

    /**
     * Set once in onCreate from the intent extra, with 0L as the fallback when the extra is
     * missing. Editing, deleting and every load use this id.
     */
    private var tripId: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before the listeners are attached and before load(root) runs, because both use
        // tripId.
        tripId = intent.getLongExtra(EXTRA_ID, 0L)
        setContentView(R.layout.activity_simple_toolbar)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.trip_detail_title)
        toolbar.setNavigationOnClickListener { finish() }
        // With attachToRoot true, inflate returns the content container itself, not the inflated
        // layout. findViewById still reaches the child views because it searches descendants.
        // onResume passes the inflated child instead.
        val root = layoutInflater.inflate(
            R.layout.activity_trip_detail,
            findViewById(R.id.content),
            true,
        )
        // The editor gets only the id. The detail views are refreshed by load in onResume when
        // this screen comes back.
        root.findViewById<View>(R.id.btn_edit).setOnClickListener {
            startActivity(TripEditorActivity.intent(this, tripId))
        }
        root.findViewById<View>(R.id.btn_delete).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.trip_detail_delete_title)
                .setMessage(R.string.trip_detail_delete_message)
                .setPositiveButton(R.string.common_confirm) { _, _ ->
                    lifecycleScope.launch {
                        val repo = journalRepository(this@TripDetailActivity)
                        repo.deleteTrip(tripId)
                        finish()
                    }
                }
                .setNegativeButton(R.string.common_cancel, null)
                .show()
        }
        load(root)
    }

    /**
     * onResume also runs right after onCreate, so the first display calls load twice. Both passes
     * produce the same views because the lists are cleared each time.
     */
    override fun onResume() {
        super.onResume()
        // If the content container has no child yet, nothing is loaded.
        val root = findViewById<ViewGroup>(R.id.content)?.getChildAt(0) ?: return
        load(root)
    }

    private fun load(root: View) {
        lifecycleScope.launch {
            val repo = journalRepository(this@TripDetailActivity)
            // When no trip is found, the coroutine ends and the views keep their current or
            // layout-default values.
            val withCatches = repo.getTripWithCatches(tripId) ?: return@launch
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val trip = withCatches.trip
            val spotName = trip.spotNameSnapshot
            val dateLabel = dateFormat.format(Date(trip.dateMillis))
            val timeLabel = trip.timePeriod.ifBlank { getString(R.string.spot_value_none) }
            // Any status other than "ended" is shown as draft.
            val statusText = if (trip.status == "ended") {
                getString(R.string.trip_status_ended)
            } else {
                getString(R.string.trip_status_draft)
            }

            // 工具栏标题显示水域名，为空时显示详情页标题。
            findViewById<MaterialToolbar>(R.id.toolbar).title =
                spotName.ifBlank { getString(R.string.trip_detail_title) }

            root.findViewById<TextView>(R.id.trip_hero_title).text =
                spotName.ifBlank { getString(R.string.spot_value_none) }
            root.findViewById<TextView>(R.id.trip_hero_subtitle).text = getString(
                R.string.trip_hero_subtitle_format,
                dateLabel,
                timeLabel,
                statusText,
            )

            // 汇总数字取自渔获记录。
            val speciesCount = withCatches.catches.map { it.species }.distinct().count { it.isNotBlank() }
            val fishCount = withCatches.catches.sumOf { it.count }
            root.findViewById<TextView>(R.id.stat_duration).text = trip.durationMinutes.toString()
            root.findViewById<TextView>(R.id.stat_species).text = speciesCount.toString()
            root.findViewById<TextView>(R.id.stat_fish).text = fishCount.toString()
            // A score of 0 or less is treated as not set, here and in the bite chip below.
            root.findViewById<TextView>(R.id.stat_bite).text =
                if (trip.biteScore > 0) trip.biteScore.toString()
                else getString(R.string.trip_bite_not_set)

            bindAttr(root, R.id.chip_spot, R.string.trip_detail_attr_spot, trip.spotNameSnapshot)
            bindAttr(root, R.id.chip_method, R.string.trip_detail_attr_method, trip.method)
            bindAttr(root, R.id.chip_bait, R.string.trip_detail_attr_bait, trip.bait)
            bindAttr(root, R.id.chip_period, R.string.trip_detail_attr_period, trip.timePeriod)

            // Computed here but bound last, through the bite chip.
            val biteChipValue =
                if (trip.biteScore > 0) getString(R.string.trip_bite_star_format, trip.biteScore)
                else getString(R.string.trip_bite_not_set)
            bindAttr(root, R.id.chip_weather, R.string.trip_weather_hint, trip.weather)
            bindAttr(root, R.id.chip_tide, R.string.trip_tide_hint, trip.tide)
            bindAttr(root, R.id.chip_wind, R.string.trip_wind_hint, trip.wind)
            bindAttr(root, R.id.chip_bite, R.string.trip_bite_hint, biteChipValue)

            root.findViewById<TextView>(R.id.trip_remark).text =
                trip.remark.ifBlank { getString(R.string.trip_detail_note_empty) }

            // 按品种汇总渔获数量，按数量降序以横向柱状图展示。
            val speciesTotals = withCatches.catches
                .groupBy { it.species.ifBlank { getString(R.string.spot_value_none) } }
                .mapValues { (_, items) -> items.sumOf { it.count } }
                .toList()
                .sortedByDescending { it.second }
            val speciesChart = root.findViewById<JournalHorizontalBarView>(R.id.species_chart)
            val speciesEmpty = root.findViewById<TextView>(R.id.species_empty)
            // The chart and the empty text are shown exclusively, so one is always gone.
            if (speciesTotals.isEmpty()) {
                speciesChart.visibility = View.GONE
                speciesEmpty.visibility = View.VISIBLE
            } else {
                speciesChart.visibility = View.VISIBLE
                speciesEmpty.visibility = View.GONE
                speciesChart.setData(speciesTotals)
            }

            // 渔获列表。
            val catchesList = root.findViewById<LinearLayout>(R.id.catches_list)
            val catchesEmpty = root.findViewById<TextView>(R.id.catches_empty)
            // Clears rows from an earlier load before rebuilding.
            catchesList.removeAllViews()
            if (withCatches.catches.isEmpty()) {
                catchesEmpty.visibility = View.VISIBLE
                catchesList.visibility = View.GONE
            } else {
                catchesEmpty.visibility = View.GONE
                catchesList.visibility = View.VISIBLE
                val inflater = LayoutInflater.from(this@TripDetailActivity)
                withCatches.catches.forEach { catch ->
                    val item = inflater.inflate(R.layout.item_trip_catch_row, catchesList, false)
                    item.findViewById<TextView>(R.id.catch_species).text =
                        catch.species.ifBlank { getString(R.string.spot_value_none) }
                    // A null weight shows the not-set text. Otherwise it is formatted with one
                    // decimal in the default locale, so 1.25 becomes "1.3 kg".
                    val weightLabel = catch.totalWeightKg?.let {
                        String.format("%.1f kg", it)
                    } ?: getString(R.string.condition_not_set)
                    item.findViewById<TextView>(R.id.catch_meta).text = getString(
                        R.string.trip_catch_row_meta,
                        catch.count,
                        weightLabel,
                    )
                    item.findViewById<TextView>(R.id.catch_released).visibility =
                        if (catch.released) View.VISIBLE else View.GONE
                    catchesList.addView(item)
                }
            }

            // 同一水域的已结束钓行，按时间降序展示最多 6 条。
            val bundle = repo.loadJournalBundle()
            val otherTrips = bundle.trips
                .filter {
                    // Excludes the trip being shown. The spotName.isNotBlank() check stops trips
                    // without a spot name from matching each other.
                    it.id != tripId &&
                        it.status == "ended" &&
                        it.spotNameSnapshot == spotName &&
                        spotName.isNotBlank()
                }
                .sortedByDescending { it.dateMillis }
                .take(6)

            val historyList = root.findViewById<LinearLayout>(R.id.spot_history_list)
            val historyEmpty = root.findViewById<TextView>(R.id.spot_history_empty)
            // Cleared for the same reason as the catch list.
            historyList.removeAllViews()
            if (otherTrips.isEmpty()) {
                historyEmpty.visibility = View.VISIBLE
                historyList.visibility = View.GONE
            } else {
                historyEmpty.visibility = View.GONE
                historyList.visibility = View.VISIBLE
                val inflater = LayoutInflater.from(this@TripDetailActivity)
                otherTrips.forEach { trip ->
                    val item = inflater.inflate(R.layout.item_spot_trip_history, historyList, false)
                    // A trip with no entry gets an empty list, which yields a count of 0 and no
                    // species summary.
                    val history = bundle.catchesByTrip[trip.id].orEmpty()
                    val catchCount = history.sumOf { it.count }
                    // Keeps the first three distinct species in record order, joined with "、".
                    val speciesSummary = history.map { it.species }.distinct().take(3).joinToString("、")
                    // Becomes an empty string when there are no species names, so the catch line
                    // then shows only the count.
                    val catchSummary = if (speciesSummary.isBlank()) "" else " · $speciesSummary"
                    item.findViewById<TextView>(R.id.trip_date).text =
                        dateFormat.format(Date(trip.dateMillis))
                    item.findViewById<TextView>(R.id.trip_meta).text = getString(
                        R.string.spot_trip_row,
                        trip.timePeriod.ifBlank { getString(R.string.spot_value_none) },
                        trip.durationMinutes,
                        getString(R.string.trip_status_ended),
                    )
                    item.findViewById<TextView>(R.id.trip_catch).text = getString(
                        R.string.spot_trip_catch,
                        catchCount,
                        catchSummary,
                    )
                    item.setOnClickListener {
                        // Opens another detail screen on top of this one for the tapped trip. Each
                        // tap stacks a new instance.
                        startActivity(TripDetailActivity.intent(this@TripDetailActivity, trip.id))
                    }
                    historyList.addView(item)
                }
            }
        }
    }

    /**
     * 绑定属性 chip 的标签和值；值为空白时显示占位文本。
     */
    private fun bindAttr(root: View, chipId: Int, labelRes: Int, value: String) {
        // Each chip view must contain attr_label and attr_value children. A blank value shows the
        // placeholder.
        val chip = root.findViewById<View>(chipId)
        chip.findViewById<TextView>(R.id.attr_label).setText(labelRes)
        chip.findViewById<TextView>(R.id.attr_value).text =
            value.ifBlank { getString(R.string.spot_value_none) }
    }

    companion object {
        /** tripId 通过 Intent extra 传入。 */
        private const val EXTRA_ID = "id"

        /**
         * Builds the launch intent carrying tripId under EXTRA_ID. It is also used here to open
         * the history rows.
         */
        fun intent(context: Context, tripId: Long): Intent =
            Intent(context, TripDetailActivity::class.java).putExtra(EXTRA_ID, tripId)
    }
}
