/*
 * Loads the journal's trips and catches each time the screen resumes, caches them in two fields,
 * and then shows either an empty panel or three tappable gauges. The load runs in a
 * lifecycle-bound coroutine and calls bindUi once the cached fields are filled. The gauge counts
 * come from JournalAnalytics.monthTripGauges. Each gauge opens the stats detail screen with its
 * own filter, while the floating button and the empty panel's primary button both open the entry
 * screen.
 */
package com.example.androidemptyproject.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.JournalAnalytics
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.ui.journal.HarvestEntryActivity
import com.example.androidemptyproject.ui.journal.HarvestStatsDetailActivity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.launch

/** 本月の釣行ゲージを表示する。 */
class HarvestStatsFragment : Fragment() {

    /**
     * Last loaded snapshot, replaced together with catchesByTrip on each load; bindUi reads only
     * these fields.
     */
    private var allTrips: List<TripEntity> = emptyList()
    private var catchesByTrip: Map<Long, List<CatchEntity>> = emptyMap()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_harvest_stats, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // One shared lambda, so both buttons start the same entry screen.
        val openEntry = { startActivity(HarvestEntryActivity.intent(requireContext())) }
        view.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { openEntry() }
        view.findViewById<MaterialButton>(R.id.btn_empty_primary).setOnClickListener { openEntry() }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume means entries saved in the entry screen appear when the user
        // returns here.
        load()
    }

    private fun load() {
        // The coroutine follows the fragment's lifecycle rather than the view's, so it can finish
        // after the view is gone.
        lifecycleScope.launch {
            val repo = requireContext().journalRepository()
            val bundle = repo.loadJournalBundle()
            allTrips = bundle.trips
            catchesByTrip = bundle.catchesByTrip
            bindUi()
        }
    }

    private fun bindUi() {
        // With no view (see load), nothing is bound and the cached data waits for the next resume.
        val root = view ?: return
        // The gauges appear only once at least one trip has status "ended"; with none (no trips, or
        // only drafts), the empty panel shows instead.
        val hasEnded = allTrips.any { it.status == "ended" }
        val emptyPanel = root.findViewById<View>(R.id.empty_panel)
        val gaugePanel = root.findViewById<View>(R.id.gauge_panel)
        if (!hasEnded) {
            emptyPanel.visibility = View.VISIBLE
            gaugePanel.visibility = View.GONE
            return
        }
        emptyPanel.visibility = View.GONE
        gaugePanel.visibility = View.VISIBLE

        val gauges = JournalAnalytics.monthTripGauges(allTrips, catchesByTrip)
        bindGauge(
            root,
            R.id.gauge_outings,
            getString(R.string.stats_gauge_outings),
            gauges.outingCount,
        ) { openDetail(HarvestStatsDetailActivity.FILTER_OUTINGS) }
        bindGauge(
            root,
            R.id.gauge_catch,
            getString(R.string.stats_gauge_catch),
            gauges.withCatchCount,
        ) { openDetail(HarvestStatsDetailActivity.FILTER_CATCH) }
        bindGauge(
            root,
            R.id.gauge_blank,
            getString(R.string.stats_gauge_blank),
            gauges.blankCount,
        ) { openDetail(HarvestStatsDetailActivity.FILTER_BLANK) }
    }

    /**
     * The label and value ids are looked up inside the given gauge, so the same child ids can
     * repeat across all three gauges.
     */
    private fun bindGauge(
        root: View,
        gaugeId: Int,
        label: String,
        value: Int,
        onClick: () -> Unit,
    ) {
        val gauge = root.findViewById<View>(gaugeId)
        gauge.findViewById<TextView>(R.id.label).text = label
        gauge.findViewById<TextView>(R.id.value).text = value.toString()
        // setOnClickListener replaces the previous listener, so repeated binds on resume do not
        // stack clicks.
        gauge.setOnClickListener { onClick() }
    }

    private fun openDetail(filter: String) {
        startActivity(HarvestStatsDetailActivity.intent(requireContext(), filter))
    }
}
