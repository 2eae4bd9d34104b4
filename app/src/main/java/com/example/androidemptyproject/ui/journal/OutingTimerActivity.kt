/*
 * Runs one outing stopwatch whose state lives in JournalPrefs, not in the activity, so it outlasts
 * the screen. Start saves a draft trip, then stores the elapsed-realtime start, spot name and trip
 * id. End reads these back, writes start, end and minutes onto the stored trip, clears the prefs
 * and opens the trip editor. A main-thread runnable redraws the clock each second while running is
 * true.
 */
package com.example.androidemptyproject.ui.journal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.util.JournalPrefs
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import kotlinx.coroutines.launch

class OutingTimerActivity : AppCompatActivity() {

    /**
     * Bound to the main looper so tick may update tvClock directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    private lateinit var tvClock: TextView

    /**
     * Reschedules itself every 1000 ms until running is false or its callbacks are removed; each
     * pass recomputes from the stored start, so late ticks cause no drift.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            val start = JournalPrefs.timerStartElapsed
            // A start of 0 means no timer; the clock is left as is, but the tick still
            // reschedules.
            if (start > 0) {
                // Elapsed realtime ignores wall-clock changes. For example, a 3,725,000 ms
                // difference gives 3725 s, shown as "1:02:05".
                val elapsed = ((SystemClock.elapsedRealtime() - start) / 1000).toInt()
                tvClock.text = formatSecs(elapsed)
            }
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.outing_timer_title)
        toolbar.setNavigationOnClickListener { finish() }

        val container = findViewById<android.view.ViewGroup>(R.id.content)
        val view = layoutInflater.inflate(R.layout.activity_outing_timer, container, true)
        tvClock = view.findViewById(R.id.tv_clock)

        val spotPicker = view.findViewById<MaterialAutoCompleteTextView>(R.id.spot_picker)
        val btnStart = view.findViewById<TextView>(R.id.btn_start)
        val btnEnd = view.findViewById<TextView>(R.id.btn_end)

        lifecycleScope.launch {
            val repo = journalRepository(this@OutingTimerActivity)
            val spots = repo.getSpots()
            // The placeholder comes first so the user can pick no spot; on start it is turned back
            // into "".
            val names = listOf(getString(R.string.outing_timer_no_spot)) + spots.map { it.name }
            spotPicker.setAdapter(
                ArrayAdapter(this@OutingTimerActivity, R.layout.item_dropdown, names),
            )
            // Restores the running timer's spot; false keeps setText from filtering the dropdown.
            if (JournalPrefs.timerSpotName.isNotBlank()) {
                spotPicker.setText(JournalPrefs.timerSpotName, false)
            }
        }

        // 恢复计时状态
        if (JournalPrefs.timerStartElapsed > 0) {
            running = true
            btnStart.visibility = View.GONE
            btnEnd.visibility = View.VISIBLE
            // Posts at once, so the clock shows without waiting a second.
            handler.post(tick)
        }

        btnStart.setOnClickListener {
            // Empty text and the placeholder both become "".
            val spotName = spotPicker.text?.toString().orEmpty().let {
                if (it == getString(R.string.outing_timer_no_spot)) "" else it
            }
            lifecycleScope.launch {
                val repo = journalRepository(this@OutingTimerActivity)
                val trip = com.example.androidemptyproject.data.local.TripEntity(
                    createdAt = System.currentTimeMillis(),
                    dateMillis = System.currentTimeMillis(),
                    startMillis = System.currentTimeMillis(),
                    spotNameSnapshot = spotName,
                    status = "draft",
                    timePeriod = "未标注",
                )
                val tripId = repo.saveTrip(trip, emptyList())
                // The prefs are set only after saveTrip returns an id, so a start time written
                // here always comes with a trip id.
                JournalPrefs.timerStartElapsed = SystemClock.elapsedRealtime()
                JournalPrefs.timerSpotName = spotName
                JournalPrefs.timerTripId = tripId
                running = true
                btnStart.visibility = View.GONE
                btnEnd.visibility = View.VISIBLE
                handler.post(tick)
            }
        }

        btnEnd.setOnClickListener {
            lifecycleScope.launch {
                val tripId = JournalPrefs.timerTripId
                // An id of 0 means no timer trip, so the tap does nothing.
                if (tripId == 0L) return@launch
                // Whole minutes, rounded down, at least 1: 150,000 ms gives 2, and 20,000 ms gives
                // 1. A missing start gives 0.
                val elapsedMin = JournalPrefs.timerStartElapsed.takeIf { it > 0 }?.let {
                    ((SystemClock.elapsedRealtime() - it) / 60000).toInt().coerceAtLeast(1)
                } ?: 0
                val repo = journalRepository(this@OutingTimerActivity)
                val detail = repo.getTripWithCatches(tripId) ?: run {
                    // The draft was deleted from the journal: the timer still ends, with no trip
                    // to open.
                    JournalPrefs.clearTimer()
                    finish()
                    return@launch
                }
                val endMillis = System.currentTimeMillis()
                // The fallback start subtracts the minutes: 2 minutes gives endMillis − 120,000.
                val startMillis = detail.trip.startMillis ?: (endMillis - elapsedMin * 60_000L)
                val updated = detail.trip.copy(
                    startMillis = startMillis,
                    endMillis = endMillis,
                    durationMinutes = elapsedMin,
                    status = "draft",
                )
                // The trip's existing catches are passed back with the updated trip.
                repo.saveTrip(updated, detail.catches)
                JournalPrefs.clearTimer()
                running = false
                handler.removeCallbacks(tick)
                Toast.makeText(this@OutingTimerActivity, R.string.outing_timer_ended, Toast.LENGTH_SHORT).show()
                startActivity(TripEditorActivity.intent(this@OutingTimerActivity, tripId))
                finish()
            }
        }
    }

    override fun onDestroy() {
        // Stops the ticks on this handler only; the timer stays in JournalPrefs, so reopening the
        // screen resumes it.
        handler.removeCallbacks(tick)
        super.onDestroy()
    }

    private fun formatSecs(sec: Int): String {
        val h = sec / 3600
        val m = (sec % 3600) / 60
        val s = sec % 60
        // Hours appear only from 3600 s on; 125 s gives "02:05".
        return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
    }

    companion object {
        fun intent(context: Context) = Intent(context, OutingTimerActivity::class.java)
    }
}
