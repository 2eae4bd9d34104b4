/*
 * Shows one fishing spot's attributes, trip statistics and recent trip history, with buttons to
 * edit the spot or start a trip there. onCreate reads the spot id from the launching intent and
 * inflates the detail layout into the toolbar frame. onResume passes that inflated view to load,
 * which runs in lifecycleScope and fills the views from the journal repository. Because binding
 * happens only in load, the history rows are cleared and rebuilt on every resume.
 */
package com.example.androidemptyproject.ui.spot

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
import com.example.androidemptyproject.ui.journal.TripDetailActivity
import com.example.androidemptyproject.ui.journal.TripEditorActivity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class SpotDetailActivity : AppCompatActivity() {

    /**
     * Stays 0 if the launching intent carries no EXTRA_ID value.
     */
    private var spotId: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        spotId = intent.getLongExtra(EXTRA_ID, 0L)
        setContentView(R.layout.activity_simple_toolbar)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.banner_spot_title)
        toolbar.setNavigationOnClickListener { finish() }
        // With attachToRoot true, inflate returns the content frame, not the detail layout;
        // onResume later reaches the detail layout as the frame's first child.
        val root = layoutInflater.inflate(
            R.layout.activity_spot_detail,
            findViewById(R.id.content),
            true,
        )
        root.findViewById<View>(R.id.btn_edit).setOnClickListener {
            startActivity(SpotEditorActivity.intent(this, spotId))
        }
        root.findViewById<View>(R.id.btn_trip).setOnClickListener {
            startActivity(TripEditorActivity.intent(this, spotId = spotId))
        }
    }

    /**
     * Loads on every resume (the first load included) so changes made in the spot or trip editor
     * show on return. The first child of the content frame is the detail layout inflated in onCreate.
     */
    override fun onResume() {
        super.onResume()
        findViewById<ViewGroup>(R.id.content)?.getChildAt(0)?.let { load(it) }
    }

    private fun load(root: View) {
        lifecycleScope.launch {
            val repo = journalRepository()
            // If no spot comes back, nothing is bound and the views keep whatever they showed
            // before.
            val spot = repo.getSpot(spotId) ?: return@launch
            findViewById<MaterialToolbar>(R.id.toolbar).title = spot.name
            root.findViewById<TextView>(R.id.spot_title).text = spot.name
            // Only non-blank parts are joined. For example, waterType "A", depth "3m" and a blank
            // bottom give "A · 水深 3m". If all three are blank, the none string is shown.
            root.findViewById<TextView>(R.id.spot_subtitle).text =
                listOfNotNull(
                    spot.waterType.takeIf(String::isNotBlank),
                    spot.depth.takeIf(String::isNotBlank)?.let { "水深 $it" },
                    spot.bottom.takeIf(String::isNotBlank),
                ).joinToString(" · ").ifBlank { getString(R.string.spot_value_none) }

            bindAttr(root, R.id.chip_water, R.string.spot_attr_water, spot.waterType)
            bindAttr(root, R.id.chip_depth, R.string.spot_attr_depth, spot.depth)
            bindAttr(root, R.id.chip_bottom, R.string.spot_attr_bottom, spot.bottom)
            bindAttr(root, R.id.chip_bait, R.string.spot_attr_bait, spot.bait)
            bindAttr(root, R.id.chip_season, R.string.spot_attr_season, spot.season)
            root.findViewById<TextView>(R.id.spot_note).text =
                spot.note.ifBlank { getString(R.string.spot_detail_note_empty) }

            // Sorted newest first so that take(12) below keeps the twelve most recent trips.
            val trips = repo.tripsForSpot(spotId).sortedByDescending { it.dateMillis }
            // Stats only count finished trips; drafts are still listed in the history
            var totalFish = 0
            trips.forEach { t ->
                if (t.status == "ended") {
                    // Each ended trip is fetched on its own to sum its catch counts. A trip the
                    // repository can't return adds 0.
                    totalFish += repo.getTripWithCatches(t.id)?.catches?.sumOf { it.count } ?: 0
                }
            }
            root.findViewById<TextView>(R.id.stat_trips).text =
                trips.count { it.status == "ended" }.toString()
            root.findViewById<TextView>(R.id.stat_fish).text = totalFish.toString()
            root.findViewById<TextView>(R.id.stat_rating).text =
                if (spot.rating > 0f) "%.1f".format(spot.rating) else getString(R.string.spot_rating_unset)

            val historyList = root.findViewById<LinearLayout>(R.id.history_list)
            val empty = root.findViewById<TextView>(R.id.history_empty)
            // Clears the rows from the previous load so repeated resumes don't stack duplicate
            // history.
            historyList.removeAllViews()
            if (trips.isEmpty()) {
                empty.visibility = View.VISIBLE
                historyList.visibility = View.GONE
                return@launch
            }
            empty.visibility = View.GONE
            historyList.visibility = View.VISIBLE
            val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val inflater = LayoutInflater.from(this@SpotDetailActivity)
            // At most 12 rows are built, and each row makes its own catch lookup.
            trips.take(12).forEach { summary ->
                val row = inflater.inflate(R.layout.item_spot_trip_history, historyList, false)
                val full = repo.getTripWithCatches(summary.id)
                val fish = full?.catches?.sumOf { it.count } ?: 0
                // Up to three distinct species in catch order. The string is empty when the trip
                // or its catches are missing.
                val species = full?.catches?.map { it.species }?.distinct()?.take(3)?.joinToString("、").orEmpty()
                row.findViewById<TextView>(R.id.trip_date).text = dateFmt.format(Date(summary.dateMillis))
                row.findViewById<TextView>(R.id.trip_meta).text = getString(
                    R.string.spot_trip_row,
                    summary.timePeriod.ifBlank { "未标注" },
                    summary.durationMinutes,
                    if (summary.status == "ended") "已结束" else "草稿",
                )
                row.findViewById<TextView>(R.id.trip_catch).text = getString(
                    R.string.spot_trip_catch,
                    fish,
                    if (species.isBlank()) "" else " · $species",
                )
                row.setOnClickListener {
                    startActivity(TripDetailActivity.intent(this@SpotDetailActivity, summary.id))
                }
                historyList.addView(row)
            }
        }
    }

    /**
     * Each chip holds its own attr_label and attr_value, so the lookups are scoped to that chip. A
     * blank value shows the none string.
     */
    private fun bindAttr(root: View, chipId: Int, labelRes: Int, value: String) {
        val chip = root.findViewById<View>(chipId)
        chip.findViewById<TextView>(R.id.attr_label).setText(labelRes)
        chip.findViewById<TextView>(R.id.attr_value).text =
            value.ifBlank { getString(R.string.spot_value_none) }
    }

    companion object {
        private const val EXTRA_ID = "id"
        fun intent(context: Context, spotId: Long): Intent =
            Intent(context, SpotDetailActivity::class.java).putExtra(EXTRA_ID, spotId)
    }
}
