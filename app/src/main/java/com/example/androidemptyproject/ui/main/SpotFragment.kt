/*
 * Lists the user's spots, each card showing how many ended trips used that spot and how many fish
 * those trips caught. load runs on every resume. It reads spots, ended trips and all catches from
 * the repository, builds tripStats, then hands the spots to the adapter. The adapter pulls each
 * card's numbers through statsProvider, which reads tripStats when binding. The floating button
 * and the empty panel's primary button both open the spot editor.
 */
package com.example.androidemptyproject.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.ui.adapters.SpotAdapter
import com.example.androidemptyproject.ui.adapters.SpotCardStats
import com.example.androidemptyproject.ui.spot.SpotDetailActivity
import com.example.androidemptyproject.ui.spot.SpotEditorActivity
import com.example.androidemptyproject.ui.widget.TabVisuals
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.launch

class SpotFragment : Fragment() {
    /**
     * Assigned in onViewCreated, which runs before onResume, so load never sees it uninitialised.
     */
    private lateinit var adapter: SpotAdapter
    /**
     * Replaced as a whole on each load and keyed by spot id.
     */
    private var tripStats: Map<Long, SpotCardStats> = emptyMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_spot, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabVisuals.bindBackground(view, R.drawable.bg_tab_spot)
        TabVisuals.bindBanner(
            view.findViewById(R.id.tab_banner),
            R.drawable.img_tab_promo_spot,
            R.string.banner_spot_title,
            R.string.banner_spot_sub,
            hero = true,
        )
        // Shared by the empty-state button and the floating action button.
        val openEditor = { startActivity(SpotEditorActivity.intent(requireContext())) }
        TabVisuals.setupEmptyState(
            root = view.findViewById(R.id.empty_panel),
            illustrationRes = R.drawable.img_empty_spot,
            title = getString(R.string.empty_spot_title),
            message = getString(R.string.empty_spot_message),
            chipLabels = listOf("水深底质", "饵料经验", "出钓评分"),
            primaryText = getString(R.string.empty_spot_primary),
            onPrimary = openEditor,
        )
        val list = view.findViewById<RecyclerView>(R.id.list)
        adapter = SpotAdapter(
            emptyList(),
            statsProvider = { spot -> tripStats[spot.id] ?: SpotCardStats(0, 0) },
            onClick = { spot -> startActivity(SpotDetailActivity.intent(requireContext(), spot.id)) },
        )
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        view.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            openEditor()
        }
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load() {
        // Tied to the fragment's lifecycle, so the coroutine is cancelled when the fragment is
        // destroyed.
        lifecycleScope.launch {
            val repo = requireContext().journalRepository()
            val spots = repo.getSpots()
            // Only ended trips count, so catches from drafts never reach tripIds below.
            val endedTrips = repo.getTrips(endedOnly = true)
            val allCatches = repo.allCatches()
            // Per spot: number of its trips and total fish caught on those trips
            tripStats = spots.associate { spot ->
                val myTrips = endedTrips.filter { it.spotId == spot.id }
                // A set gives quick membership checks in the catch filter below.
                val tripIds = myTrips.map { it.id }.toSet()
                // Sums counts, not catch records. Example: a spot with trips 4 and 9 and catches
                // (trip 4, count 2), (trip 9, count 3) and (trip 11, count 5) gets trips = 2 and
                // fish = 5.
                val fishCount = allCatches.filter { it.tripId in tripIds }.sumOf { it.count }
                spot.id to SpotCardStats(
                    trips = myTrips.size,
                    fish = fishCount,
                )
            }
            // Submitted after tripStats is reassigned, so cards bound from this list read the new
            // numbers.
            adapter.submit(spots)
            val isEmpty = spots.isEmpty()
            // view can be null if the view was destroyed while the coroutine ran; the ?. then
            // skips the visibility update.
            view?.findViewById<View>(R.id.empty_panel)?.visibility =
                if (isEmpty) View.VISIBLE else View.GONE
            view?.findViewById<RecyclerView>(R.id.list)?.visibility =
                if (isEmpty) View.GONE else View.VISIBLE
        }
    }
}
