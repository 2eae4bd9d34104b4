/*
 * Tests the gear checklist against the real database. open waits until all 11 items are seeded and
 * the first row is laid out. Progress is read from progress_text, and stored reads rows straight
 * from the repository. Several opens in one test share the database, because the reset only
 * happens after the test.
 */
package com.example.androidemptyproject.bait

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.TestSupport
import com.example.androidemptyproject.ui.bait.GearChecklistActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GearChecklistActivityTest {

    @After fun tearDown() = TestSupport.resetDatabase()

    private fun open(): GearChecklistActivity {
        val activity = Robolectric.buildActivity(GearChecklistActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // 11 is the full seeded list; waiting for it ensures seeding and loading have finished.
        TestSupport.waitFor { list.adapter?.itemCount == 11 && list.findViewHolderForAdapterPosition(0) != null }
        return activity
    }

    private fun GearChecklistActivity.firstRow(): View =
        findViewById<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(0)!!.itemView

    private fun progress(activity: GearChecklistActivity) = activity.findViewById<TextView>(R.id.progress_text).text.toString()

    /**
     * Blocks on the suspend call, so results reflect what was actually written.
     */
    private fun stored() = runBlocking { TestSupport.repo().getGearChecks() }

    @Test
    fun seedsOnceAndKeepsACheckAcrossRestart() {
        val first = open()
        assertEquals("鱼竿", first.firstRow().findViewById<TextView>(R.id.label).text.toString())
        first.firstRow().findViewById<CheckBox>(R.id.check).performClick()
        // The checkbox write is asynchronous, so the test waits for the progress text to change.
        TestSupport.waitFor { progress(first) == "已打包 1 / 11" }

        val again = open()
        // A second open over the same database must not seed again: the stored count stays at 11.
        assertEquals(11, stored().size)
        assertTrue(again.firstRow().findViewById<CheckBox>(R.id.check).isChecked)
        assertEquals("已打包 1 / 11", progress(again))
    }

    @Test
    fun resetClearsAllAndDoneClosesOnlyWhenAllChecked() {
        val activity = open()
        // Clicking the row itself, not only its checkbox, also toggles the item.
        activity.firstRow().performClick()
        TestSupport.waitFor { progress(activity) == "已打包 1 / 11" }
        activity.findViewById<View>(R.id.btn_done).performClick()
        // With 1 of 11 packed, done shows the 10 items left and keeps the screen open.
        assertEquals("还有 10 项未勾选", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        activity.findViewById<View>(R.id.btn_reset).performClick()
        TestSupport.waitFor { progress(activity) == "已打包 0 / 11" }
        assertTrue(stored().none { it.checked })

        // Every item is marked through the repository, so only a fresh open sees all 11 checked.
        runBlocking { stored().forEach { TestSupport.repo().setGearChecked(it.id, true) } }
        val packed = open()
        packed.findViewById<View>(R.id.btn_done).performClick()
        // Done finishes the screen only when nothing is left unchecked.
        assertTrue(packed.isFinishing)
    }
}
