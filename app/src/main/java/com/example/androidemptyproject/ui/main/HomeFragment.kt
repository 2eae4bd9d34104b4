/*
 * Builds the home tab: it draws the tab background and promo banner, shows a dated greeting, and
 * wires shortcut tiles that either start another activity or ask the hosting MainActivity to
 * switch tabs. A water-type dropdown shows a seasonal bait tip from BaitSeasonRepository, and the
 * chosen type is saved in JournalPrefs so the dropdown reopens on it. The repository is loaded in
 * onViewCreated before the tip is first computed. Each onResume reloads journal totals, the latest
 * trip, this month's catch, the top species and today's air index into the view inside a
 * coroutine.
 */
package com.example.androidemptyproject.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.JournalAnalytics
import com.example.androidemptyproject.encyclopedia.BaitSeasonRepository
import com.example.androidemptyproject.ui.bait.GearChecklistActivity
import com.example.androidemptyproject.ui.bait.MixCalculatorActivity
import com.example.androidemptyproject.ui.journal.OutingTimerActivity
import com.example.androidemptyproject.ui.journal.TripEditorActivity
import com.example.androidemptyproject.ui.shore.ShoreChartActivity
import com.example.androidemptyproject.ui.widget.TabVisuals
import com.example.androidemptyproject.util.DailyAirForceIndex
import com.example.androidemptyproject.util.JournalPrefs
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class HomeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabVisuals.bindBackground(view, R.drawable.bg_tab_home)
        val promoRoot = view.findViewById<View>(R.id.tab_banner)
        TabVisuals.bindImmersiveBanner(promoRoot, R.drawable.img_tab_promo_home, R.string.banner_home_title, R.string.banner_home_sub)
        TabVisuals.applyImmersiveBreakout(requireActivity(), promoRoot)
        val context = requireContext()
        // Loaded here, before setupBaitTip, because refreshBaitTip reads the current season and
        // tip from this repository straight away.
        BaitSeasonRepository.load(context)

        // With Locale.CHINA the EEEE field gives the Chinese weekday name, so the greeting starts
        // with the month, day and weekday.
        val date = SimpleDateFormat("M月d日 EEEE", Locale.CHINA).format(Date())
        view.findViewById<TextView>(R.id.greeting).text = "$date · 今天想试试哪一套饵方？"
        setupBaitTip(view)

        // Safe cast: if the host is not a MainActivity, the tab-switching shortcuts do nothing,
        // while the shortcuts that start activities still work.
        val activity = activity as? MainActivity
        view.findViewById<TextView>(R.id.shortcut_log).setOnClickListener {
            startActivity(TripEditorActivity.intent(context))
        }
        view.findViewById<TextView>(R.id.shortcut_bait).setOnClickListener {
            activity?.switchToTab(R.id.tab_center)
        }
        view.findViewById<TextView>(R.id.shortcut_wiki).setOnClickListener {
            activity?.switchToTab(R.id.tab_category)
        }
        view.findViewById<TextView>(R.id.shortcut_log_tab).setOnClickListener {
            activity?.switchToTab(R.id.tab_discover)
        }
        view.findViewById<TextView>(R.id.shortcut_calc).setOnClickListener {
            startActivity(Intent(context, MixCalculatorActivity::class.java))
        }
        view.findViewById<TextView>(R.id.shortcut_gear).setOnClickListener {
            startActivity(Intent(context, GearChecklistActivity::class.java))
        }
        view.findViewById<TextView>(R.id.shortcut_timer).setOnClickListener {
            startActivity(OutingTimerActivity.intent(context))
        }
        view.findViewById<TextView>(R.id.shortcut_chart).setOnClickListener {
            startActivity(ShoreChartActivity.intent(context))
        }
        // Opens the same tab as the bait shortcut above.
        view.findViewById<MaterialButton>(R.id.btn_open_bait_tab).setOnClickListener {
            activity?.switchToTab(R.id.tab_center)
        }
    }

    /**
     * Stats are reloaded on every resume, so changes made while another screen was in front show
     * up on return.
     */
    override fun onResume() {
        super.onResume()
        refreshStats()
    }

    private fun refreshStats() {
        // Returns early when the fragment has no view; the root is captured before launching so
        // every lookup below uses that same view.
        val root = view ?: return
        lifecycleScope.launch {
            val repo = journalRepository(requireContext())
            val summary = repo.summary()
            root.findViewById<TextView>(R.id.stat_trips).text = summary.tripCount.toString()
            root.findViewById<TextView>(R.id.stat_fish).text = summary.totalFish.toString()
            // Keeps one decimal place in the default locale, e.g. 12.345 kg shows as 12.3.
            root.findViewById<TextView>(R.id.stat_weight).text =
                String.format("%.1f", summary.totalWeightKg)
            val recent = root.findViewById<TextView>(R.id.recent_trip)
            // The first trip returned is shown as the latest one; with no trips, the label is
            // hidden rather than left with old text.
            val lastTrip = repo.getTrips(false).firstOrNull()
            if (lastTrip != null) {
                recent.visibility = View.VISIBLE
                // A blank spot name falls back to the placeholder label.
                val name = lastTrip.spotNameSnapshot.ifBlank { "未命名钓点" }
                val dateStr = SimpleDateFormat("M月d日", Locale.CHINA).format(Date(lastTrip.dateMillis))
                recent.text = "最近一次：$name · $dateStr"
            } else {
                recent.visibility = View.GONE
            }

            val bundle = repo.loadJournalBundle()
            val dash = JournalAnalytics.monthDashboard(bundle.trips, bundle.catchesByTrip)
            root.findViewById<TextView>(R.id.home_month_catch).text =
                getString(R.string.home_month_catch_format, dash.totalFish)
            // Catches from all trips are flattened into one list; the first pair returned is taken
            // as the top species, its first value being the name and its second the count.
            val topSpecies = JournalAnalytics.speciesComposition(bundle.catchesByTrip.values.flatten()).firstOrNull()
            root.findViewById<TextView>(R.id.home_top_species).text =
                if (topSpecies != null) {
                    getString(R.string.home_top_species_format, topSpecies.first)
                } else {
                    getString(R.string.home_top_species_none)
                }
            // The count is appended only after the text is set, so the no-species message never
            // gets a count suffix.
            if (topSpecies != null) {
                root.findViewById<TextView>(R.id.home_top_species).append(
                    " · ${topSpecies.second}尾"
                )
            }

            // One value drives the label, the progress bar position and the hint, so all three
            // stay consistent.
            val airIndex = DailyAirForceIndex.indexForToday()
            root.findViewById<TextView>(R.id.air_index_value).text =
                getString(R.string.home_air_index_value, airIndex)
            root.findViewById<ProgressBar>(R.id.air_index_bar).progress = airIndex
            root.findViewById<TextView>(R.id.air_index_tip).text = DailyAirForceIndex.hint(airIndex)
        }
    }

    private fun setupBaitTip(root: View) {
        val context = requireContext()
        val waterInput = root.findViewById<MaterialAutoCompleteTextView>(R.id.memo_water)
        // Each pair is the key stored in JournalPrefs and the label shown in the dropdown;
        // matching uses the label, persistence uses the key.
        val waterItems = listOf("wild" to "野钓", "pit" to "黑坑", "reservoir" to "水库", "river" to "江河")
        val waterLabels = waterItems.map { it.second }

        waterInput.setAdapter(
            ArrayAdapter(context, android.R.layout.simple_list_item_1, waterLabels)
        )
        // An unknown stored key gives -1, and coerceAtLeast(0) falls back to the first item.
        // Passing false to setText stops the dropdown from filtering and popping up.
        val defaultIndex = waterItems.indexOfFirst { it.first == JournalPrefs.memoWater }
        waterInput.setText(waterLabels[defaultIndex.coerceAtLeast(0)], false)

        val tipView = root.findViewById<TextView>(R.id.memo_tip)
        waterInput.setOnItemClickListener { _, _, _, _ ->
            refreshBaitTip(waterItems, waterLabels, waterInput, tipView)
        }
        // Run once directly so a tip shows before the user picks anything.
        refreshBaitTip(waterItems, waterLabels, waterInput, tipView)
    }

    private fun refreshBaitTip(
        waterItems: List<Pair<String, String>>,
        waterLabels: List<String>,
        waterInput: MaterialAutoCompleteTextView,
        tipView: TextView
    ) {
        val label = waterInput.text?.toString().orEmpty()
        // Maps the visible label back to its key, e.g. "水库" is at index 2, giving "reservoir"; a
        // label that is not in the list gives -1 and falls back to "wild".
        val waterType = waterItems[waterLabels.indexOf(label).coerceAtLeast(0)].first
        // Saving here lets setupBaitTip preselect this type the next time the view is created.
        JournalPrefs.memoWater = waterType
        val season = BaitSeasonRepository.currentSeasonId()
        val tip = BaitSeasonRepository.tip(season, waterType)
        tipView.text = "${tip.message}\n${getString(R.string.home_bait_state)}：${tip.baitState}"
    }
}
