/*
 * Covers the review tab in MainActivity and ReviewDetailActivity. Reviews are seeded with
 * DecisionReviewStore, and then the page is opened on tab index 2. The tests check the empty
 * state, the grouping of rows under verdict headers, and editing a row in the detail screen
 * through chips and text fields. After a save the row moves to the right section, and both screens
 * can return to MainActivity on the home tab.
 */
package com.example.androidemptyproject.decision

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.example.androidemptyproject.R
import com.example.androidemptyproject.TestSupport
import com.example.androidemptyproject.data.local.DecisionReviewStore
import com.example.androidemptyproject.data.local.ReviewRow
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.ui.main.ReviewFragment
import com.example.androidemptyproject.ui.review.ReviewDetailActivity
import com.google.android.material.chip.ChipGroup
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReviewScreensTest {

    @After fun tearDown() = TestSupport.resetDatabase()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Each row's pitfall is "坑" plus its id and its next fix is "改" plus its id, so text checks
     * can tell the rows apart.
     */
    private fun row(id: String, scenario: String, verdict: String, ts: Long) =
        ReviewRow(id, scenario, "方案A", "坑$id", "改$id", ts, verdict)

    private fun openReviewPage(): MainActivity {
        TestSupport.agreePrivacy()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tab index 2 is the review page. waitFor polls until a ReviewFragment is in the
        // container.
        activity.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        TestSupport.waitFor { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is ReviewFragment }
        return activity
    }

    /**
     * Collects the texts under section_host. The order checks below rely on these coming back in
     * on-screen order.
     */
    private fun sectionText(activity: MainActivity) =
        TestSupport.texts(activity.findViewById<LinearLayout>(R.id.section_host))

    @Test
    fun reviewPageShowsEmptyInsetThatOpensHomeTab() {
        val activity = openReviewPage()
        val empty = activity.findViewById<View>(R.id.empty_review)
        // With no stored reviews the empty inset is shown and the scroll view holding the sections
        // is hidden.
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.review_scroll).visibility)
        empty.findViewById<View>(R.id.empty_primary).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // The inset's main button relaunches MainActivity with extra_tab set to tab_home. The
        // default of 0 makes a missing extra fail the check.
        assertEquals(R.id.tab_home, started.getIntExtra("extra_tab", 0))
    }

    @Test
    fun reviewPageSortsRowsIntoVerdictSections() {
        DecisionReviewStore.addReview(app, row("1", "场景甲", "use", 1))
        DecisionReviewStore.addReview(app, row("2", "场景乙", "overturn", 2))
        DecisionReviewStore.addReview(app, row("3", "场景丙", "pending-verify", 3))
        DecisionReviewStore.addReview(app, row("4", "场景丁", "keep", 4))
        val activity = openReviewPage()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.empty_review).visibility)
        val texts = sectionText(activity)
        // indexOf gives -1 for a missing string, so the first check proves every string is present
        // and the sorted check proves their order. Under 继续沿用 come 场景丁 (keep, ts 4) and then 场景甲
        // (use, ts 1), followed by the overturned and pending sections.
        val order = listOf("继续沿用", "场景丁", "场景甲", "已推翻", "场景乙", "待验证", "场景丙").map(texts::indexOf)
        assertTrue("$texts", order.all { it >= 0 } && order == order.sorted())
        // Each row shows its pitfall after the 翻车点 prefix and its next fix after the 下次 prefix.
        assertTrue("$texts", texts.contains("翻车点：坑2") && texts.contains("下次：改2"))
    }

    @Test
    fun detailChipsChangeRowAndSaveMovesItToItsSection() {
        DecisionReviewStore.addReview(app, row("r1", "场景甲", "pending-verify", 1))
        // intent(app, "r1") carries the review id, which the detail screen uses to load the row
        // seeded just above.
        val activity = Robolectric.buildActivity(ReviewDetailActivity::class.java, ReviewDetailActivity.intent(app, "r1")).setup().get()
        val verdicts = activity.findViewById<ChipGroup>(R.id.chips_verdict)
        (0 until verdicts.childCount).map { verdicts.getChildAt(it) as com.google.android.material.chip.Chip }
            .single { it.text == "推翻" }.performClick()
        val hint = activity.findViewById<ChipGroup>(R.id.chips_pitfall).getChildAt(0) as com.google.android.material.chip.Chip
        // Tapping a pitfall hint chip copies its text into the pitfall field.
        hint.performClick()
        assertEquals(hint.text.toString(), activity.findViewById<EditText>(R.id.input_pitfall).text.toString())
        // The next-fix field is set to blanks only. The saved row still has "改r1", so
        // whitespace-only input keeps the earlier value.
        activity.findViewById<EditText>(R.id.input_next).setText("  ")
        activity.findViewById<View>(R.id.btn_save).performClick()
        // Saving finishes the detail screen.
        assertTrue(activity.isFinishing)
        val saved = DecisionReviewStore.reviewById(app, "r1")!!
        assertEquals(listOf("overturn", hint.text.toString(), "改r1"), listOf(saved.verdict, saved.pitfall, saved.nextFix))

        val texts = sectionText(openReviewPage())
        // Reopening the review page shows 场景甲 between the overturned header and the pending
        // header, so it moved out of the pending section.
        assertTrue("$texts", texts.indexOf("已推翻") < texts.indexOf("场景甲") && texts.indexOf("场景甲") < texts.indexOf("待验证"))
    }

    @Test
    fun detailBackToDecisionOpensHomeTab() {
        DecisionReviewStore.addReview(app, row("r1", "场景甲", "keep", 1))
        val activity = Robolectric.buildActivity(ReviewDetailActivity::class.java, ReviewDetailActivity.intent(app, "r1")).setup().get()
        // The back-to-decision button opens MainActivity on the home tab and finishes the detail
        // screen.
        activity.findViewById<View>(R.id.btn_open_decision_tab).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(R.id.tab_home, started.getIntExtra("extra_tab", 0))
        assertTrue(activity.isFinishing)
    }
}
