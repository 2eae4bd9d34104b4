/*
 * Shows the bait experiments as a list, rebuilt from the journal repository every time the screen
 * resumes, so experiments added or changed elsewhere appear on return. Reload sorts entries into
 * open, then concluded, and swaps between an empty-state view and the RecyclerView. Tapping a row
 * hands that experiment's id to the detail screen. The empty-state button and the floating button
 * both open the create screen.
 */
package com.example.androidemptyproject.ui.experiment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.BaitExperimentEntity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.launch

class BaitExperimentListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        val bar = findViewById<MaterialToolbar>(R.id.toolbar)
        bar.title = getString(R.string.exp_list_title)
        bar.setNavigationOnClickListener { finish() }
        // The body layout is attached to the shared toolbar shell's content container
        // (attachToRoot true), so later findViewById calls can reach its views.
        layoutInflater.inflate(
            R.layout.activity_bait_experiment_list,
            findViewById(R.id.content),
            true,
        )
        val openCreate = { startActivity(Intent(this, BaitExperimentCreateActivity::class.java)) }
        findViewById<MaterialButton>(R.id.btn_empty).setOnClickListener { openCreate() }
        findViewById<FloatingActionButton>(R.id.fab_add).setOnClickListener { openCreate() }
    }

    override fun onResume() {
        super.onResume()
        // Runs on first show too, since onResume always follows onCreate, so onCreate needs no
        // separate load.
        reload()
    }

    private fun reload() {
        lifecycleScope.launch {
            val repo = journalRepository()
            val all = repo.getBaitExperiments()
            // Open experiments first, then concluded ones
            val open = all.filter { it.status == "open" }
            // Only "open" and "concluded" statuses survive the two filters; an entry with any
            // other status is in neither list and is not shown.
            val done = all.filter { it.status == "concluded" }
            val items = open + done

            // The empty view and the list always take opposite visibilities, so exactly one of
            // them is visible.
            findViewById<View>(R.id.empty).visibility =
                if (items.isEmpty()) View.VISIBLE else View.GONE
            val list = findViewById<RecyclerView>(R.id.list)
            list.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
            // A fresh layout manager and adapter are set on every reload, replacing the previous
            // list contents instead of updating them.
            list.layoutManager = LinearLayoutManager(this@BaitExperimentListActivity)
            list.adapter = Adapter(items) { id ->
                startActivity(BaitExperimentDetailActivity.intent(this@BaitExperimentListActivity, id))
            }
        }
    }

    private class Adapter(
        private val items: List<BaitExperimentEntity>,
        private val onOpen: (Long) -> Unit,
    ) : RecyclerView.Adapter<Adapter.VH>() {

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val hypo = v.findViewById<TextView>(R.id.tv_hypothesis)
            val meta = v.findViewById<TextView>(R.id.tv_meta)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_bait_experiment_row, parent, false)
            return VH(v)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val e = items[position]
            holder.hypo.text = e.hypothesis
            // Any status other than "open" gets the done label; with the filtering above, that
            // means "concluded".
            val tag = if (e.status == "open") {
                holder.itemView.context.getString(R.string.exp_section_open)
            } else {
                holder.itemView.context.getString(R.string.exp_section_done)
            }
            // For example, an open experiment whose variable is "colour" shows the open-section
            // label, a middle dot, then "colour".
            holder.meta.text = "$tag · ${e.variable}"
            // The listener is set again on every bind, so a recycled row opens the id of the item
            // it now shows, not the earlier one.
            holder.itemView.setOnClickListener { onOpen(e.id) }
        }
    }
}
