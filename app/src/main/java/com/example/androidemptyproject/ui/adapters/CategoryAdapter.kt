/*
 * Shows each category as a row with a cover from assets, its name, description, and article count
 * with reading time, and passes the tapped Category to onClick. Binding reads items by position,
 * so a new list must come in through submit so that getItemCount and binding change together.
 */
package com.example.androidemptyproject.ui.adapters

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.encyclopedia.Category

class CategoryAdapter(
    private var items: List<Category>,
    private val onClick: (Category) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.VH>() {

    /**
     * Rebinds every row without diffing, so no item animations run.
     */
    fun submit(list: List<Category>) {
        items = list
        notifyDataSetChanged()
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val cover: ImageView = v.findViewById(R.id.cover)
        val name: TextView = v.findViewById(R.id.name)
        val desc: TextView = v.findViewById(R.id.desc)
        val count: TextView = v.findViewById(R.id.count)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        holder.desc.text = item.desc
        // Assumes two minutes per article. For example, 5 articles shows "5 篇 · 约 10 分钟".
        holder.count.text = "${item.articleCount} 篇 · 约 ${item.articleCount * 2} 分钟"
        val context = holder.itemView.context
        // 封面从 assets 读取，失败时显示 bg_card
        runCatching {
            // A file that opens but does not decode gives a null bitmap without throwing, so the
            // cover is cleared instead of falling back to bg_card.
            context.assets.open(item.cover).use { stream ->
                holder.cover.setImageBitmap(BitmapFactory.decodeStream(stream))
            }
        }.onFailure { holder.cover.setImageResource(R.drawable.bg_card) }
        // The listener is reset on every bind, so a recycled row reports the category it currently
        // shows.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = items.size
}
