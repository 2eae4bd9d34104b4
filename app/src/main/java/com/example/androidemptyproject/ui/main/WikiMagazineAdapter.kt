/*
 * Turns a list of encyclopedia categories into grid cards. Each card shows the category's name,
 * description and article count, plus a cover decoded from an app asset. Each bind attaches a
 * click listener that passes the card's Category to the onClick callback.
 */
package com.example.androidemptyproject.ui.main

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.encyclopedia.Category

/** 百科分类网格卡 */
internal class WikiMagazineAdapter(
    private var items: List<Category>,
    private val onClick: (Category) -> Unit
) : RecyclerView.Adapter<WikiMagazineAdapter.VH>() {

    /**
     * Looks up the four card views once per inflated item, so rebinding does not search the view
     * tree again.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val cover: ImageView = v.findViewById(R.id.cover)
        val name: TextView = v.findViewById(R.id.name)
        val desc: TextView = v.findViewById(R.id.desc)
        val count: TextView = v.findViewById(R.id.count)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_wiki_magazine, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val c = items[position]
        holder.name.text = c.name
        holder.desc.text = c.desc
        // For example, an articleCount of 8 shows "8 篇".
        holder.count.text = "${c.articleCount} 篇"

        // A missing cover asset shows the layout's bg_card, so the rest of the card still binds
        // and a recycled holder doesn't keep the previous category's cover.
        runCatching {
            // c.cover is treated as an asset path; use closes the stream even if decoding throws.
            holder.itemView.context.assets.open(c.cover).use { ins ->
                val bmp = BitmapFactory.decodeStream(ins)
                holder.cover.setImageBitmap(bmp)
            }
        }.onFailure { holder.cover.setImageResource(R.drawable.bg_card) }

        // The listener is replaced on each bind, so a recycled holder reports its current category
        // and not an earlier one.
        holder.itemView.setOnClickListener { onClick(c) }
    }

    override fun getItemCount(): Int = items.size
}
