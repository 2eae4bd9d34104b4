/*
 * Lists the encyclopedia articles of one category with a header and count, and opens the detail
 * screen on tap. The category id and toolbar title arrive as intent extras built by the companion
 * factory. The list is shown at once with every badge unread, and a coroutine then reads the
 * journal's read progress and resubmits the same list with the read ids.
 */
package com.example.androidemptyproject.ui.wiki

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.androidemptyproject.R
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar

import kotlinx.coroutines.launch

/**
 * 图录：某一分类下的条目（封面 + 简介），点击进入详情。
 */
class IllustrationCategoryActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_CATEGORY = "category"
        private const val EXTRA_TITLE = "title"

        /**
         * Both extras are read back in onCreate. A launch that skips this factory gets empty
         * strings for both.
         */
        fun intent(context: Context, categoryId: String, title: String): Intent =
            Intent(context, IllustrationCategoryActivity::class.java)
                .putExtra(EXTRA_CATEGORY, categoryId)
                .putExtra(EXTRA_TITLE, title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)

        val categoryId = intent.getStringExtra(EXTRA_CATEGORY) ?: ""
        val title = intent.getStringExtra(EXTRA_TITLE) ?: ""

        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            this.title = title
            setNavigationOnClickListener { finish() }
        }

        val content = findViewById<ViewGroup>(R.id.content)
        // When attachToRoot is true, inflate returns the content parent, so root is that ViewGroup
        // and its findViewById calls search the inflated layout inside it.
        val root = layoutInflater.inflate(R.layout.activity_illustration_category, content, true)

        // The repository is loaded before byCategory is queried. An unknown or empty category id
        // gives whatever byCategory returns, and if that is an empty list the header shows 0 and
        // the empty view appears.
        EncyclopediaRepository.load(this)
        val list = EncyclopediaRepository.byCategory(categoryId)

        val header = root.findViewById<TextView>(R.id.tv_category_header)
        header.text = getString(
            R.string.illustration_category_header_fmt,
            title,
            list.size,
        )

        val recycler = root.findViewById<RecyclerView>(R.id.article_list)
        val empty = root.findViewById<TextView>(R.id.tv_empty)
        recycler.layoutManager = LinearLayoutManager(this)
        // Starts with an empty read set so the list can render before the journal query finishes.
        val adapter = IllustrationArticleFeedAdapter(list, emptySet()) { a ->
            startActivity(ArticleDetailActivity.intent(this, a.id))
        }
        recycler.adapter = adapter

        // With no articles the read progress is never queried. The empty message replaces the
        // list.
        if (list.isEmpty()) {
            recycler.visibility = View.GONE
            empty.visibility = View.VISIBLE
        } else {
            lifecycleScope.launch {
                // Runs in lifecycleScope, so it is cancelled if the activity is destroyed first.
                // Each read-progress row contributes only its articleId, and toSet collapses
                // duplicates.
                val readIds = journalRepository().readProgressDao().getAll().map { it.articleId }.toSet()
                adapter.submit(list, readIds)
            }
        }
    }
}
