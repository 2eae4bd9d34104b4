/*
 * Exercises the bait tab of MainActivity end to end. Helpers open the tab after pre-agreeing
 * privacy, find filter chips by label, and wait for list rows. Detail activities are built from
 * the Intent the tab recorded as started, since Robolectric does not launch it. Each test resets
 * the database singleton afterwards.
 */
package com.example.androidemptyproject.bait

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.TestSupport
import com.example.androidemptyproject.data.local.BaitRecipeEntity
import com.example.androidemptyproject.encyclopedia.QuizRepository
import com.example.androidemptyproject.ui.bait.BaitRecipeDetailActivity
import com.example.androidemptyproject.ui.bait.MixCalculatorActivity
import com.example.androidemptyproject.ui.journal.QuizActivity
import com.example.androidemptyproject.ui.main.BaitFragment
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.ui.shore.ShoreJournalActivity
import com.example.androidemptyproject.ui.wiki.ArticleDetailActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaitFragmentTest {

    @After fun tearDown() = TestSupport.resetDatabase()

    private fun openBaitTab(): MainActivity {
        // The privacy flag is written first so the first-run dialog does not sit over the main
        // screen.
        TestSupport.agreePrivacy()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.switchToTab(R.id.tab_center)
        // The tab switch settles through the main looper, so the test waits until the container
        // holds a BaitFragment.
        TestSupport.waitFor { activity.currentFragment() is BaitFragment }
        return activity
    }

    private fun MainActivity.currentFragment() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * Picks the first child of bait_filters whose text equals the label. It throws if no chip
     * matches, and it assumes every child is a TextView.
     */
    private fun MainActivity.chip(label: String): View =
        findViewById<ViewGroup>(R.id.bait_filters).children.first { (it as TextView).text == label }

    /** Waits for [count] rows in the bait list and gives row [pos]. */
    private fun MainActivity.row(count: Int, pos: Int): View {
        val list = findViewById<RecyclerView>(R.id.list)
        // Both conditions are needed: the adapter count confirms the data loaded, and a non-null
        // holder confirms the row has been laid out.
        TestSupport.waitFor { list.adapter?.itemCount == count && list.findViewHolderForAdapterPosition(pos) != null }
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * nextStartedActivity removes that Intent from the queue, so each call builds the activity
     * from the next recorded start.
     */
    private fun startedDetail(from: Activity): BaitRecipeDetailActivity =
        Robolectric.buildActivity(BaitRecipeDetailActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun presetOpensDetailWithRelatedArticle() {
        val activity = openBaitTab()
        // Row 0 of the four presets is the spring crucian recipe checked below.
        activity.row(4, 0).performClick()
        val detail = startedDetail(activity)
        assertEquals("春季鲫鱼腥香饵", text(detail, R.id.detail_title))
        // Ingredient lines are rendered as "· name amount".
        assertTrue(text(detail, R.id.detail_ingredients).contains("· 蚯蚓粉 10g"))
        val related = detail.findViewById<View>(R.id.btn_related_wiki)
        assertTrue(related.isVisible)
        related.performClick()
        val article = shadowOf(detail).nextStartedActivity
        assertEquals(ArticleDetailActivity::class.java.name, article.component!!.className)
        // The related button opens the article detail with the article id in the "id" extra.
        assertEquals("jiqiao_1", article.getStringExtra("id"))
    }

    @Test
    fun presetWithoutArticleHidesButtonAndUnknownPresetCloses() {
        val ctx = RuntimeEnvironment.getApplication()
        // Built straight from the preset Intent factory, with no list tap in between.
        val carp = Robolectric.buildActivity(
            BaitRecipeDetailActivity::class.java, BaitRecipeDetailActivity.preset(ctx, "preset_carp_summer"),
        ).setup().get()
        assertEquals("夏季鲤鱼果酸饵", text(carp, R.id.detail_title))
        assertFalse(carp.findViewById<View>(R.id.btn_related_wiki).isVisible)
        val unknown = Robolectric.buildActivity(
            BaitRecipeDetailActivity::class.java, BaitRecipeDetailActivity.preset(ctx, "no_such_preset"),
        ).setup().get()
        // An id that matches no preset makes the activity finish right away.
        assertTrue(unknown.isFinishing)
    }

    @Test
    fun mineChipListsSavedRecipeThatOpensItsDetail() {
        // Saved before the tab opens, so the first "我的配方" query already contains it.
        runBlocking {
            TestSupport.repo().saveBaitRecipe(
                BaitRecipeEntity(name = "老张鲫鱼饵", targetFish = "鲫鱼", waterRatio = "1:0.8", steps = "干拌后加水", remark = "冬天加酒米"),
            )
        }
        val activity = openBaitTab()
        activity.chip("我的配方").performClick()
        // The "我的配方" filter shows only the one saved recipe.
        val row = activity.row(1, 0)
        assertEquals("老张鲫鱼饵", row.findViewById<TextView>(R.id.name).text.toString())
        row.performClick()
        val detail = startedDetail(activity)
        // The detail loads from the database in the background, so the test waits for the title
        // before reading the content.
        TestSupport.waitFor { text(detail, R.id.detail_title) == "老张鲫鱼饵" }
        // The remark comes last, under a "备注" line.
        assertTrue(text(detail, R.id.detail_content).endsWith("备注\n冬天加酒米"))
        assertFalse(detail.findViewById<View>(R.id.btn_related_wiki).isVisible)
    }

    @Test
    fun entriesOpenQuizShoreJournalAndCalculator() {
        val activity = openBaitTab()
        // Loaded here because questionForToday reads the repository after load.
        QuizRepository.load(activity)
        assertEquals(QuizRepository.questionForToday().prompt, text(activity, R.id.quiz_preview))
        listOf(
            R.id.btn_quiz to QuizActivity::class.java,
            R.id.btn_shore_journal to ShoreJournalActivity::class.java,
            R.id.fab_calc to MixCalculatorActivity::class.java,
        ).forEach { (button, screen) ->
            activity.findViewById<View>(button).performClick()
            // Each click's Intent is consumed here, so the next loop step sees only its own start.
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun centerTabAndHomeBaitShortcutsShowBaitFragment() {
        TestSupport.agreePrivacy()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A real click on the centre tab, unlike openBaitTab, which calls switchToTab.
        activity.findViewById<View>(R.id.tab_center).performClick()
        TestSupport.waitFor { activity.currentFragment() is BaitFragment }
        assertTrue(activity.findViewById<View>(R.id.tab_center).isSelected)
        // Both Home shortcuts must lead to the bait tab and leave the centre tab selected.
        listOf(R.id.shortcut_bait, R.id.btn_open_bait_tab).forEach { shortcut ->
            activity.switchToTab(R.id.tab_home)
            // Home's view is rebuilt after the switch, so the test waits until the shortcut exists
            // before clicking it.
            TestSupport.waitFor { activity.currentFragment()?.view?.findViewById<View>(shortcut) != null }
            activity.findViewById<View>(shortcut).performClick()
            TestSupport.waitFor { activity.currentFragment() is BaitFragment }
            assertTrue(activity.findViewById<View>(R.id.tab_center).isSelected)
        }
    }
}
