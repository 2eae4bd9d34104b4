/*
 * Shows a list of encyclopedia articles chosen by intent extras: every article, a search result,
 * or one category. In pick mode, tapping a row returns its id to the caller as an activity result.
 * In every other mode, tapping opens the article detail screen. The repository is loaded before
 * any query, and the click handler closes over the pick flag read in onCreate.
 */
package com.example.androidemptyproject.ui.wiki

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.androidemptyproject.R
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.adapters.ArticleAdapter
import com.google.android.material.appbar.MaterialToolbar

/**
 * 按分类、检索或全部词条打开条目列表；选择模式下点条返回所选条目。
 */
class WikiArticlesActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_CATEGORY = "category"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_SEARCH = "search"
        private const val EXTRA_QUERY = "query"
        /**
         * These three keys are public so callers can set the browse-all flag and read the picked
         * id from the returned intent. Neither factory here sets EXTRA_BROWSE_ALL.
         */
        const val EXTRA_PICK = "pick"
        const val EXTRA_BROWSE_ALL = "browse_all"
        const val EXTRA_PICKED_ID = "picked_article_id"

        fun intentPick(context: Context): Intent =
            Intent(context, WikiArticlesActivity::class.java).apply {
                // Pick mode ignores category and search extras, because the when below checks pick
                // first.
                putExtra(EXTRA_PICK, true)
                putExtra(EXTRA_TITLE, context.getString(R.string.wiki_pick_article_title))
            }

        /**
         * 按分类或检索打开条目列表。
         */
        fun intent(
            context: Context,
            categoryId: String,
            title: String,
            searchMode: Boolean,
            searchQuery: String = "",
        ): Intent =
            Intent(context, WikiArticlesActivity::class.java).apply {
                // This factory never sets pick or browse-all, so the when below falls through to
                // search or category.
                putExtra(EXTRA_CATEGORY, categoryId)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_SEARCH, searchMode)
                putExtra(EXTRA_QUERY, searchQuery)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)

        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            // If no title extra is present, the toolbar shows the literal fallback.
            title = intent.getStringExtra(EXTRA_TITLE) ?: "条目"
            setNavigationOnClickListener { finish() }
        }

        val content = findViewById<ViewGroup>(R.id.content)
        layoutInflater.inflate(R.layout.activity_wiki_articles, content, true)
        val list = findViewById<RecyclerView>(R.id.list)
        EncyclopediaRepository.load(this)

        val pick = intent.getBooleanExtra(EXTRA_PICK, false)
        val browseAll = intent.getBooleanExtra(EXTRA_BROWSE_ALL, false)
        // The branches are checked in order: pick or browse-all shows all articles, then the
        // search flag runs a query, and otherwise the list is filtered by category. For example,
        // searchMode true with query "x" calls search("x"), and its category extra is ignored.
        val items = when {
            pick || browseAll -> EncyclopediaRepository.articles
            intent.getBooleanExtra(EXTRA_SEARCH, false) ->
                EncyclopediaRepository.search(intent.getStringExtra(EXTRA_QUERY) ?: "")
            else -> EncyclopediaRepository.byCategory(intent.getStringExtra(EXTRA_CATEGORY) ?: "")
        }
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = ArticleAdapter(items) { a ->
            if (pick) {
                // RESULT_OK carries the picked article's id under EXTRA_PICKED_ID. Finishing
                // immediately delivers it to the launching screen.
                setResult(RESULT_OK, Intent().putExtra(EXTRA_PICKED_ID, a.id))
                finish()
            } else {
                startActivity(ArticleDetailActivity.intent(this, a.id))
            }
        }
    }
}
