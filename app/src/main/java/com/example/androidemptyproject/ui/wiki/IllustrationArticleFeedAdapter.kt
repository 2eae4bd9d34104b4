/*
 * Feeds a RecyclerView with article cards showing a cover loaded from app assets, a title, a
 * summary and a read or unread badge. The host builds it with an initial list and set of read ids,
 * then calls submit to replace both and redraw. Tapping a row hands that row's Article to the
 * onOpen callback.
 */
package com.example.androidemptyproject.ui.wiki

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.example.androidemptyproject.R
import com.example.androidemptyproject.encyclopedia.Article

/** 图录分类页用：封面卡片 + 标题 + 摘要，点击进详情 */
class IllustrationArticleFeedAdapter(
    private var items: List<Article>,
    private var readIds: Set<String>,
    private val onOpen: (Article) -> Unit,
) : RecyclerView.Adapter<IllustrationArticleFeedAdapter.VH>() {

    /**
     * Swaps the list and the read set together and redraws every row, because a change in readIds
     * alone can alter any row's badge.
     */
    fun submit(articles: List<Article>, read: Set<String>) {
        items = articles
        readIds = read
        notifyDataSetChanged()
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val cover: ImageView = v.findViewById(R.id.cover)
        val title: TextView = v.findViewById(R.id.title)
        val summary: TextView = v.findViewById(R.id.summary)
        val readBadge: TextView = v.findViewById(R.id.read_badge)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_illustration_article, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val a = items[position]
        holder.title.text = a.title
        holder.summary.text = a.summary
        // The badge depends only on whether the article id is in readIds, so an empty set, as the
        // category screen first passes, marks every row unread.
        val done = a.id in readIds
        holder.readBadge.text = holder.itemView.context.getString(
            if (done) R.string.article_read_badge_read else R.string.article_read_badge_unread,
        )
        holder.itemView.setOnClickListener { onOpen(a) }
        // a.cover is opened as a path inside the assets folder, and use closes the stream
        // afterwards. If opening the asset throws, for example because the file is missing, the
        // cover falls back to the bg_card drawable.
        runCatching {
            holder.itemView.context.assets.open(a.cover).use { ins ->
                holder.cover.setImageBitmap(BitmapFactory.decodeStream(ins))
            }
        }.onFailure {
            holder.cover.setImageDrawable(
                ContextCompat.getDrawable(
                    holder.itemView.context,
                    R.drawable.bg_card,
                )
            )
        }
    }

    override fun getItemCount() = items.size
}
