/*
 * Opens ShoreChartActivity against the real database and checks its 11 chart rows and the pin
 * toggle. open builds a fresh activity and waits for row 0 to bind. row scrolls to its position
 * first, because RecyclerView binds only rows near the screen, and returns the title along with
 * the pin button. pins reads the keys stored by chartPinDao, so each pin is checked both on screen
 * and in storage, and tearDown clears them.
 */
package com.example.androidemptyproject.shore

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.TestSupport
import com.example.androidemptyproject.ui.shore.ShoreChartActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShoreChartActivityTest {

    @After fun tearDown() = TestSupport.resetDatabase()

    private fun open(): RecyclerView {
        val activity = Robolectric.buildActivity(ShoreChartActivity::class.java, ShoreChartActivity.intent(RuntimeEnvironment.getApplication())).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        TestSupport.waitFor { list.findViewHolderForAdapterPosition(0) != null }
        return list
    }

    /** Title and pin label of row [pos], scrolled into view. */
    private fun RecyclerView.row(pos: Int): Pair<String, TextView> {
        scrollToPosition(pos)
        TestSupport.waitFor { findViewHolderForAdapterPosition(pos) != null }
        val item = findViewHolderForAdapterPosition(pos)!!.itemView
        return item.findViewById<TextView>(R.id.title).text.toString() to item.findViewById(R.id.btn_pin)
    }

    private fun pins() = runBlocking { TestSupport.repo().chartPinDao().getAll().map { it.key } }

    @Test
    fun listsHooksLinesSinkersAndKeepsPins() {
        val list = open()
        assertEquals(11, list.adapter!!.itemCount)
        // Rows 0, 4 and 10 sample a hook, a line and a sinker, in that order.
        assertEquals(listOf("钩 1号", "线号 0.8", "30g 咬铅"), listOf(0, 4, 10).map { list.row(it).first })

        // Pinning row 4 stores the key line_0.8.
        list.row(4).second.performClick()
        // The row is fetched again on each poll, so the button of a rebound row is the one read.
        TestSupport.waitFor { list.row(4).second.text == "取消收藏" }
        assertEquals(listOf("line_0.8"), pins())

        // A new activity must read the pin back from storage and show the unpin label before the
        // pin is removed.
        val again = open()
        val pin = again.row(4).second
        TestSupport.waitFor { pin.text == "取消收藏" }
        pin.performClick()
        TestSupport.waitFor { again.row(4).second.text == "收藏" }
        assertTrue(pins().isEmpty())
    }
}
