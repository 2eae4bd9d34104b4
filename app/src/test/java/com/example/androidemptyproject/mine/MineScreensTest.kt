/*
 * Exercises the Mine tab of MainActivity and the screens it leads to, all against the real
 * database, which tearDown resets after each test. mine() records the privacy agreement, opens
 * MainActivity on the Mine tab and waits for MineFragment to fill the container. The profile and
 * metric checks read their views from that fragment. articleList runs the flow shared by the
 * favourites and reading-history lists: it shows the empty state, adds a row through the
 * repository, pauses and resumes the activity so it reloads, and returns the first row. The badge
 * wall, About and FAQ screens are each built on their own.
 */
package com.example.androidemptyproject.mine

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.TestSupport
import com.example.androidemptyproject.data.JournalRepository
import com.example.androidemptyproject.data.local.*
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.ui.main.MineFragment
import com.example.androidemptyproject.ui.mine.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Jobs 24 and 26-28: the Mine tab, favourites and reading history, badge wall, About and FAQ. */
@RunWith(RobolectricTestRunner::class)
class MineScreensTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @After fun tearDown() = TestSupport.resetDatabase()

    private fun mine(): MainActivity {
        TestSupport.agreePrivacy()
        // EXTRA_TAB selects the starting tab by the id of its tab view.
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, R.id.tab_mine)
        val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The views are read only once MineFragment is the fragment in the container.
        TestSupport.waitFor { a.supportFragmentManager.findFragmentById(R.id.fragment_container) is MineFragment }
        return a
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()
    private fun text(a: Activity, id: Int) = text(a.window.decorView, id)

    private fun row(rv: RecyclerView, i: Int): View {
        // A layout pass 1080 pixels wide with up to 20000 pixels of height gives the rows view
        // holders to read. The !! fails the test if row i was not laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test
    fun mineTabShowsDefaultProfileAndCountsFromTheData() {
        runBlocking {
            val repo = TestSupport.repo()
            // The seed gives two experiments, three shore records of different kinds (tide, rig
            // and sea), one read article and one recipe. The metrics then read 2, 3 and 1, and the
            // recipe unlocks 1 badge.
            repo.saveBaitExperiment(BaitExperimentEntity(hypothesis = "玉米早上更好", variable = "bait", createdAt = 1_000))
            repo.saveBaitExperiment(BaitExperimentEntity(hypothesis = "深水更好", variable = "layer", createdAt = 2_000))
            repo.tideNoteDao().insert(TideNoteEntity(phase = "涨潮", note = "鱼口好"))
            repo.rigSetupDao().insert(RigSetupEntity(mainLine = "1.5", subLine = "0.8", hook = "袖3", sinker = "2g", targetFish = "鲫"))
            repo.seaNoteDao().insert(SeaNoteEntity(wind = "北风", wave = "小浪", visibility = "好"))
            repo.readProgressDao().mark(ReadProgressEntity("rumen_1"))
            repo.saveBaitRecipe(BaitRecipeEntity(name = "腥香"))
        }
        val a = mine()
        // With no profile saved, the default nickname and the bio prompt are shown.
        assertEquals("阿舟" to "还没有写简介，点这里编辑", text(a, R.id.tv_nickname) to text(a, R.id.tv_bio))
        val metric = { tile: Int -> text(a.findViewById<View>(tile), R.id.metric_num) }
        // The counts load asynchronously, so the badge tile is awaited before the other tiles are
        // read.
        TestSupport.waitFor { metric(R.id.metric_badge) == "1" }
        assertEquals(listOf("2", "3", "1"), listOf(R.id.metric_experiment, R.id.metric_shore, R.id.metric_read).map(metric))
        // The summary names the experiment with the later createdAt (2000 over 1000).
        assertEquals("最近实验：深水更好", text(a, R.id.tv_experiment_summary))
    }

    @Test
    fun editSheetSavesNicknameAndBioAndBlankShowsTheDefault() {
        val a = mine()
        // Opens the sheet from the given view, fills both fields and saves, and the sheet must
        // close on save.
        fun edit(opener: Int, nick: String, bio: String) {
            a.findViewById<View>(opener).performClick()
            val sheet = ShadowDialog.getLatestDialog()
            sheet.findViewById<TextView>(R.id.input_nickname).text = nick
            sheet.findViewById<TextView>(R.id.input_bio).text = bio
            sheet.findViewById<View>(R.id.btn_save).performClick()
            assertFalse(sheet.isShowing)
        }
        // Surrounding spaces are trimmed from the nickname. The edit tile and the user-info row
        // both open this sheet.
        edit(R.id.tile_edit_profile, " 阿海 ", "只钓鲫鱼")
        assertEquals("阿海" to "只钓鲫鱼", text(a, R.id.tv_nickname) to text(a, R.id.tv_bio))
        // A blank nickname and an empty bio fall back to the defaults rather than showing empty
        // text.
        edit(R.id.ll_user_info, "  ", "")
        assertEquals("阿舟" to "还没有写简介，点这里编辑", text(a, R.id.tv_nickname) to text(a, R.id.tv_bio))
    }

    /** Opens [mode]'s list empty, adds a row through [add], comes back and returns the first row. */
    private fun articleList(mode: String, emptyTitle: String, add: suspend JournalRepository.() -> Unit): View {
        // The controller is kept so the activity can be paused and resumed after the row is added.
        val c = Robolectric.buildActivity(ArticleListActivity::class.java, ArticleListActivity.intent(app, mode)).setup()
        val a = c.get()
        TestSupport.waitFor { a.findViewById<View>(R.id.empty_root).visibility == View.VISIBLE }
        assertEquals(emptyTitle, text(a, R.id.empty_title))
        runBlocking { TestSupport.repo().add() }
        // The row is inserted after the first load, so only the reload on resume can show it.
        c.pause().resume()
        val list = a.findViewById<RecyclerView>(R.id.list)
        TestSupport.waitFor { list.visibility == View.VISIBLE && list.adapter?.itemCount == 1 }
        // Once the list has a row, the empty state must be hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.empty_root).visibility)
        return row(list, 0)
    }

    @Test
    fun favouritesListShowsEmptyStateThenFavouritedArticles() {
        val row = articleList("fav", "还没有收藏") { favoriteDao().add(FavoriteEntity("jiqiao_2")) }
        assertEquals("打窝的量与时机", text(row, R.id.title))
        // Favourite rows hide the read time, which the reading-history mode shows.
        assertEquals(View.GONE, row.findViewById<View>(R.id.read_at).visibility)
    }

    @Test
    fun readingHistoryShowsEmptyStateThenReadArticlesWithTheirTime() {
        val readAt = 1_700_000_000_000L
        val row = articleList("read", "还没有阅读记录") { readProgressDao().mark(ReadProgressEntity("rumen_3", readAt)) }
        assertEquals("看懂鲫鱼的鱼口", text(row, R.id.title))
        // The expected time is built with the same pattern, Locale.CHINA and the default time
        // zone, rather than hard-coded, so the check holds in any zone.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(readAt)), text(row, R.id.read_at))
    }

    @Test
    fun badgeWallShowsSixBadgesAndASavedRecipeUnlocksTheFirst() {
        // Each call builds a fresh wall that reads the data as it is at that moment. All six
        // badges are listed, locked or not.
        fun wall(): RecyclerView {
            val a = Robolectric.buildActivity(BadgeListActivity::class.java).setup().get()
            val grid = a.findViewById<RecyclerView>(R.id.badge_grid)
            TestSupport.waitFor { grid.adapter != null }
            assertEquals(6, grid.adapter!!.itemCount)
            return grid
        }
        assertEquals("已解锁 0 / 6 枚勋章", text(wall().rootView, R.id.badge_summary))
        // One saved recipe unlocks the first badge in the grid, while row 1 stays locked.
        runBlocking { TestSupport.repo().saveBaitRecipe(BaitRecipeEntity(name = "腥香")) }
        val grid = wall()
        assertEquals("已解锁 1 / 6 枚勋章", text(grid.rootView, R.id.badge_summary))
        assertEquals(listOf("初开饵", "已解锁", "未解锁"),
            listOf(text(row(grid, 0), R.id.badge_title), text(row(grid, 0), R.id.badge_status), text(row(grid, 1), R.id.badge_status)))
    }

    @Test
    fun aboutShowsNameAndInstalledVersionAndFaqItsFourAnswers() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // Only the app name and the version line are checked, and the body goes on after them.
        assertTrue(text(about, R.id.body).startsWith("河滨渔事纪事记\n版本 1.0\n"))
        val faq = text(Robolectric.buildActivity(FaqActivity::class.java).setup().get(), R.id.body).lines()
        // A question line is a digit, a dot and a space, followed by text that ends in a
        // full-width question mark. Their first two characters must run 1. to 4. in order.
        assertEquals(listOf("1.", "2.", "3.", "4."), faq.filter { Regex("^\\d\\. .+？$").matches(it) }.map { it.take(2) })
        assertTrue(faq.contains("不必。不登录也能完整使用记录与百科功能；登录用于账号相关能力（若已开通）。"))
    }
}
