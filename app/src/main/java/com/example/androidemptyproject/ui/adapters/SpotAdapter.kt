/*
 * RecyclerView adapter that binds spot entities into item_spot cards: the name, a joined
 * environment line, trip and fish counts fetched per row from statsProvider, and rating text.
 * submit swaps the whole list and forces a full rebind. Each row's click hands its entity to
 * onClick.
 */
package com.example.androidemptyproject.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.SpotEntity

/**
 * 钓点卡片：名称、水域 · 水深 · 底质、记录统计与评分。
 */
class SpotAdapter(
    private var items: List<SpotEntity>,
    private val statsProvider: (SpotEntity) -> SpotCardStats,
    private val onClick: (SpotEntity) -> Unit
) : RecyclerView.Adapter<SpotAdapter.VH>() {

    fun submit(list: List<SpotEntity>) {
        items = list
        notifyDataSetChanged()
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.name)
        val env: TextView = v.findViewById(R.id.env)
        val stats: TextView = v.findViewById(R.id.stats)
        val rating: TextView = v.findViewById(R.id.rating)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_spot, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val ctx = holder.itemView.context
        holder.name.text = item.name
        // Blank fields are dropped before joining: water "River", depth "3m" and a blank bottom
        // give "River · 水深 3m". If all three are blank, the joined string is empty and the none
        // placeholder is shown.
        holder.env.text = listOfNotNull(
            item.waterType.takeIf { it.isNotBlank() },
            item.depth.takeIf { it.isNotBlank() }?.let { "水深 $it" },
            item.bottom.takeIf { it.isNotBlank() }
        ).joinToString(" · ").ifBlank { ctx.getString(R.string.spot_value_none) }

        // statsProvider runs on every bind, so it is called again each time a row scrolls back
        // into view.
        val stats = statsProvider(item)
        // The fish count appears only when positive; otherwise the trips-only string is used.
        holder.stats.text = if (stats.fish > 0) {
            ctx.getString(R.string.spot_item_stats, stats.trips, stats.fish)
        } else {
            ctx.getString(R.string.spot_item_stats_trips_only, stats.trips)
        }
        // A rating of zero or less is treated as unset.
        holder.rating.text = if (item.rating > 0f) {
            ctx.getString(R.string.spot_item_rating, item.rating)
        } else {
            ctx.getString(R.string.spot_rating_unset)
        }
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = items.size
}
