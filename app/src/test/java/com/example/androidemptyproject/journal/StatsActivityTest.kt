package com.example.androidemptyproject.journal

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.androidemptyproject.R
import com.example.androidemptyproject.TestSupport
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.ui.journal.StatsActivity
import com.example.androidemptyproject.util.JournalPrefs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Job 9: the review stats screen. */
@RunWith(RobolectricTestRunner::class)
class StatsActivityTest {

    @After fun tearDown() = TestSupport.resetDatabase()

    private fun open(): StatsActivity {
        val now = System.currentTimeMillis()
        runBlocking {
            val repo = TestSupport.repo()
            repo.saveTrip(TripEntity(dateMillis = now, spotNameSnapshot = "东湖", durationMinutes = 60, timePeriod = "清晨"),
                listOf(CatchEntity(tripId = 0, species = "鲫鱼", count = 4, totalWeightKg = 2.0)))
            repo.saveTrip(TripEntity(dateMillis = now, spotNameSnapshot = "东湖", durationMinutes = 60, timePeriod = "夜间"),
                listOf(CatchEntity(tripId = 0, species = "鲤鱼", count = 2)))
            repo.saveTrip(TripEntity(dateMillis = now, spotNameSnapshot = "西溪", durationMinutes = 30, timePeriod = "清晨"), emptyList())
        }
        val activity = Robolectric.buildActivity(StatsActivity::class.java).setup().get()
        TestSupport.waitFor { activity.findViewById<TextView>(R.id.summary_head).text.contains("出钓 3 次") }
        return activity
    }

    private fun rowTexts(group: ViewGroup) = (0 until group.childCount).map { TestSupport.texts(group.getChildAt(it)).joinToString() }

    @Test
    fun threeEndedTripsShowInSummaryGoalRanksAndPeriods() {
        val activity = open()
        assertEquals("出钓 3 次 · 累计 6 尾 · 总重 2.0 kg", activity.findViewById<TextView>(R.id.summary_head).text)
        assertEquals(
            activity.getString(R.string.season_goal_format, 3, JournalPrefs.seasonGoalTrips, 6, JournalPrefs.seasonGoalFish),
            activity.findViewById<TextView>(R.id.season_goal_detail).text,
        )
        assertEquals(
            listOf("东湖 · 2 次 · 6 尾 · 效率 3.0 尾/时", "西溪 · 1 次 · 0 尾 · 效率 0.0 尾/时"),
            rowTexts(activity.findViewById<LinearLayout>(R.id.spot_rank_rows)),
        )
        assertEquals(listOf("清晨 · 2 次", "夜间 ☾ · 1 次"), rowTexts(activity.findViewById<LinearLayout>(R.id.period_bars)))
    }

    @Test
    fun goalDialogStoresNewTargets() {
        val activity = open()
        activity.findViewById<View>(R.id.btn_edit_goals).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val fields = mutableListOf<EditText>()
        fun collect(v: View) {
            if (v is EditText) fields += v else if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
        }
        collect(dialog.window!!.decorView)
        fields[0].setText("20")
        fields[1].setText("0")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(20, JournalPrefs.seasonGoalTrips)
        assertEquals(1, JournalPrefs.seasonGoalFish)
        TestSupport.waitFor {
            activity.findViewById<TextView>(R.id.season_goal_detail).text == activity.getString(R.string.season_goal_format, 3, 20, 6, 1)
        }
    }
}
