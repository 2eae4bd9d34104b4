/*
 * Builds the encyclopedia tab: it styles the background and banner, fills a two-column grid of
 * categories, wires a search box, and shows the day's featured article with a read count.
 * onViewCreated calls EncyclopediaRepository.load before the adapter takes its categories and
 * before the daily article is read. Tapping a category opens WikiArticlesActivity in category
 * mode, and a search opens it in search mode. The read button opens ArticleDetailActivity. The
 * read-count line is bound in onViewCreated and again in each onResume, so it refreshes after
 * returning from an article.
 */
package com.example.androidemptyproject.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.BadgeCalculator
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.widget.TabVisuals
import com.example.androidemptyproject.ui.wiki.ArticleDetailActivity
import com.example.androidemptyproject.ui.wiki.WikiArticlesActivity
import com.example.androidemptyproject.util.journalRepository
import kotlinx.coroutines.launch

/**
 * 百科
 * 杂志风：顶部 Banner → 今日看点 → 分类网格 → 全库搜索入口。
 */
class WikiFragment : Fragment() {

    /**
     * Assigned only in onViewCreated; as a lateinit, reading it earlier throws.
     */
    private lateinit var adapter: WikiMagazineAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_wiki, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        TabVisuals.bindBackground(view, R.drawable.bg_tab_wiki)
        TabVisuals.bindImmersiveBanner(view.findViewById(R.id.tab_banner),
            R.drawable.img_tab_promo_wiki, R.string.banner_wiki_title, R.string.banner_wiki_sub)
        TabVisuals.applyImmersiveBreakout(
            requireActivity(), view.findViewById(R.id.tab_banner)
        )

        val list = view.findViewById<RecyclerView>(R.id.list)
        val search = view.findViewById<EditText>(R.id.search)

        // 加载百科库
        EncyclopediaRepository.load(requireContext())

        // The categories list is read once here, after the load call above, and the adapter keeps
        // that list.
        adapter = WikiMagazineAdapter(
            items = EncyclopediaRepository.categories,
            onClick = { cat ->
                startActivity(
                    WikiArticlesActivity.intent(
                        requireContext(),
                        categoryId = cat.id,
                        title = cat.name,
                        searchMode = false
                    )
                )
            }
        )
        // Two category cards per row.
        list.layoutManager = GridLayoutManager(requireContext(), 2)
        list.isNestedScrollingEnabled = false
        list.setHasFixedSize(false)
        list.adapter = adapter

        // 搜索：回车跳全库搜索页
        search.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Null text becomes an empty string, so blank input stays empty and opens nothing;
                // for example "  trout " becomes "trout" with the title "搜索：trout".
                val kw = v.text?.toString().orEmpty().trim()
                if (kw.isNotEmpty()) {
                    // An empty categoryId together with searchMode true requests a search across
                    // the whole library for the keyword.
                    startActivity(
                        WikiArticlesActivity.intent(
                            requireContext(),
                            categoryId = "",
                            title = "搜索：$kw",
                            searchMode = true,
                            searchQuery = kw
                        )
                    )
                }
                // Returns true for every search action, even one with an empty query, so the
                // action counts as handled; any other action returns false and falls through to
                // default handling.
                true
            } else false
        }

        bindDailyArticle(view)
    }

    override fun onResume() {
        super.onResume()
        // view is null when the fragment has no view; rebinding here updates the count after
        // coming back from a detail page.
        view?.let { bindDailyStreak(it) }
    }

    private fun bindDailyArticle(root: View) {
        val ctx = requireContext()
        // The title, summary, cover and read button all come from the single article that
        // articleForToday returns.
        val daily = EncyclopediaRepository.articleForToday()
        root.findViewById<TextView>(R.id.daily_title).text = daily.title
        // The summary and the formatted reading-time string go on separate lines of one TextView.
        root.findViewById<TextView>(R.id.daily_summary).text =
            daily.summary + "\n" + getString(R.string.read_minutes, EncyclopediaRepository.readingMinutes(daily))

        // When coverBitmap returns null, daily_cover keeps whatever image the layout already
        // shows.
        EncyclopediaRepository.coverBitmap(ctx, daily.cover)?.let {
            root.findViewById<ImageView>(R.id.daily_cover).setImageBitmap(it)
        }

        val open = View.OnClickListener {
            startActivity(ArticleDetailActivity.intent(ctx, daily.id))
        }
        root.findViewById<TextView>(R.id.btn_daily_read).setOnClickListener(open)

        // onResume also runs after this, so on first display the count is bound twice.
        bindDailyStreak(root)
    }

    private fun bindDailyStreak(root: View) {
        // The repository calls run in a coroutine tied to the fragment's lifecycleScope, which is
        // cancelled when the fragment is destroyed.
        lifecycleScope.launch {
            val repo = requireContext().journalRepository()
            val reads = repo.readProgressDao().getAll()
            // Computes every badge from trips, catches, spot count and read history, then keeps
            // only the one with id "reader"; the result is null if that badge is absent.
            val readBadge = BadgeCalculator.compute(
                endedTrips = repo.getTrips(true),
                catches = repo.allCatches(),
                spotCount = repo.spotCount(),
                readHistory = reads
            ).firstOrNull { it.id == "reader" }
            val done = reads.size
            // The hint shows only for an unlocked badge; for example, 12 progress rows with the
            // badge unlocked gives "已读 12 篇 · 阅读达人已点亮".
            val badgeHint = if (readBadge?.unlocked == true) " · 阅读达人已点亮" else ""
            root.findViewById<TextView>(R.id.daily_streak).text =
                "已读 $done 篇$badgeHint"
        }
    }
}
