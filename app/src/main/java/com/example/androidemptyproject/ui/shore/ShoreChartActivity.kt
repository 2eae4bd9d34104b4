/*
 * Shows a reference list read from the shore_charts.json asset and lets each row be pinned or
 * unpinned, with pin state kept through the chart pin DAO from journalRepository. onCreate
 * inflates the chart layout into the content container of the shared toolbar screen, sets the
 * disclaimer, and gives the rows to ChartAdapter with an empty pin set. A coroutine then loads the
 * stored pins and passes them in through updatePins. A pin click writes or deletes the entry,
 * shows a toast, reloads every stored pin and refreshes the adapter, so the buttons only change
 * once that reload finishes.
 */
package com.example.androidemptyproject.ui.shore

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.ChartPinEntity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 钩号/线号/铅坠 参考表，条目可收藏。 */
class ShoreChartActivity : AppCompatActivity() {

    /**
     * key is the identity stored in ChartPinEntity; it is a category prefix plus one JSON value,
     * so two entries with the same value in one category share a key and pin together.
     */
    data class Row(val key: String, val title: String, val detail: String)

    companion object {
        fun intent(context: Context) = Intent(context, ShoreChartActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.shore_chart_title)
        toolbar.setNavigationOnClickListener { finish() }

        val body = findViewById<ViewGroup>(R.id.content)
        val host = layoutInflater.inflate(R.layout.activity_shore_chart, body, true)

        host.findViewById<TextView>(R.id.disclaimer).text = loadDisclaimer()
        val list = host.findViewById<RecyclerView>(R.id.list)
        val rows = loadRows()
        // Declared as a nullable var before assignment so the click lambda can reach the adapter
        // it is passed to; clicks only arrive after the assignment below.
        var chartAdapter: ChartAdapter? = null
        chartAdapter = ChartAdapter(rows, emptySet()) { key, pin ->
            lifecycleScope.launch {
                val dao = journalRepository(this@ShoreChartActivity).chartPinDao()
                if (pin) dao.pin(ChartPinEntity(key)) else dao.unpin(key)
                Toast.makeText(this@ShoreChartActivity, R.string.shore_chart_pin_toast, Toast.LENGTH_SHORT).show()
                // Re-reading storage instead of toggling locally keeps the shown set equal to the
                // stored rows.
                val ids = dao.getAll().map { it.key }.toSet()
                chartAdapter?.updatePins(ids)
            }
        }
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = chartAdapter

        // Until this load completes, every row shows the pin label, even for keys that are already
        // stored.
        lifecycleScope.launch {
            val pins = journalRepository(this@ShoreChartActivity).chartPinDao().getAll().map { it.key }.toSet()
            chartAdapter?.updatePins(pins)
        }
    }

    /**
     * The asset is read apart from loadRows; a missing "disclaimer" yields an empty string, not an
     * error.
     */
    private fun loadDisclaimer(): String =
        assets.open("shore_charts.json").bufferedReader().use { it.readText() }
            .let { JSONObject(it).optString("disclaimer") }

    /**
     * Rows come out as hooks, then lines, then sinkers, each in array order. getJSONArray and
     * getString throw if a section or field is missing, so unlike the disclaimer, a malformed
     * asset fails onCreate. Example: {"hook":"6","mm":"4","note":"x"} gives key hook_6, title "钩
     * 6号" and detail "约 4mm · x".
     */
    private fun loadRows(): List<Row> {
        val text = assets.open("shore_charts.json").bufferedReader().use { it.readText() }
        val root = JSONObject(text)
        val out = mutableListOf<Row>()
        root.getJSONArray("hooks").let { hooks ->
            for (i in 0 until hooks.length()) {
                val o = hooks.getJSONObject(i)
                out += Row("hook_${o.getString("hook")}", "钩 ${o.getString("hook")}号",
                    "约 ${o.getString("mm")}mm · ${o.getString("note")}")
            }
        }
        root.getJSONArray("lines").let { lines ->
            for (i in 0 until lines.length()) {
                val o = lines.getJSONObject(i)
                out += Row("line_${o.getString("label")}", "线号 ${o.getString("label")}",
                    "直径 ${o.getString("dia")}mm · 参考 ${o.getString("pull")}")
            }
        }
        root.getJSONArray("sinkers").let { s ->
            for (i in 0 until s.length()) {
                val o = s.getJSONObject(i)
                out += Row("sink_${o.getString("gram")}", "${o.getString("gram")}g 咬铅",
                    o.getString("scene"))
            }
        }
        return out
    }

    private class ChartAdapter(
        private val rows: List<Row>,
        private var pinned: Set<String>,
        private val onPin: (String, Boolean) -> Unit
    ) : RecyclerView.Adapter<ChartAdapter.VH>() {
        /**
         * A full rebind is used because any number of keys may have changed between two pin sets.
         */
        fun updatePins(set: Set<String>) {
            pinned = set
            notifyDataSetChanged()
        }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.title)
            val detail: TextView = v.findViewById(R.id.detail)
            val pin: TextView = v.findViewById(R.id.btn_pin)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_shore_chart, parent, false)
            )

        override fun onBindViewHolder(holder: VH, position: Int) {
            val row = rows[position]
            holder.title.text = row.title
            holder.detail.text = row.detail
            val isPinned = row.key in pinned
            holder.pin.text = holder.itemView.context.getString(
                if (isPinned) R.string.shore_chart_unpin else R.string.shore_chart_pin
            )
            // isPinned is captured at bind time, so the click requests the opposite state; the
            // label keeps its old text until updatePins triggers a rebind.
            holder.pin.setOnClickListener { onPin(row.key, !isPinned) }
        }

        override fun getItemCount(): Int = rows.size
    }
}
