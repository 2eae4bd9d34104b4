/*
 * Fills item_badge_cell views from a fixed Badge list: icon, title, requirement text and a locked
 * or unlocked label, all decided by each badge's unlocked flag.
 */
package com.example.androidemptyproject.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.Badge

/** Badge wall cells; a locked badge shows dimmed. */
class BadgeGridAdapter(
    private val items: List<Badge>
) : RecyclerView.Adapter<BadgeGridAdapter.VH>() {

    /**
     * Holds the four cell views, found once per inflated cell.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val icon: ImageView = v.findViewById(R.id.badge_icon)
        val title: TextView = v.findViewById(R.id.badge_title)
        val desc: TextView = v.findViewById(R.id.badge_desc)
        val status: TextView = v.findViewById(R.id.badge_status)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_badge_cell, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val badge = items[position]
        holder.icon.setImageResource(badge.drawableRes)
        // Both branches set alpha, so a recycled cell that showed a locked badge becomes fully
        // opaque again for an unlocked one.
        holder.icon.alpha = if (badge.unlocked) 1f else 0.35f
        holder.title.text = badge.title
        holder.desc.text = badge.requirement
        // The label follows the same flag as the dimming.
        holder.status.setText(if (badge.unlocked) R.string.badge_unlocked else R.string.badge_locked)
    }

    override fun getItemCount(): Int = items.size
}
