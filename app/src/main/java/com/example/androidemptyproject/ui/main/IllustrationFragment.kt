/*
 * Shows the illustration encyclopedia categories as a scrolling list of cards, each with read
 * progress and a cover, and opens a category screen on tap. After the layout is inflated,
 * loadCategories loads the repository. Inside lifecycleScope it then reads the IDs of read
 * articles from the journal database, builds one CategoryRow per category and installs a new
 * CategoryAdapter. onResume runs the same load again, so the counts are rebuilt each time the
 * fragment resumes. The adapter binds each card and loads its cover from app assets, using a card
 * background when the path is blank or opening it throws.
 */
package com.example.androidemptyproject.ui.main

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.widget.TabVisuals
import com.example.androidemptyproject.ui.wiki.IllustrationCategoryActivity
import com.example.androidemptyproject.util.journalRepository
import kotlinx.coroutines.launch

/**
 * 插画圖鑑 tab 根頁：以卡片形式列出分類，點擊進子頁面。
 */
class IllustrationFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_illustration, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabVisuals.bindBackground(view, R.drawable.bg_tab_wiki)
        val list = view.findViewById<RecyclerView>(R.id.category_list)
        list.layoutManager = LinearLayoutManager(requireContext())
        // First load of the list; onResume also calls loadCategories, so on first display the list
        // is built here and again on resume.
        loadCategories(list)
    }

    override fun onResume() {
        super.onResume()
        // The safe calls skip the reload when there is no view or no list.
        view?.findViewById<RecyclerView>(R.id.category_list)?.let { loadCategories(it) }
    }

    private fun loadCategories(list: RecyclerView) {
        // Called before the coroutine reads categories and byCategory from the repository.
        EncyclopediaRepository.load(requireContext())
        lifecycleScope.launch {
            // IDs are collapsed into a set, so each membership check in the count below is a hash
            // lookup, and duplicate progress rows for one article count once.
            val readIds = journalRepository(requireContext()).readProgressDao().getAll()
                .map { it.articleId }
                .toSet()
            // Example: a category with 5 articles, 2 of whose IDs are in readIds, gives read = 2
            // and total = 5. Its cover is the first article's cover, or null for an empty
            // category.
            val categories = EncyclopediaRepository.categories.map { category ->
                val articles = EncyclopediaRepository.byCategory(category.id)
                CategoryRow(
                    id = category.id,
                    name = category.name,
                    read = articles.count { it.id in readIds },
                    total = articles.size,
                    cover = articles.firstOrNull()?.cover
                )
            }
            // Each load installs a new adapter in place of the previous one. A tap passes the
            // row's id and name to IllustrationCategoryActivity.
            list.adapter = CategoryAdapter(categories) { row ->
                startActivity(IllustrationCategoryActivity.intent(requireContext(), row.id, row.name))
            }
        }
    }

    private data class CategoryRow(
        val id: String,
        val name: String,
        val read: Int,
        val total: Int,
        val cover: String?
    )

    private class CategoryAdapter(
        private var items: List<CategoryRow>,
        private val onOpen: (CategoryRow) -> Unit
    ) : RecyclerView.Adapter<CategoryAdapter.VH>() {

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val thumb: ImageView = v.findViewById(R.id.thumb)
            val name: TextView = v.findViewById(R.id.tv_name)
            val progress: TextView = v.findViewById(R.id.tv_progress)
            val progressBadge: TextView = v.findViewById(R.id.tv_progress_badge)
        }

        /**
         * Replaces the whole list and redraws every row, because notifyDataSetChanged gives no
         * per-item changes.
         */
        fun submit(list: List<CategoryRow>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_illustration_category_card, parent, false)
            )

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.name.text = item.name
            // The badge shows read against total through the format string, while the progress
            // text shows only the total.
            holder.progressBadge.text = holder.itemView.context.getString(
                R.string.illustration_progress_fmt,
                item.read,
                item.total
            )
            holder.progress.text = holder.itemView.context.getString(
                R.string.illustration_category_count_fmt,
                item.total
            )
            // The listener captures this bind's item and is set again on every bind, so a recycled
            // view opens the row it currently shows.
            holder.itemView.setOnClickListener { onOpen(item) }

            val cover = item.cover
            // Null or blank cover paths use bg_card directly, without touching assets.
            if (cover.isNullOrBlank()) {
                holder.thumb.setImageDrawable(
                    ContextCompat.getDrawable(holder.itemView.context, R.drawable.bg_card)
                )
            } else {
                // The cover path is relative to the app's assets. use closes the stream after
                // decoding, and runCatching catches exceptions from opening or reading it.
                val result = runCatching {
                    holder.itemView.context.assets.open(cover).use { stream ->
                        holder.thumb.setImageBitmap(BitmapFactory.decodeStream(stream))
                    }
                }
                // A missing or unreadable asset gets the same bg_card placeholder as a blank path.
                if (result.isFailure) {
                    holder.thumb.setImageDrawable(
                        ContextCompat.getDrawable(holder.itemView.context, R.drawable.bg_card)
                    )
                }
            }
        }

        override fun getItemCount(): Int = items.size
    }
}
