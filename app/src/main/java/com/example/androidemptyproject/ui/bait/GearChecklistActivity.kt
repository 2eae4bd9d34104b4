/*
 * Shows a packing checklist of gear entries, reading them from the repository and first seeding it
 * from a bundled JSON asset when it holds none. The activity keeps an in-memory list, `items`,
 * that mirrors the stored state. The initial load, each toggle and the reset all write to the
 * repository first, then replace `items`, pass it to the adapter and recompute progress. The
 * adapter never changes its own rows; it only reports checkbox changes through its callback. The
 * done button closes the screen only when every item is checked.
 */
package com.example.androidemptyproject.ui.bait

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.GearCheckEntity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Pre-trip gear checklist.
 *
 * Seeds the list from `assets/gear_checklist.json` when the repository has no
 * entries yet, persists each check through the repository and shows the
 * packing progress.
 */
class GearChecklistActivity : AppCompatActivity() {

    private lateinit var progressText: TextView
    private lateinit var progressBar: LinearProgressIndicator
    private lateinit var adapter: GearAdapter
    /**
     * Snapshot of the stored entries. It is replaced as a whole after each write, so the adapter
     * and the progress bar read the same list.
     */
    private var items: List<GearCheckEntity> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gear_checklist)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        progressText = findViewById(R.id.progress_text)
        progressBar = findViewById(R.id.progress_bar)
        val recycler = findViewById<RecyclerView>(R.id.list)
        // The toggle runs in lifecycleScope and awaits the repository write before rebuilding
        // `items`. Only the entry with the matching id is copied with the new flag; every other
        // entry keeps its existing object.
        adapter = GearAdapter { id, checked -> lifecycleScope.launch {
            val repo = journalRepository(this@GearChecklistActivity)
            repo.setGearChecked(id, checked)
            // Update the local copy to match the stored state.
            items = items.map { if (it.id == id) it.copy(checked = checked) else it }
            adapter.submit(items)
            refreshProgress()
        } }
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        findViewById<TextView>(R.id.btn_reset).setOnClickListener { lifecycleScope.launch {
            val repo = journalRepository(this@GearChecklistActivity)
            // Items are written one at a time, and `items` is cleared only after all the writes
            // have returned.
            items.forEach { repo.setGearChecked(it.id, false) }
            items = items.map { it.copy(checked = false) }
            adapter.submit(items)
            refreshProgress()
        } }
        findViewById<MaterialButton>(R.id.btn_done).setOnClickListener {
            // With an empty list, both the count and the size are 0, so the message reports
            // everything checked and the activity finishes.
            val checked = items.count { it.checked }
            val msg = if (checked == items.size) "全部已勾选，放心出发！" else "还有 ${items.size - checked} 项未勾选"
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            if (checked == items.size) finish()
        }

        loadItems()
    }

    private fun loadItems() {
        lifecycleScope.launch {
            val repo = journalRepository(this@GearChecklistActivity)
            var loaded = repo.getGearChecks()
            // Seeding runs only when the repository returns no entries. The list is then read
            // again, so `items` holds the stored entries rather than the unsaved objects built in
            // the loop.
            if (loaded.isEmpty()) {
                // First-launch seed from assets/gear_checklist.json.
                val str = assets.open("gear_checklist.json").bufferedReader().use { it.readText() }
                val obj = JSONObject(str)
                val arr = obj.getJSONArray("items")
                // The array index becomes sortOrder, which keeps the asset's order; for example,
                // the third JSON entry gets sortOrder 2.
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val entity = GearCheckEntity(
                        label = o.getString("label"),
                        category = o.getString("category"),
                        sortOrder = i
                    )
                    repo.saveGearCheck(entity)
                }
                loaded = repo.getGearChecks()
            }
            items = loaded
            adapter.submit(items)
            refreshProgress()
        }
    }

    private fun refreshProgress() {
        // coerceAtLeast(1) keeps the bar's maximum above zero; with no items the text reads 0 / 1.
        val total = items.size.coerceAtLeast(1)
        val done = items.count { it.checked }
        progressText.text = "已打包 $done / $total"
        progressBar.max = total
        progressBar.setProgressCompat(done, true)
    }

    private class GearAdapter(private val onToggle: (Long, Boolean) -> Unit) :
        RecyclerView.Adapter<GearAdapter.VH>() {
        private var rows: List<GearCheckEntity> = emptyList()
        /**
         * Every row is rebound on each submit, because notifyDataSetChanged carries no per-item
         * diff.
         */
        fun submit(list: List<GearCheckEntity>) { rows = list; notifyDataSetChanged() }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_gear_check, parent, false)
            return VH(view)
        }
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = rows[position]
            holder.label.text = item.label
            holder.category.text = item.category
            // The old listener is removed before setting isChecked. Otherwise, binding a recycled
            // row would call onToggle for the item that row showed before.
            holder.check.setOnCheckedChangeListener(null)
            holder.check.isChecked = item.checked
            holder.check.setOnCheckedChangeListener { _, isChecked -> onToggle(item.id, isChecked) }
            // Tapping anywhere on the row flips the checkbox, which fires the listener above and
            // so reaches onToggle just as a direct tap on the box does.
            holder.itemView.setOnClickListener {
                holder.check.isChecked = !holder.check.isChecked
            }
        }
        override fun getItemCount(): Int = rows.size
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val check: CheckBox = v.findViewById(R.id.check)
            val label: TextView = v.findViewById(R.id.label)
            val category: TextView = v.findViewById(R.id.category)
        }
    }
}
