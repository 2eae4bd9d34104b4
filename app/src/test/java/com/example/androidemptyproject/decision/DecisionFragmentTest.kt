/*
 * Drives the decision tab of MainActivity from start to finish. The shown scenario title is
 * matched to its encyclopedia article, and plan A and the pitfall are parsed out of that article's
 * HTML. The test checks the sequence: the toast when saving with nothing picked, then the decision
 * and pending review written by a save, then the jump to ReviewDetailActivity. After that, drawing
 * a new scenario resets the selection, updates the counters and shows the last pick. "Read
 * article" opens the article that is now on screen.
 */
package com.example.androidemptyproject.decision

import android.view.View
import android.widget.TextView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.TestSupport
import com.example.androidemptyproject.data.local.DecisionReviewStore
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.main.DecisionFragment
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.ui.review.ReviewDetailActivity
import com.example.androidemptyproject.ui.wiki.ArticleDetailActivity
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DecisionFragmentTest {

    @After fun tearDown() = TestSupport.resetDatabase()

    @Test
    fun decisionPageShowsPlansSavesPickAndMovesOn() {
        // Privacy consent is stored before the activity is built, as every test here that opens
        // MainActivity does.
        TestSupport.agreePrivacy()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tab index 1 is the decision page. waitFor polls until the fragment container actually
        // holds a DecisionFragment.
        activity.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        TestSupport.waitFor { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is DecisionFragment }
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

        // single() throws if no article, or more than one, has the shown title, so scenario titles
        // must be unique among the articles.
        val article = EncyclopediaRepository.articles.single { it.title == text(R.id.tv_scenario) }
        // The pattern captures the first paragraph after the heading. [^<]+ only matches when that
        // paragraph contains no inline tags.
        val planA = Regex("<h3>方案A</h3><p>([^<]+)</p>").find(article.content)!!.groupValues[1]
        val pitfall = Regex("<h3>常见翻车</h3><p>([^<]+)</p>").find(article.content)!!.groupValues[1]
        assertEquals(planA, text(R.id.tv_plan_a))
        assertTrue(text(R.id.tv_plan_b).isNotBlank() && text(R.id.tv_plan_b) != "暂无方案 B 的内容。")
        assertEquals("已决策 0 次 · 复盘 0 条", text(R.id.tv_stats))

        // Saving before a card is chosen only shows the toast. The decision count stays 0.
        activity.findViewById<View>(R.id.btn_save_pick).performClick()
        assertEquals("请先选择方案 A 或方案 B", ShadowToast.getTextOfLatestToast())
        assertEquals(0, DecisionReviewStore.decisionCount(activity))

        // Tapping the plan A card selects it and updates the compare strip; the save below then
        // records it.
        activity.findViewById<View>(R.id.card_plan_a).performClick()
        assertEquals("已选择：方案 A", text(R.id.tv_compare_strip))
        activity.findViewById<View>(R.id.btn_save_pick).performClick()
        val pick = DecisionReviewStore.decisions(activity).single()
        assertEquals(listOf(article.id, "A"), listOf(pick.articleId, pick.choice))
        val review = DecisionReviewStore.reviews(activity).single()
        // The review stores the choice as "方案A", while the decision stores "A". The review copies
        // the article's pitfall and starts as pending-verify.
        assertEquals(listOf("方案A", pitfall, "pending-verify"), listOf(review.choice, review.pitfall, review.verdict))
        // nextStartedActivity returns the latest started intent, which is the one launched by the
        // save.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ReviewDetailActivity::class.java.name, opened.component?.className)
        assertEquals(review.id, opened.getStringExtra("review_id"))

        // "next" redraws; it may draw the same article, so press until it changes.
        var tries = 0
        // The loop stops after 100 presses, so a draw that keeps repeating the same article cannot
        // hang the test. tries only advances while the title is unchanged.
        while (text(R.id.tv_scenario) == article.title && tries++ < 100) {
            activity.findViewById<View>(R.id.btn_next_scenario).performClick()
        }
        assertNotEquals(article.title, text(R.id.tv_scenario))
        // The counters now read one decision and one review. The last-pick line names the previous
        // article, not the new one.
        assertEquals("已决策 1 次 · 复盘 1 条", text(R.id.tv_stats))
        assertEquals("上次选择：方案A · ${article.title}", text(R.id.tv_last_pick))
        // Drawing a new scenario clears the selected card.
        assertEquals("还未选择方案，点选上面的一张卡片", text(R.id.tv_compare_strip))

        activity.findViewById<View>(R.id.btn_read_article).performClick()
        val read = shadowOf(activity).nextStartedActivity
        assertEquals(ArticleDetailActivity::class.java.name, read.component?.className)
        // The read button opens whichever article is currently shown, found by its title.
        assertEquals(EncyclopediaRepository.articles.single { it.title == text(R.id.tv_scenario) }.id, read.getStringExtra("id"))
    }
}
