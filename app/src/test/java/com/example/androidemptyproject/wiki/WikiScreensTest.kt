/*
 * Runs the wiki screens end to end in Robolectric. The tests cover MainActivity's wiki and
 * illustration pages, WikiArticlesActivity in list, search and pick modes, ArticleDetailActivity,
 * and IllustrationCategoryActivity. Navigation is followed through started intents. next() takes
 * the intent an activity launched, and start() builds the target activity from it, so each hop is
 * checked as the screens would hand it over. Expected titles and counts come from
 * EncyclopediaRepository. Read and favourite state go through the repository's database, which
 * tearDown resets.
 */
package com.example.androidemptyproject.wiki

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.TestSupport
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.journal.TripEditorActivity
import com.example.androidemptyproject.ui.main.*
import com.example.androidemptyproject.ui.wiki.*
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 19-21: the wiki tab, article lists and pick mode, the article screen, the illustrated guide. */
@RunWith(RobolectricTestRunner::class)
class WikiScreensTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @After fun tearDown() = TestSupport.resetDatabase()

    private fun main(tab: Int? = null) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).apply { TestSupport.agreePrivacy(); tab?.let { putExtra(MainActivity.EXTRA_TAB, it) } }).setup()

    /**
     * Reified so the fragment type can be checked at run time; waits until the container holds an
     * F.
     */
    private inline fun <reified F> MainActivity.await() =
        TestSupport.waitFor { supportFragmentManager.findFragmentById(R.id.fragment_container) is F }

    /** Lays out every row of [rv] and returns row [i]. */
    private fun row(rv: RecyclerView, i: Int): View {
        // Measures at a fixed 1080 px width and up to 20000 px height so the list can bind every
        // row; findViewHolderForAdapterPosition then finds row i, and the !! fails if that row was
        // not bound.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

    /**
     * Takes the next intent this activity started, or null when it started none.
     */
    private fun next(a: Activity): Intent? = shadowOf(a).nextStartedActivity

    @Test
    fun homeWikiShortcutShowsWikiTabWithIllustrationOnItsStrip() {
        val a = main().get()
        a.await<HomeFragment>()
        // The Home shortcut jumps to the wiki page, and index 1 of its strip is the illustrated
        // guide.
        a.findViewById<View>(R.id.shortcut_wiki).performClick()
        a.await<WikiFragment>()
        a.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        a.await<IllustrationFragment>()
    }

    @Test
    fun wikiShowsDailyArticleAndCategoryGridThatOpensItsArticles() {
        // tab_category is the bottom tab that shows WikiFragment.
        val a = main(R.id.tab_category).get()
        a.await<WikiFragment>()
        val daily = EncyclopediaRepository.articleForToday()
        assertEquals(daily.title, text(a.window.decorView, R.id.daily_title))
        a.findViewById<View>(R.id.btn_daily_read).performClick()
        // The daily read button passes the article id under "id".
        assertEquals(daily.id, next(a)!!.getStringExtra("id"))

        val grid = a.findViewById<RecyclerView>(R.id.list)
        val category = EncyclopediaRepository.categories[1]
        // The grid has one cell per category, 4 in all.
        assertEquals(4, grid.adapter!!.itemCount)
        assertEquals(category.name, text(row(grid, 1), R.id.name))
        row(grid, 1).performClick()
        val list = start(WikiArticlesActivity::class.java, next(a)!!).findViewById<RecyclerView>(R.id.list)
        // The category's three rows follow the repository's byCategory order.
        assertEquals(EncyclopediaRepository.byCategory(category.id).map { it.title }, (0..2).map { text(row(list, it), R.id.title) })
        assertEquals(3, list.adapter!!.itemCount)
    }

    @Test
    fun searchListsArticleByContentWordAndBlankSearchOpensNothing() {
        val a = main(R.id.tab_category).get()
        a.await<WikiFragment>()
        val search = a.findViewById<EditText>(R.id.search)
        search.setText("   ")
        // Fires the field's own IME action, as pressing the keyboard's action key would.
        search.onEditorAction(search.imeOptions and EditorInfo.IME_MASK_ACTION)
        // A blank keyword opens no results screen.
        assertNull(next(a))
        search.setText(" 软调竿 ")
        search.onEditorAction(search.imeOptions and EditorInfo.IME_MASK_ACTION)
        val results = start(WikiArticlesActivity::class.java, next(a)!!)
        val list = results.findViewById<RecyclerView>(R.id.list)
        // The trimmed keyword 软调竿 matches only one article, and tapping it opens rumen_1.
        assertEquals(1, list.adapter!!.itemCount)
        row(list, 0).performClick()
        assertEquals("rumen_1", next(results)!!.getStringExtra("id"))
    }

    @Test
    fun pickModeReturnsTheTappedArticleId() {
        // Pick mode returns the tapped article as a result instead of opening it.
        val pick = start(WikiArticlesActivity::class.java, WikiArticlesActivity.intentPick(app))
        row(pick.findViewById(R.id.list), 4).performClick()
        assertTrue(pick.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(pick).resultCode)
        // Row 4 maps to articles[4], so the pick list follows the repository order.
        assertEquals(EncyclopediaRepository.articles[4].id,
            shadowOf(pick).resultIntent.getStringExtra(WikiArticlesActivity.EXTRA_PICKED_ID))
    }

    @Test
    fun articleShowsSectionsAndRelatedAndRecordsTheRead() {
        val d = start(ArticleDetailActivity::class.java, ArticleDetailActivity.intent(app, "rumen_1"))
        val sections = d.findViewById<LinearLayout>(R.id.article_sections)
        // rumen_1 yields 5 section views, and the second one is titled 方案A.
        assertEquals(5, sections.childCount)
        assertEquals("方案A", text(sections.getChildAt(1), R.id.section_title))
        val page = TestSupport.screenText(d)
        val intro = "第一次出钓不必买贵竿，按水面大小选长度即可。"
        // The lead sentence appears exactly once and before 方案A, so it is not repeated inside a
        // section.
        assertEquals(page.indexOf(intro), page.lastIndexOf(intro))
        assertTrue(page.indexOf(intro) in 0 until page.indexOf("方案A"))
        val related = d.findViewById<RecyclerView>(R.id.related_list)
        assertEquals(2, related.adapter!!.itemCount)
        assertEquals("调漂入门：调四钓二", text(row(related, 0), R.id.title))

        val status = d.findViewById<TextView>(R.id.tv_read_status)
        // The read record is saved asynchronously; the status becomes visible once it is stored.
        TestSupport.waitFor { status.visibility == View.VISIBLE }
        assertTrue(status.text.startsWith("阅读于 "))
        assertEquals(listOf("rumen_1"), runBlocking { TestSupport.repo().readProgressDao().getAll() }.map { it.articleId })
    }

    @Test
    fun favouriteToggleIsKeptAndLogATripPresetsTheTitle() {
        val intent = ArticleDetailActivity.intent(app, "jiqiao_2")
        val d = start(ArticleDetailActivity::class.java, intent)
        val fav = d.findViewById<TextView>(R.id.btn_fav)
        fav.performClick()
        TestSupport.waitFor { fav.text.toString() == "已收藏" }
        // A second screen for the same article reads the favourite state back from the database.
        val again = start(ArticleDetailActivity::class.java, intent).findViewById<TextView>(R.id.btn_fav)
        TestSupport.waitFor { again.text.toString() == "已收藏" }
        again.performClick()
        TestSupport.waitFor { again.text.toString() == "收藏" }
        // Toggling on the second screen removes the favourite from the database.
        assertFalse(runBlocking { TestSupport.repo().favoriteDao().isFavorite("jiqiao_2") })

        d.findViewById<View>(R.id.btn_log).performClick()
        val editor = next(d)!!
        assertEquals(TripEditorActivity::class.java.name, editor.component!!.className)
        // "Log a trip" passes the article title in the "species" extra of the TripEditorActivity
        // intent.
        assertEquals("打窝的量与时机", editor.getStringExtra("species"))
    }

    @Test
    fun illustrationProgressRisesAfterReadingAndCategoryShowsReadBadges() {
        val c = main(R.id.tab_category)
        val a = c.get()
        a.await<WikiFragment>()
        a.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        a.await<IllustrationFragment>()
        // A lambda, so every call lays the list out again and returns the current first card
        // rather than a stale view.
        val card = { row(a.findViewById(R.id.category_list), 0) }
        TestSupport.waitFor { a.findViewById<RecyclerView>(R.id.category_list).adapter?.itemCount == 4 }
        // Before any reading, the first category shows 0 of its 3 articles read.
        assertEquals("已读 0/3" to "共 3 篇", text(card(), R.id.tv_progress_badge) to text(card(), R.id.tv_progress))

        start(ArticleDetailActivity::class.java, ArticleDetailActivity.intent(app, "rumen_2"))
        // Opening rumen_2 records a read, so the read count in the database becomes 1.
        TestSupport.waitFor { runBlocking { TestSupport.repo().readCount() } == 1 }
        // Pausing and resuming the activity makes the illustration page reload its progress.
        c.pause().resume()
        TestSupport.waitFor { text(card(), R.id.tv_progress_badge) == "已读 1/3" }

        card().performClick()
        val cat = start(IllustrationCategoryActivity::class.java, next(a)!!)
        assertEquals("入门 · 共 3 篇", text(cat.window.decorView, R.id.tv_category_header))
        val badge = { i: Int -> text(row(cat.findViewById(R.id.article_list), i), R.id.read_badge) }
        // rumen_2 sits in row 1 of its category, so row 1 shows 已读 while row 0 stays 未读.
        TestSupport.waitFor { badge(1) == "已读" }
        assertEquals("未读", badge(0))
    }
}
