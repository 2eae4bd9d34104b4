/*
 * Shows the user's fishing trips as a list grouped by spot name, under a dashboard of month,
 * season and chart figures, with filter chips and quick buttons that open other screens. Each
 * onResume calls load, which fetches the journal bundle in the lifecycle scope, stores trips and
 * catches in fields, and builds a summary string per trip in tripMeta. It then runs bindDashboard
 * and then applyFilter. A chip tap only reruns applyFilter on the cached fields, so it refilters
 * without reloading. GroupedTripAdapter flattens the sorted spot groups into header and trip rows
 * and reads each trip's summary from its own copy of tripMeta.
 */
package com.example.androidemptyproject.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.JournalAnalytics
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.ui.bait.SpotListActivity
import com.example.androidemptyproject.ui.journal.JournalBarChartView
import com.example.androidemptyproject.ui.journal.JournalHorizontalBarView
import com.example.androidemptyproject.ui.journal.OutingTimerActivity
import com.example.androidemptyproject.ui.journal.StatsActivity
import com.example.androidemptyproject.ui.journal.TripDetailActivity
import com.example.androidemptyproject.ui.journal.TripEditorActivity
import com.example.androidemptyproject.ui.widget.TabVisuals
import com.example.androidemptyproject.util.JournalPrefs
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class LogFragment : Fragment() {

    /**
     * Last loaded trips; empty until the first load finishes, so nothing is listed before then.
     */
    private var allTrips = listOf<TripEntity>()
    /**
     * Catches keyed by trip id; a trip missing from this map is treated as having no catches.
     */
    private var catchesByTrip: Map<Long, List<CatchEntity>> = emptyMap()
    /**
     * Summary text per trip id, cleared and rebuilt on every load, then copied into the adapter by
     * applyFilter.
     */
    private val tripMeta = mutableMapOf<Long, String>()
    /**
     * Current chip key; "all" and any key not matched in applyFilter show every trip. It is kept
     * across reloads, so onResume keeps the last chosen filter.
     */
    private var filter = "all"
    /**
     * Assigned in onViewCreated; applyFilter is reached only from onResume or a chip tap, both
     * after that point.
     */
    private lateinit var adapter: GroupedTripAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_log, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        TabVisuals.bindBackground(view, R.drawable.bg_tab_log)
        TabVisuals.bindImmersiveBanner(
            view.findViewById(R.id.tab_banner),
            R.drawable.img_tab_promo_log,
            R.string.banner_log_title,
            R.string.banner_log_sub,
        )
        TabVisuals.applyImmersiveBreakout(requireActivity(), view.findViewById(R.id.tab_banner))
        // The empty state's primary button opens the same editor as the FAB.
        TabVisuals.setupEmptyState(
            view.findViewById(R.id.empty_panel),
            illustrationRes = R.drawable.img_empty_log,
            title = getString(R.string.empty_log_title),
            message = getString(R.string.empty_log_message),
            chipLabels = listOf("行程时长", "收获统计", "勋章成长"),
            primaryText = getString(R.string.empty_log_primary),
            secondaryText = null,
            onPrimary = { openEditor() },
        )

        val recycler = view.findViewById<RecyclerView>(R.id.list)
        // Starts with no rows; submit fills it once load has data. A tapped trip opens its detail
        // screen by id.
        adapter = GroupedTripAdapter(emptyList()) { trip ->
            startActivity(TripDetailActivity.intent(requireContext(), trip.id))
        }
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter

        val filtersRow = view.findViewById<LinearLayout>(R.id.filters)
        // Each pair maps a chip label to a filter key; the keys must match the branches in
        // applyFilter.
        val options = listOf("全部" to "all", "本月" to "month", "已结束" to "ended", "草稿" to "draft")
        // Chips are inflated each time the view is created; a tap only sets filter and refilters
        // the cached trips.
        options.forEach { (label, value) ->
            val chip = layoutInflater.inflate(R.layout.item_filter_chip, filtersRow, false) as TextView
            chip.text = label
            chip.setOnClickListener {
                filter = value
                applyFilter()
            }
            filtersRow.addView(chip)
        }

        setupQuickAction(view, R.id.btn_spots, getString(R.string.log_spots)) {
            startActivity(Intent(requireContext(), SpotListActivity::class.java))
        }
        setupQuickAction(view, R.id.btn_stats, getString(R.string.log_review_entry)) {
            startActivity(Intent(requireContext(), StatsActivity::class.java))
        }
        setupQuickAction(view, R.id.btn_timer, getString(R.string.outing_timer_short)) {
            startActivity(OutingTimerActivity.intent(requireContext()))
        }

        view.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            openEditor()
        }
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    private fun openEditor() {
        startActivity(TripEditorActivity.intent(requireContext()))
    }

    /**
     * Clears the selected state of all three quick buttons, selects the tapped one, then runs its
     * action.
     */
    private fun setupQuickAction(root: View, btnId: Int, label: String, onClick: () -> Unit) {
        val btn = root.findViewById<TextView>(btnId)
        btn.text = label
        btn.setOnClickListener {
            listOf(R.id.btn_spots, R.id.btn_stats, R.id.btn_timer).forEach { id ->
                root.findViewById<TextView>(id).isSelected = false
            }
            btn.isSelected = true
            // Posted on the button so the highlight is a 280 ms flash rather than a lasting
            // selection.
            btn.postDelayed({ btn.isSelected = false }, 280)
            onClick()
        }
    }

    private fun load() {
        // The coroutine is tied to the fragment's lifecycle, so it is cancelled if the fragment is
        // destroyed mid-load.
        lifecycleScope.launch {
            val repo = requireContext().journalRepository()
            val bundle = repo.loadJournalBundle()
            allTrips = bundle.trips
            catchesByTrip = bundle.catchesByTrip
            tripMeta.clear()
            allTrips.forEach { trip ->
                val catches = catchesByTrip[trip.id].orEmpty()
                val fish = catches.sumOf { it.count }
                // totalWeightKg wins when present; otherwise single weight times count, with a
                // missing single weight counted as 0. Example: total null, single 1.2, count 3
                // gives 3.6 kg.
                val weight = catches.sumOf { it.totalWeightKg ?: (it.singleWeightKg ?: 0.0) * it.count }
                val dur = if (trip.durationMinutes > 0) " · 计时 ${trip.durationMinutes} 分" else ""
                // Example: 5 fish, 3.6 kg and 90 minutes give "5 尾 · 3.6 kg · 计时 90 分"; a duration
                // of 0 drops the timer part.
                tripMeta[trip.id] = "$fish 尾 · ${"%.1f".format(weight)} kg$dur"
            }
            // Both steps read the fields assigned just above, so they run only after the bundle is
            // stored.
            bindDashboard()
            applyFilter()
        }
    }

    private fun bindDashboard() {
        // The view can be gone when the load coroutine resumes; skip binding then.
        val root = view ?: return
        val card = root.findViewById<View>(R.id.journal_dashboard)
        val hasEnded = allTrips.any { it.status == "ended" }
        card.visibility = View.VISIBLE
        val summary = JournalAnalytics.monthDashboard(allTrips, catchesByTrip)
        root.findViewById<TextView>(R.id.month_summary).text = getString(
            R.string.month_summary_format,
            summary.tripCount,
            summary.totalFish,
            "%.1f".format(summary.hours),
            "%.1f".format(summary.fishPerHour),
        )
        val seasonStart = JournalAnalytics.seasonStartMillis()
        // Trips and fish counted from the season start, shown against the goals held in
        // JournalPrefs.
        val (sTrips, sFish) = JournalAnalytics.seasonProgress(allTrips, catchesByTrip, seasonStart)
        root.findViewById<TextView>(R.id.season_goal_line).text = getString(
            R.string.season_goal_format,
            sTrips,
            JournalPrefs.seasonGoalTrips,
            sFish,
            JournalPrefs.seasonGoalFish,
        )
        // Charts are only shown once at least one trip has ended
        if (!hasEnded) {
            // INVISIBLE keeps each chart's space in the layout while its placeholder text shows.
            root.findViewById<TextView>(R.id.charts_empty_hint).visibility = View.VISIBLE
            listOf(
                R.id.chart_trips_6m,
                R.id.chart_species,
                R.id.chart_period,
            ).forEach { root.findViewById<View>(it).visibility = View.INVISIBLE }
            listOf(
                R.id.chart_trips_empty,
                R.id.chart_species_empty,
                R.id.chart_period_empty,
            ).forEach { root.findViewById<TextView>(it).visibility = View.VISIBLE }
            // Returning here skips setData, so the charts keep whatever data they were last given.
            return
        }
        // These views are reused across loads, so this branch must undo every visibility change
        // made by the empty branch.
        root.findViewById<TextView>(R.id.charts_empty_hint).visibility = View.GONE
        listOf(
            R.id.chart_trips_6m,
            R.id.chart_species,
            R.id.chart_period,
        ).forEach { root.findViewById<View>(it).visibility = View.VISIBLE }
        listOf(
            R.id.chart_trips_empty,
            R.id.chart_species_empty,
            R.id.chart_period_empty,
        ).forEach { root.findViewById<TextView>(it).visibility = View.GONE }

        root.findViewById<JournalBarChartView>(R.id.chart_trips_6m).setData(
            JournalAnalytics.last6MonthTripCounts(allTrips),
        )
        root.findViewById<JournalHorizontalBarView>(R.id.chart_species).setData(
            JournalAnalytics.speciesComposition(catchesByTrip.values.flatten()),
        )
        root.findViewById<JournalBarChartView>(R.id.chart_period).setData(
            JournalAnalytics.periodEfficiency(allTrips, catchesByTrip),
        )
    }

    private fun applyFilter() {
        val root = view ?: return
        val trips = when (filter) {
            "month" -> {
                // Keeps trips whose date falls in the current calendar year and month in the
                // device's default time zone.
                val now = Calendar.getInstance()
                val y = now.get(Calendar.YEAR)
                val m = now.get(Calendar.MONTH)
                allTrips.filter {
                    val c = Calendar.getInstance().apply { timeInMillis = it.dateMillis }
                    c.get(Calendar.YEAR) == y && c.get(Calendar.MONTH) == m
                }
            }
            "ended" -> allTrips.filter { it.status == "ended" }
            "draft" -> allTrips.filter { it.status == "draft" }
            else -> allTrips
        }
        // groupBy keeps trip order inside each group; toSortedMap orders spot names by natural
        // string order, and blank names share one unlabeled group.
        val grouped = trips.groupBy { trip ->
            trip.spotNameSnapshot.ifBlank { getString(R.string.log_group_unlabeled) }
        }.toSortedMap()
        // Meta must be set before submit, because submit's notifyDataSetChanged triggers binds
        // that read it.
        adapter.setMeta(tripMeta)
        adapter.submit(grouped)
        val hasAnyTrips = allTrips.isNotEmpty()
        val hasTrips = hasAnyTrips && trips.isNotEmpty()
        val emptyPanel = root.findViewById<View>(R.id.empty_panel)
        root.findViewById<RecyclerView>(R.id.list).visibility = if (hasTrips) View.VISIBLE else View.GONE
        // Tells apart having no trips at all, which shows the starter message, from a filter that
        // matches none.
        when {
            !hasAnyTrips -> {
                emptyPanel.visibility = View.VISIBLE
                // The nullable lookup lets the panel lack a message view without failing.
                emptyPanel.findViewById<TextView?>(R.id.empty_message)?.text =
                    getString(R.string.empty_log_message)
            }
            trips.isEmpty() -> {
                emptyPanel.visibility = View.VISIBLE
                emptyPanel.findViewById<TextView?>(R.id.empty_message)?.text =
                    getString(R.string.log_list_no_data)
            }
            else -> emptyPanel.visibility = View.GONE
        }
    }

    /**
     * Adapter that shows spot headers followed by that spot's trips in one flat list.
     */
    private class GroupedTripAdapter(
        private var groups: List<Pair<String, List<TripEntity>>>,
        private val onClick: (TripEntity) -> Unit,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Fixed date pattern; only digit rendering follows the default locale.
         */
        private val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        private var rows = emptyList<Row>()
        private val metaMap = mutableMapOf<Long, String>()

        /**
         * Copies the map, so load clearing tripMeta does not empty what the adapter is showing.
         */
        fun setMeta(meta: Map<Long, String>) {
            metaMap.clear()
            metaMap.putAll(meta)
        }

        /**
         * Example: {"A": [t1, t2], "B": [t3]} gives Header A, t1, t2, Header B, t3, five rows.
         */
        fun submit(grouped: Map<String, List<TripEntity>>) {
            val built = mutableListOf<Row>()
            grouped.forEach { (spot, trips) ->
                built += Row.Header(spot)
                trips.forEach { built += Row.Trip(it, "") }
            }
            rows = built
            // Every row is rebound, since no diff of old and new rows is computed.
            notifyDataSetChanged()
        }

        /**
         * Type 0 means header and 1 means trip; onCreateViewHolder must use the same numbers.
         */
        override fun getItemViewType(position: Int): Int =
            if (rows[position] is Row.Header) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == 0) {
                HeaderVH(inflater.inflate(R.layout.item_log_header, parent, false))
            } else {
                TripVH(inflater.inflate(R.layout.item_trip_shore, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The casts hold because getItemViewType chose the holder type from this same row.
            when (val row = rows[position]) {
                is Row.Header -> (holder as HeaderVH).title.text = row.title
                is Row.Trip -> {
                    val vh = holder as TripVH
                    val t = row.entity
                    vh.date.text = fmt.format(Date(t.dateMillis))
                    vh.spot.text = t.spotNameSnapshot.ifBlank { "—" }
                    vh.catchesSummary.text = metaMap[t.id].orEmpty()
                    // The bite badge is added only for a positive score.
                    val biteBadge = if (t.biteScore > 0) " · 咬口${t.biteScore}" else ""
                    vh.meta.text = "时段 ${t.timePeriod} · ${t.status}$biteBadge"
                    // Set on every bind because holders are recycled for other trips.
                    vh.itemView.setOnClickListener { onClick(t) }
                }
            }
        }

        override fun getItemCount(): Int = rows.size

        /**
         * A header carries the spot title; a trip row carries its entity.
         */
        private sealed class Row {
            data class Header(val title: String) : Row()
            data class Trip(val entity: TripEntity, val meta: String) : Row()
        }

        /**
         * Looks up the title view once per holder.
         */
        class HeaderVH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.header_title)
        }

        /**
         * Looks up the four trip text views once per holder rather than on each bind.
         */
        class TripVH(v: View) : RecyclerView.ViewHolder(v) {
            val date: TextView = v.findViewById(R.id.date)
            val spot: TextView = v.findViewById(R.id.spot)
            val catchesSummary: TextView = v.findViewById(R.id.catches_summary)
            val meta: TextView = v.findViewById(R.id.meta)
        }
    }
}
