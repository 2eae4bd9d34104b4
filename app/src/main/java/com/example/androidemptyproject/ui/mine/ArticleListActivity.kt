/*
 * Lists favourite or read articles from Room, resolving each stored article id through
 * EncyclopediaRepository and building a new adapter over the resulting rows. The mode extra picks
 * the source, toolbar title and empty-state artwork. onCreate loads the encyclopedia once, and
 * onResume re-queries every time the screen shows.
 */
package com.example.androidemptyproject.ui.mine

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.encyclopedia.Article
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.wiki.ArticleDetailActivity
import com.example.androidemptyproject.util.ReadTimeFormat
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

/** Favourited ("fav") or read ("read") articles, newest first. */
class ArticleListActivity : AppCompatActivity() {

    /**
     * Only the exact value "read" selects history; a missing value or any other value behaves as
     * favourites.
     */
    private val mode by lazy { intent.getStringExtra(EXTRA_MODE) ?: MODE_FAV }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mine_article_list)
        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            setTitle(if (mode == MODE_READ) R.string.mine_tool_read else R.string.mine_tool_fav)
            setNavigationOnClickListener { finish() }
        }
        findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(this)
        EncyclopediaRepository.load(this)
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on return, so an article unfavourited in its detail screen leaves the list.
        lifecycleScope.launch {
            val repo = journalRepository()
            // Each row: the article and, for history, when it was read.
            val rows: List<Pair<Article, Long?>> = if (mode == MODE_READ) {
                // Rows keep the DAO's order, and any id for which byId returns null is dropped by
                // mapNotNull.
                repo.readProgressDao().getAll().mapNotNull { p -> EncyclopediaRepository.byId(p.articleId)?.let { it to p.readAt } }
            } else {
                // Favourites carry null as their time, which later hides the read_at line.
                repo.favoriteDao().getAll().mapNotNull { f -> EncyclopediaRepository.byId(f.articleId)?.let { it to null } }
            }
            showRows(rows)
        }
    }

    private fun showRows(rows: List<Pair<Article, Long?>>) {
        val list = findViewById<RecyclerView>(R.id.list)
        val empty = findViewById<View>(R.id.empty_root)
        // Exactly one of the list and the empty view is visible.
        list.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
        empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        // Artwork and text are set only when empty; the adapter is still replaced below, with zero
        // rows.
        if (rows.isEmpty()) {
            val read = mode == MODE_READ
            findViewById<ImageView>(R.id.empty_illustration)
                .setImageResource(if (read) R.drawable.img_empty_read else R.drawable.img_empty_fav)
            findViewById<TextView>(R.id.empty_title).setText(if (read) R.string.empty_read_title else R.string.empty_fav_title)
            findViewById<TextView>(R.id.empty_message).setText(if (read) R.string.empty_read_message else R.string.empty_fav_message)
        }
        // A new adapter captures this call's rows each time, so a reload in onResume fully swaps
        // the list contents.
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_article_read, parent, false)
            ) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val (article, readAt) = rows[position]
                val v = holder.itemView
                v.findViewById<TextView>(R.id.title).text = article.title
                v.findViewById<TextView>(R.id.summary).text = article.summary
                v.findViewById<TextView>(R.id.read_at).apply {
                    // Visibility is set on every bind, so a recycled row never keeps a time from
                    // another article.
                    visibility = if (readAt != null) View.VISIBLE else View.GONE
                    text = readAt?.let { ReadTimeFormat.formatReadAt(it) }
                }
                // Passes only the article id; ArticleDetailActivity.intent builds the launch
                // intent.
                v.setOnClickListener { startActivity(ArticleDetailActivity.intent(this@ArticleListActivity, article.id)) }
            }

            override fun getItemCount() = rows.size
        }
    }

    companion object {
        private const val EXTRA_MODE = "mode"
        private const val MODE_FAV = "fav"
        private const val MODE_READ = "read"

        /**
         * The mode constants are private, so callers pass the literal "fav" or "read" string.
         */
        fun intent(context: Context, mode: String): Intent =
            Intent(context, ArticleListActivity::class.java).putExtra(EXTRA_MODE, mode)
    }
}
