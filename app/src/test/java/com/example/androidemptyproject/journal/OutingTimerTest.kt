package com.example.androidemptyproject.journal

import android.view.View
import com.example.androidemptyproject.R
import com.example.androidemptyproject.TestSupport
import com.example.androidemptyproject.ui.journal.OutingTimerActivity
import com.example.androidemptyproject.ui.journal.TripEditorActivity
import com.example.androidemptyproject.util.JournalPrefs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 8: the outing timer. */
@RunWith(RobolectricTestRunner::class)
class OutingTimerTest {

    @After fun tearDown() = TestSupport.resetDatabase()

    @Test
    fun startSavesDraftSurvivesRecreateAndEndOpensEditor() {
        val intent = OutingTimerActivity.intent(RuntimeEnvironment.getApplication())
        val controller = Robolectric.buildActivity(OutingTimerActivity::class.java, intent).setup()
        controller.get().findViewById<View>(R.id.btn_start).performClick()
        TestSupport.waitFor { JournalPrefs.timerTripId != 0L }
        val tripId = JournalPrefs.timerTripId
        val start = JournalPrefs.timerStartElapsed
        assertEquals("draft", runBlocking { TestSupport.repo().getTripWithCatches(tripId) }!!.trip.status)

        controller.recreate()
        val activity = controller.get()
        assertEquals(start, JournalPrefs.timerStartElapsed)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_end).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_start).visibility)

        activity.findViewById<View>(R.id.btn_end).performClick()
        TestSupport.waitFor { activity.isFinishing }
        val trip = runBlocking { TestSupport.repo().getTripWithCatches(tripId) }!!.trip
        assertTrue(trip.durationMinutes >= 1)
        assertEquals(0L, JournalPrefs.timerTripId)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(TripEditorActivity::class.java.name, next.component?.className)
        assertEquals(tripId, next.getLongExtra("trip_id", 0))
    }
}
