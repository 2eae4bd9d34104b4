/*
 * Runs the bait tab. The view setup decorates the screen, shows today's quiz prompt, wires the
 * shore-journal, quiz and calculator buttons, and builds two filter chips. Each chip stores its
 * key in `filter` and calls `bindList`, which puts the matching adapter on the single RecyclerView
 * and fills it, either synchronously from the presets or through a coroutine from the journal
 * repository. `onResume` calls `bindList` again with the current filter, so the list is refilled
 * whenever the fragment comes back to the foreground.
 */
package com.example.androidemptyproject.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.BaitRecipeEntity
import com.example.androidemptyproject.encyclopedia.BaitPreset
import com.example.androidemptyproject.encyclopedia.BaitPresetRepository
import com.example.androidemptyproject.encyclopedia.QuizRepository
import com.example.androidemptyproject.ui.bait.BaitRecipeDetailActivity
import com.example.androidemptyproject.ui.bait.MixCalculatorActivity
import com.example.androidemptyproject.ui.journal.QuizActivity
import com.example.androidemptyproject.ui.shore.ShoreJournalActivity
import com.example.androidemptyproject.ui.widget.TabVisuals
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.launch

class BaitFragment : Fragment() {

    /**
     * Both adapters are created once per fragment instance and outlive each view, which is why
     * `onDestroyView` clears the list's adapter.
     */
    private val presetAdapter = PresetAdapter { openPreset(it) }
    private val mineAdapter = MineAdapter { openMine(it) }
    /**
     * Holds either "preset" or "mine". `bindList` treats any value other than "mine" as presets.
     * The field is not written to the saved state, so only the fragment instance keeps the choice
     * across view recreation.
     */
    private var filter = "preset"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_bait, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabVisuals.bindBackground(view, R.drawable.bg_tab_bait)
        TabVisuals.bindImmersiveBanner(
            view.findViewById(R.id.tab_banner),
            R.drawable.img_tab_promo_bait,
            R.string.banner_bait_title,
            R.string.banner_bait_sub,
        )
        TabVisuals.applyImmersiveBreakout(
            requireActivity(),
            view.findViewById(R.id.tab_banner),
        )

        view.findViewById<View>(R.id.btn_shore_journal).setOnClickListener {
            startActivity(ShoreJournalActivity.intent(requireContext()))
        }
        // The repository is loaded before `questionForToday` is read from it.
        QuizRepository.load(requireContext())
        view.findViewById<TextView>(R.id.quiz_preview).text = QuizRepository.questionForToday().prompt
        view.findViewById<TextView>(R.id.btn_quiz).setOnClickListener {
            startActivity(Intent(requireContext(), QuizActivity::class.java))
        }

        // Loaded here, before the first `bindList` call reads `getRecipes`.
        BaitPresetRepository.load(requireContext())

        val list = view.findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.isNestedScrollingEnabled = false
        // Switching filters replaces the adapter and its row count, so the list is not declared
        // fixed-size.
        list.setHasFixedSize(false)
        list.adapter = presetAdapter

        val filters = view.findViewById<ViewGroup>(R.id.bait_filters)
        // Each pair gives the chip's shown label and the key that `bindList` compares. Chips are
        // inflated without being attached and are then added in list order.
        listOf("预设配方" to "preset", "我的配方" to "mine").forEach { (label, key) ->
            val chip = layoutInflater.inflate(R.layout.item_filter_chip, filters, false) as TextView
            chip.text = label
            chip.setOnClickListener {
                filter = key
                bindList(list)
            }
            filters.addView(chip)
        }

        view.findViewById<FloatingActionButton>(R.id.fab_calc).setOnClickListener {
            startActivity(Intent(requireContext(), MixCalculatorActivity::class.java))
        }

        // The first bind uses whatever `filter` already holds, so a recreated view reopens on the
        // previously chosen source.
        bindList(list)
    }

    /** Detaches the adapters kept in fields, so they don't hold the destroyed list's observer. */
    override fun onDestroyView() {
        view?.findViewById<RecyclerView>(R.id.list)?.adapter = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // On first display this runs right after `onViewCreated`, so the list is bound twice. On
        // later resumes, such as returning from a detail screen, the "mine" rows are fetched
        // again.
        view?.findViewById<RecyclerView>(R.id.list)?.let { bindList(it) }
    }

    private fun bindList(list: RecyclerView) {
        if (filter == "mine") {
            list.adapter = mineAdapter
            // The adapter is attached before the fetch completes, so it first shows the rows from
            // its previous submit (empty the first time) until the query returns.
            lifecycleScope.launch {
                mineAdapter.submit(requireContext().journalRepository().getBaitRecipes())
            }
        } else {
            list.adapter = presetAdapter
            presetAdapter.submit(BaitPresetRepository.getRecipes())
        }
    }

    private fun openPreset(p: BaitPreset) {
        startActivity(BaitRecipeDetailActivity.preset(requireContext(), p.id))
    }

    private fun openMine(e: BaitRecipeEntity) {
        startActivity(BaitRecipeDetailActivity.mine(requireContext(), e.id))
    }

    /**
     * Every `submit` replaces all rows and redraws the whole list, with no item-level diffing.
     */
    private class PresetAdapter(
        private val onClick: (BaitPreset) -> Unit,
    ) : RecyclerView.Adapter<PresetAdapter.VH>() {

        private var rows: List<BaitPreset> = emptyList()

        fun submit(list: List<BaitPreset>) {
            rows = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_bait_recipe, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val e = rows[position]
            holder.name.text = e.name
            // Fields are joined with " · ". For example, target "A", season "B" and ratio 1.2
            // produce "A · B · 饵水比 1.2".
            holder.meta.text = "${e.targetFish} · ${e.season} · 饵水比 ${e.waterRatio}"
            // A summary that is empty or only whitespace falls back to the full steps text.
            holder.steps.text = e.summary.ifBlank { e.steps }
            // Set on every bind because holders are recycled. The lambda must capture this row,
            // not the first one bound to the holder.
            holder.itemView.setOnClickListener { onClick(e) }
        }

        override fun getItemCount() = rows.size

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.name)
            val meta: TextView = v.findViewById(R.id.meta)
            val steps: TextView = v.findViewById(R.id.steps)
        }
    }

    /**
     * Uses the same row layout as the presets. It differs in always showing the full steps and in
     * using a shorter ratio label.
     */
    private class MineAdapter(
        private val onClick: (BaitRecipeEntity) -> Unit,
    ) : RecyclerView.Adapter<MineAdapter.VH>() {

        private var rows: List<BaitRecipeEntity> = emptyList()

        fun submit(list: List<BaitRecipeEntity>) {
            rows = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_bait_recipe, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val e = rows[position]
            holder.name.text = e.name
            holder.meta.text = "${e.targetFish} · ${e.season} · 比 ${e.waterRatio}"
            holder.steps.text = e.steps
            holder.itemView.setOnClickListener { onClick(e) }
        }

        override fun getItemCount() = rows.size

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.name)
            val meta: TextView = v.findViewById(R.id.meta)
            val steps: TextView = v.findViewById(R.id.steps)
        }
    }
}
