/*
 * Tests the bait mix calculator. calc fills the weight and an optional ratio, presses calculate
 * and returns the result text. The first test saves a result and expects it on the bait tab's
 * "我的配方" list. The others cover refused input and the ways a ratio is read.
 */
package com.example.androidemptyproject.bait

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.TestSupport
import com.example.androidemptyproject.ui.bait.MixCalculatorActivity
import com.example.androidemptyproject.ui.main.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MixCalculatorActivityTest {

    @After fun tearDown() = TestSupport.resetDatabase()

    /**
     * A null ratio keeps whatever the field already holds, so the default or chip ratio applies.
     */
    private fun MixCalculatorActivity.calc(weight: String, ratio: String? = null): String {
        findViewById<TextView>(R.id.input_weight).text = weight
        if (ratio != null) findViewById<TextView>(R.id.input_ratio).text = ratio
        findViewById<View>(R.id.btn_calc).performClick()
        return findViewById<TextView>(R.id.result).text.toString()
    }

    private fun calculator() = Robolectric.buildActivity(MixCalculatorActivity::class.java).setup().get()

    @Test
    fun calculatesAndSavedRecipeShowsInBaitTabMine() {
        TestSupport.agreePrivacy()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        main.switchToTab(R.id.tab_center)
        // Waits until the bait fragment's view, with its fab, is attached.
        TestSupport.waitFor { main.findViewById<View>(R.id.fab_calc) != null }
        // The filter is chosen before leaving, so the list shows saved recipes when the test
        // returns.
        main.findViewById<ViewGroup>(R.id.bait_filters).children.first { (it as TextView).text == "我的配方" }.performClick()
        main.findViewById<View>(R.id.fab_calc).performClick()
        // The calculator is built from the Intent the fab recorded as started.
        val calc = Robolectric.buildActivity(MixCalculatorActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        val result = calc.calc("200")
        // The default ratio is 1:0.9: 200 × 0.9 = 180g of water and 200 + 180 = 380g of wet bait.
        assertTrue(result, result.contains("加水约　180.0g") && result.contains("湿饵总量约　380.0g"))
        // Edits after calculating don't change what the stored result was worked out from.
        calc.findViewById<TextView>(R.id.input_weight).text = "300"
        calc.findViewById<TextView>(R.id.input_ratio).text = "1:0.6"
        calc.findViewById<View>(R.id.btn_save).performClick()
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "已保存到我的配方" }

        // Pausing and resuming the main activity stands in for coming back from the calculator.
        controller.pause().resume()
        val list = main.findViewById<RecyclerView>(R.id.list)
        TestSupport.waitFor { list.findViewHolderForAdapterPosition(0) != null }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("计算配方 200g", row.findViewById<TextView>(R.id.name).text.toString())
        // 1:0.9 is the ratio of the first calculation, which passed no ratio of its own.
        assertTrue(row.findViewById<TextView>(R.id.meta).text.contains("比 1:0.9"))
    }

    @Test
    fun emptyWeightBadRatioAndUncalculatedSaveAreRefused() {
        val calc = calculator()
        val before = calc.findViewById<TextView>(R.id.result).text.toString()
        // A refused calculation leaves the result text exactly as it was and shows a toast.
        assertEquals(before, calc.calc(""))
        assertEquals("请输入有效的饵料克数", ShadowToast.getTextOfLatestToast())
        // A ratio with no readable format is refused the same way, with its own toast.
        assertEquals(before, calc.calc("200", "一比零点九"))
        assertEquals("饵水比格式如 1:0.9", ShadowToast.getTextOfLatestToast())
        // Both calculations above failed, so there is no result to save and nothing reaches the
        // database.
        calc.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("请先计算再保存", ShadowToast.getTextOfLatestToast())
        assertTrue(runBlocking { TestSupport.repo().getBaitRecipes() }.isEmpty())
    }

    @Test
    fun ratioChipAndRatioParts() {
        val calc = calculator()
        // A chip sets its ratio.
        calc.findViewById<ViewGroup>(R.id.ratio_chips).children.first { (it as TextView).text.startsWith("1:0.75") }.performClick()
        // The chip sets 1:0.75: 200 × 0.75 = 150g of water.
        assertTrue(calc.calc("200").contains("加水约　150.0g"))
        // The water part is divided by the bait part; spaces around the parts are trimmed.
        assertTrue(calc.calc("200", " 2 : 1 ").contains("加水约　100.0g"))
        // An unreadable bait part counts as 1.
        assertTrue(calc.calc("200", "x:0.9").contains("加水约　180.0g"))
    }
}
