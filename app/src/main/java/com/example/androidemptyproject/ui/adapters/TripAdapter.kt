/*
 * RecyclerView adapter that binds trip entities into item_trip_jiyue rows. Each row shows a
 * formatted date, the spot name snapshot, a caller-supplied catch summary, and a meta line of
 * duration, status and optional bait. submit replaces the list and rebinds everything. Clicks pass
 * the entity to onClick.
 */
package com.example.androidemptyproject.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.TripEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 钓行列表：日期、钓点、渔获摘要与时长 / 状态 Meta。
 */
class TripAdapter(
    private var items: List<TripEntity>,
    private val summaryProvider: (TripEntity) -> String,
    private val onClick: (TripEntity) -> Unit
) : RecyclerView.Adapter<TripAdapter.VH>() {

    /**
     * One formatter is shared by all binds; it uses the device's default locale and time zone.
     */
    private val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    fun submit(list: List<TripEntity>) {
        items = list
        notifyDataSetChanged()
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val date: TextView = v.findViewById(R.id.date)
        val spot: TextView = v.findViewById(R.id.spot)
        val catchesSummary: TextView = v.findViewById(R.id.catches_summary)
        val meta: TextView = v.findViewById(R.id.meta)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_trip_jiyue, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.date.text = fmt.format(Date(item.dateMillis))
        holder.spot.text = item.spotNameSnapshot.ifBlank { "未填钓点" }
        val summary = summaryProvider(item)
        holder.catchesSummary.text = summary
        // The bait suffix appears only when bait is non-blank, so the meta reads "时长 45 分钟 ·
        // <status> · 用饵 worm" with bait, or ends at the status without it.
        val bait = if (item.bait.isNotBlank()) " · 用饵 ${item.bait}" else ""
        holder.meta.text = "时长 ${item.durationMinutes} 分钟 · ${item.status}$bait"
        // catch_badge is looked up on every bind and may be absent from the layout, hence the safe
        // call. The badge shows the summary's first 12 characters, or a dash when the summary is
        // blank.
        holder.itemView.findViewById<TextView>(R.id.catch_badge)?.text = summary.take(12).ifBlank { "—" }
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = items.size
}
