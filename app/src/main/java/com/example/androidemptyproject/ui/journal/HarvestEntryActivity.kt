/*
 * Collects one fishing trip with a single catch from a form and stores it through the journal
 * repository. onCreate builds the form and its dropdown adapters. pickDate updates the shared
 * tripDateMillis and the date button label. save reads every field, validates duration, species
 * and count, builds a TripEntity plus one CatchEntity, and saves both in a lifecycle coroutine
 * before closing.
 */
package com.example.androidemptyproject.ui.journal

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.FormPicklists
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch

class HarvestEntryActivity : AppCompatActivity() {

    /**
     * Selected trip date, defaulting to the moment the activity is created; pickDate overwrites it
     * and save reads it when building the trip.
     */
    private var tripDateMillis = System.currentTimeMillis()
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    /**
     * Index 1 is preselected in onCreate, and the last entry is also the value save falls back to
     * when the field is blank.
     */
    private val periods = listOf("清晨", "白天", "午后", "傍晚", "夜间", "未标注")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        val tb = findViewById<MaterialToolbar>(R.id.toolbar)
        tb.title = getString(R.string.harvest_entry_title)
        tb.setNavigationOnClickListener { finish() }
        val container = findViewById<ViewGroup>(R.id.content)
        // The view is inflated without attaching so that it takes layout params from the
        // container, then added explicitly.
        val root = layoutInflater.inflate(R.layout.activity_harvest_entry, container, false)
        container.addView(root)

        val btnDate = root.findViewById<MaterialButton>(R.id.btn_pick_date)
        btnDate.text = getString(R.string.harvest_entry_date) + " · " + dateFmt.format(tripDateMillis)
        btnDate.setOnClickListener { pickDate(btnDate) }

        root.findViewById<MaterialAutoCompleteTextView>(R.id.species).setAdapter(
            ArrayAdapter(this, android.R.layout.simple_list_item_1, FormPicklists.species(this))
        )
        val periodDrop = root.findViewById<MaterialAutoCompleteTextView>(R.id.period)
        periodDrop.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, periods))
        // Passing false sets the text without filtering the adapter or popping up the dropdown.
        periodDrop.setText(periods[1], false)
        root.findViewById<MaterialAutoCompleteTextView>(R.id.bait).setAdapter(
            ArrayAdapter(this, android.R.layout.simple_list_item_1, FormPicklists.baitName(this))
        )

        root.findViewById<MaterialButton>(R.id.btn_save).setOnClickListener { save(root) }
    }

    private fun pickDate(btn: MaterialButton) {
        // Seeded from the current selection so the dialog opens on the previously chosen day.
        val cal = Calendar.getInstance().apply { timeInMillis = tripDateMillis }
        DatePickerDialog(this, { _, y, m, d ->
            cal.set(y, m, d, 12, 0, 0)
            tripDateMillis = cal.timeInMillis
            btn.text = getString(R.string.harvest_entry_date) + " · " + dateFmt.format(tripDateMillis)
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun save(root: View) {
        // Blank or non-numeric input becomes 0 and is rejected, so "45" passes while "abc" or "-5"
        // shows the toast. Each failed check returns before anything is built or saved.
        val duration = root.findViewById<TextInputEditText>(R.id.duration).text?.toString()?.toIntOrNull() ?: 0
        if (duration <= 0) {
            Toast.makeText(this, R.string.harvest_need_duration, Toast.LENGTH_SHORT).show()
            return
        }
        val speciesName = root.findViewById<MaterialAutoCompleteTextView>(R.id.species).text?.toString()?.trim().orEmpty()
        val count = root.findViewById<TextInputEditText>(R.id.count).text?.toString()?.toIntOrNull() ?: 0
        if (speciesName.isBlank() || count <= 0) {
            Toast.makeText(this, R.string.harvest_need_catch, Toast.LENGTH_SHORT).show()
            return
        }
        // Weight is optional: blank or unparsable text stays null and is stored as null.
        val weight = root.findViewById<TextInputEditText>(R.id.weight).text?.toString()?.toDoubleOrNull()
        val period = root.findViewById<MaterialAutoCompleteTextView>(R.id.period).text?.toString()?.trim()
            ?.takeIf { it.isNotBlank() } ?: "未标注"
        val baitName = root.findViewById<MaterialAutoCompleteTextView>(R.id.bait).text?.toString()?.trim().orEmpty()
        val method = root.findViewById<TextInputEditText>(R.id.method).text?.toString()?.trim().orEmpty()
        val spotName = root.findViewById<TextInputEditText>(R.id.spot).text?.toString()?.trim().orEmpty()

        // Every trip saved from this form is marked ended with the chosen date and the validated
        // duration.
        val trip = TripEntity(
            dateMillis = tripDateMillis,
            durationMinutes = duration,
            spotNameSnapshot = spotName,
            method = method,
            bait = baitName,
            status = "ended",
            timePeriod = period,
        )
        // The catch carries tripId 0L and is handed to saveTrip together with its trip.
        val cat = CatchEntity(
            tripId = 0L,
            species = speciesName,
            count = count,
            totalWeightKg = weight,
        )
        // The coroutine is tied to the activity lifecycle, so it is cancelled if the activity is
        // destroyed first. The toast and finish run only after saveTrip returns.
        lifecycleScope.launch {
            val repo = journalRepository(this@HarvestEntryActivity)
            repo.saveTrip(trip, listOf(cat))
            Toast.makeText(this@HarvestEntryActivity, R.string.harvest_saved, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    companion object {
        fun intent(context: Context) = Intent(context, HarvestEntryActivity::class.java)
    }
}
