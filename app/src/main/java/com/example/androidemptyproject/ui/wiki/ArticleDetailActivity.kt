/*
 * Shows one encyclopedia article, chosen by the id in the launching intent, and finishes at once
 * when no article has that id. onCreate inflates the article page into the toolbar layout's
 * content container. It binds the text, cover and sections, lists up to three related articles,
 * then wires the favourite, mark-read and log-trip buttons. Favourite and read state live in the
 * journal repository's DAOs and are read and written in coroutines on lifecycleScope, so they are
 * cancelled when the activity is destroyed. Opening the page and pressing mark-read both run
 * recordRead, which ends in updateReadUi.
 */
package com.example.androidemptyproject.ui.wiki

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.FavoriteEntity
import com.example.androidemptyproject.data.local.ReadProgressEntity
import com.example.androidemptyproject.encyclopedia.Article
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.journal.TripEditorActivity
import com.example.androidemptyproject.util.ArticleSectionBinder
import com.example.androidemptyproject.util.ReadTimeFormat
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

class ArticleDetailActivity : AppCompatActivity() {

    /**
     * Set once in onCreate from the intent extra; every DAO call keys on it.
     */
    private var articleId: String = ""
    /**
     * Assigned in onCreate only after the missing-article check, and before the recordRead
     * coroutine that writes to them is launched.
     */
    private lateinit var tvReadStatus: TextView
    private lateinit var btnRead: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        articleId = intent.getStringExtra(EXTRA_ID).orEmpty()
        // load is called before byId so the lookup has data. When the id is unknown, the activity
        // finishes before any view is bound or any coroutine starts.
        EncyclopediaRepository.load(this)
        val article = EncyclopediaRepository.byId(articleId)
        if (article == null) {
            finish()
            return
        }
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.article_toolbar_title)
        toolbar.setNavigationOnClickListener { finish() }

        val content = findViewById<ViewGroup>(R.id.content)
        // Inflated with attachToRoot false and then added, so the page gets layout params
        // generated from the container.
        val page = layoutInflater.inflate(R.layout.activity_article_detail, content, false)
        content.addView(page)

        bindArticle(page, article)
        bindRelatedArticles(page, article)

        tvReadStatus = page.findViewById(R.id.tv_read_status)
        btnRead = page.findViewById(R.id.btn_read)
        val btnFav = page.findViewById<MaterialButton>(R.id.btn_fav)

        // Until this query returns, the button keeps the text its layout gives it.
        lifecycleScope.launch {
            val fav = journalRepository().favoriteDao().isFavorite(articleId)
            btnFav.setText(if (fav) R.string.article_action_fav_done else R.string.article_action_fav)
        }

        // Each click starts its own coroutine. toggleFavorite reads the stored state each time
        // rather than caching it, so the label follows the database.
        btnFav.setOnClickListener {
            lifecycleScope.launch {
                toggleFavorite(btnFav)
            }
        }
        btnRead.setOnClickListener {
            lifecycleScope.launch { markRead() }
        }
        // The article title is passed on as the preset species of the new trip entry.
        page.findViewById<MaterialButton>(R.id.btn_log).setOnClickListener {
            startActivity(
                TripEditorActivity.intent(this, presetSpecies = article.title),
            )
        }

        // Opening the article counts as reading it.
        lifecycleScope.launch { recordRead() }
    }

    private fun bindArticle(page: View, article: Article) {
        page.findViewById<TextView>(R.id.title).text = article.title
        page.findViewById<TextView>(R.id.article_category).text = article.category
        val minutes = EncyclopediaRepository.readingMinutes(article)
        // For tags [a, b, c] the meta shows "a · b"; with no tags the blank string falls back to
        // the category name.
        val tags = article.tags.take(2).joinToString(" · ")
        page.findViewById<TextView>(R.id.article_read_meta).text =
            getString(
                R.string.article_meta_format,
                getString(R.string.read_minutes, minutes),
                tags.ifBlank { article.category },
            )
        page.findViewById<TextView>(R.id.summary).text = article.summary
        val coverCard = page.findViewById<View>(R.id.cover_card)
        val bmp = EncyclopediaRepository.coverBitmap(this, article.cover)
        // When coverBitmap returns null, the whole cover card is hidden, not just the image.
        if (bmp != null) {
            page.findViewById<ImageView>(R.id.cover).setImageBitmap(bmp)
        } else {
            coverCard.visibility = View.GONE
        }
        val container = page.findViewById<LinearLayout>(R.id.article_sections)
        val fallback = page.findViewById<TextView>(R.id.article_body)
        val inflater = LayoutInflater.from(this)
        // compact = false; the fallback TextView is passed along with the section container.
        ArticleSectionBinder.bind(container, inflater, article.content, fallback, compact = false)
    }

    private fun bindRelatedArticles(page: View, article: Article) {
        // Articles from the same category, excluding this one, capped at three.
        val related = EncyclopediaRepository.byCategory(article.categoryId)
            .filter { it.id != article.id }
            .take(3)
        val title = page.findViewById<TextView>(R.id.tv_related_title)
        val list = page.findViewById<RecyclerView>(R.id.related_list)
        // With no related articles, both the heading and the list are hidden.
        if (related.isEmpty()) {
            title.visibility = View.GONE
            list.visibility = View.GONE
            return
        }
        title.visibility = View.VISIBLE
        list.visibility = View.VISIBLE
        list.layoutManager = LinearLayoutManager(this)
        // The list does not scroll on its own, so it moves with the surrounding page.
        list.isNestedScrollingEnabled = false
        // The adapter starts with an empty read set and is refilled once the read ids load. A tap
        // opens another instance of this activity for that article.
        val adapter = IllustrationArticleFeedAdapter(related, emptySet()) { item ->
            startActivity(intent(this, item.id))
        }
        list.adapter = adapter
        lifecycleScope.launch {
            val read = journalRepository().readProgressDao().getAll()
                .map { it.articleId }
                .toSet()
            adapter.submit(related, read)
        }
    }

    /**
     * After marking, this reloads every progress row to find this article's stored readAt. If no
     * row matches, the current time is shown instead.
     */
    private suspend fun recordRead() {
        val dao = journalRepository().readProgressDao()
        dao.mark(ReadProgressEntity(articleId))
        val p = dao.getAll().firstOrNull { it.articleId == articleId }
        updateReadUi(p?.readAt ?: System.currentTimeMillis())
    }

    /** Adds or removes the favourite and shows the new state on [button]. */
    private suspend fun toggleFavorite(button: MaterialButton) {
        val dao = journalRepository().favoriteDao()
        // The new state is the inverse of what the DAO holds now; for example, a stored favourite
        // becomes a removal.
        val nowFavorite = !dao.isFavorite(articleId)
        if (nowFavorite) dao.add(FavoriteEntity(articleId)) else dao.remove(articleId)
        button.setText(if (nowFavorite) R.string.article_action_fav_done else R.string.article_action_fav)
    }

    /** The "mark read" button records a read now, like opening the article does. */
    private suspend fun markRead() {
        recordRead()
        Toast.makeText(this, R.string.article_marked_read, Toast.LENGTH_SHORT).show()
    }

    /**
     * Besides showing the read time, this relabels btnRead and dims it to alpha 0.85 as a visual
     * cue that the article is read.
     */
    private fun updateReadUi(readAtMillis: Long) {
        tvReadStatus.visibility = View.VISIBLE
        tvReadStatus.text = getString(
            R.string.article_read_status,
            ReadTimeFormat.formatReadAt(readAtMillis),
        )
        btnRead.text = getString(R.string.article_marked_read)
        btnRead.alpha = 0.85f
    }

    companion object {
        /**
         * The same key is written by intent() and read back in onCreate.
         */
        private const val EXTRA_ID = "id"

        fun intent(context: Context, articleId: String): Intent =
            Intent(context, ArticleDetailActivity::class.java).putExtra(EXTRA_ID, articleId)
    }
}
