package com.example.androidemptyproject.wiki

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.TestSupport
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.journal.TripEditorActivity
import com.example.androidemptyproject.ui.main.HomeFragment
import com.example.androidemptyproject.ui.main.IllustrationFragment
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.ui.main.WikiFragment
import com.example.androidemptyproject.ui.wiki.ArticleDetailActivity
import com.example.androidemptyproject.ui.wiki.IllustrationCategoryActivity
import com.example.androidemptyproject.ui.wiki.WikiArticlesActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Jobs 19-21: the wiki tab, article lists and pick mode, the article screen, the illustrated guide. */
@RunWith(RobolectricTestRunner::class)
class WikiScreensTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @After fun tearDown() = TestSupport.resetDatabase()

    private fun main(tab: Int? = null): ActivityController<MainActivity> {
        TestSupport.agreePrivacy()
        val intent = Intent(app, MainActivity::class.java)
        if (tab != null) intent.putExtra(MainActivity.EXTRA_TAB, tab)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun page(a: MainActivity): Fragment? = a.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** Lays out every row of [rv] and returns row [i]. */
    private fun row(rv: RecyclerView, i: Int): View {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    private fun next(a: Activity): Intent? = shadowOf(a).nextStartedActivity

    @Test
    fun homeWikiShortcutShowsWikiTabWithIllustrationOnItsStrip() {
        val a = main().get()
        TestSupport.waitFor { page(a) is HomeFragment }
        a.findViewById<View>(R.id.shortcut_wiki).performClick()
        TestSupport.waitFor { page(a) is WikiFragment }
        val strip = a.findViewById<TabLayout>(R.id.tabs)
        assertEquals(View.VISIBLE, strip.visibility)
        strip.getTabAt(1)!!.select()
        TestSupport.waitFor { page(a) is IllustrationFragment }
    }

    @Test
    fun wikiShowsDailyArticleAndCategoryGridThatOpensItsArticles() {
        val a = main(R.id.tab_category).get()
        TestSupport.waitFor { page(a) is WikiFragment }
        val daily = EncyclopediaRepository.articleForToday()
        assertEquals(daily.title, a.findViewById<TextView>(R.id.daily_title).text.toString())
        a.findViewById<View>(R.id.btn_daily_read).performClick()
        assertEquals(daily.id, next(a)!!.getStringExtra("id"))

        val grid = a.findViewById<RecyclerView>(R.id.list)
        val categories = EncyclopediaRepository.categories
        assertEquals(4, grid.adapter!!.itemCount)
        assertEquals(categories[1].name, row(grid, 1).findViewById<TextView>(R.id.name).text.toString())
        row(grid, 1).performClick()
        val articles = start(WikiArticlesActivity::class.java, next(a)!!)
        val titles = TestSupport.screenText(articles)
        EncyclopediaRepository.byCategory(categories[1].id).forEach { assertTrue(titles.contains(it.title)) }
        assertEquals(3, articles.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)
    }

    @Test
    fun searchListsArticleByContentWordAndBlankSearchOpensNothing() {
        val a = main(R.id.tab_category).get()
        TestSupport.waitFor { page(a) is WikiFragment }
        val search = a.findViewById<EditText>(R.id.search)
        search.setText("   ")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertNull(next(a))

        search.setText(" 软调竿 ")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = start(WikiArticlesActivity::class.java, next(a)!!)
        val list = results.findViewById<RecyclerView>(R.id.list)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("新手第一次出钓怎么选竿", row(list, 0).findViewById<TextView>(R.id.title).text.toString())
        row(list, 0).performClick()
        assertEquals("rumen_1", next(results)!!.getStringExtra("id"))
    }

    @Test
    fun pickModeReturnsTheTappedArticleId() {
        val pick = start(WikiArticlesActivity::class.java, WikiArticlesActivity.intentPick(app))
        val list = pick.findViewById<RecyclerView>(R.id.list)
        assertEquals(EncyclopediaRepository.articles.size, list.adapter!!.itemCount)
        row(list, 4).performClick()
        assertTrue(pick.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(pick).resultCode)
        assertEquals(EncyclopediaRepository.articles[4].id,
            shadowOf(pick).resultIntent.getStringExtra(WikiArticlesActivity.EXTRA_PICKED_ID))
    }

    @Test
    fun articleShowsSectionsAndRelatedAndRecordsTheRead() {
        val d = start(ArticleDetailActivity::class.java, ArticleDetailActivity.intent(app, "rumen_1"))
        val sections = d.findViewById<LinearLayout>(R.id.article_sections)
        assertEquals(5, sections.childCount)
        assertEquals("方案A", sections.getChildAt(1).findViewById<TextView>(R.id.section_title).text.toString())
        assertEquals("第一次出钓不必买贵竿，按水面大小选长度即可。", d.findViewById<TextView>(R.id.article_body).text.toString())
        val related = d.findViewById<RecyclerView>(R.id.related_list)
        assertEquals(2, related.adapter!!.itemCount)
        assertEquals("调漂入门：调四钓二", row(related, 0).findViewById<TextView>(R.id.title).text.toString())

        val status = d.findViewById<TextView>(R.id.tv_read_status)
        TestSupport.waitFor { status.visibility == View.VISIBLE }
        assertTrue(status.text.startsWith("阅读于 "))
        val reads = runBlocking { TestSupport.repo().readProgressDao().getAll() }
        assertEquals(listOf("rumen_1"), reads.map { it.articleId })
    }

    @Test
    fun favouriteToggleIsKeptAndLogATripPresetsTheTitle() {
        val intent = ArticleDetailActivity.intent(app, "jiqiao_2")
        val d = start(ArticleDetailActivity::class.java, intent)
        val fav = d.findViewById<MaterialButton>(R.id.btn_fav)
        fav.performClick()
        TestSupport.waitFor { fav.text.toString() == "已收藏" }
        val again = start(ArticleDetailActivity::class.java, intent).findViewById<MaterialButton>(R.id.btn_fav)
        TestSupport.waitFor { again.text.toString() == "已收藏" }
        again.performClick()
        TestSupport.waitFor { again.text.toString() == "收藏" }
        assertFalse(runBlocking { TestSupport.repo().favoriteDao().isFavorite("jiqiao_2") })

        d.findViewById<View>(R.id.btn_log).performClick()
        val editor = next(d)!!
        assertEquals(TripEditorActivity::class.java.name, editor.component!!.className)
        assertEquals("打窝的量与时机", editor.getStringExtra("species"))
    }

    @Test
    fun illustrationProgressRisesAfterReadingAndCategoryShowsReadBadges() {
        val c = main(R.id.tab_category)
        val a = c.get()
        TestSupport.waitFor { page(a) is WikiFragment }
        a.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        TestSupport.waitFor { page(a) is IllustrationFragment }
        val list = { a.findViewById<RecyclerView>(R.id.category_list) }
        TestSupport.waitFor { list().adapter?.itemCount == 4 }
        val badge = { row(list(), 0).findViewById<TextView>(R.id.tv_progress_badge).text.toString() }
        assertEquals("已读 0/3", badge())
        assertEquals("共 3 篇", row(list(), 0).findViewById<TextView>(R.id.tv_progress).text.toString())

        start(ArticleDetailActivity::class.java, ArticleDetailActivity.intent(app, "rumen_2"))
        TestSupport.waitFor { runBlocking { TestSupport.repo().readCount() } == 1 }
        c.pause().resume()
        TestSupport.waitFor { badge() == "已读 1/3" }

        row(list(), 0).performClick()
        val cat = start(IllustrationCategoryActivity::class.java, next(a)!!)
        assertEquals("入门 · 共 3 篇", cat.findViewById<TextView>(R.id.tv_category_header).text.toString())
        val articles = cat.findViewById<RecyclerView>(R.id.article_list)
        val readBadge = { i: Int -> row(articles, i).findViewById<TextView>(R.id.read_badge).text.toString() }
        TestSupport.waitFor { readBadge(1) == "已读" }
        assertEquals("未读", readBadge(0))
    }
}
