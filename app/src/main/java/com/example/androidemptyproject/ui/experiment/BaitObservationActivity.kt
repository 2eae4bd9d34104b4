/*
 * Records one bite observation for one experiment. The experiment id comes from an intent extra
 * that the companion's intent() sets. Pressing save checks the note, reads the bite radio choice,
 * inserts the entity on the lifecycle coroutine scope, and closes the screen only after the insert
 * returns.
 */
package com.example.androidemptyproject.ui.experiment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RadioButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.BaitObservationEntity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

class BaitObservationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        // Falls back to 0L when the extra is missing.
        val experimentId = intent.getLongExtra(EXTRA_EXPERIMENT_ID, 0L)
        val bar = findViewById<MaterialToolbar>(R.id.toolbar)
        bar.title = getString(R.string.exp_observe_title)
        bar.setNavigationOnClickListener { finish() }
        layoutInflater.inflate(
            R.layout.activity_bait_observation,
            findViewById(R.id.content),
            true,
        )
        findViewById<MaterialButton>(R.id.btn_save).setOnClickListener {
            val note = findViewById<TextInputEditText>(R.id.input_note).text?.toString().orEmpty()
            // An empty or whitespace-only note stops the save with a toast, and nothing is
            // written.
            if (note.isBlank()) {
                Toast.makeText(this, R.string.exp_need_note, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Gives "yes" only when bite_yes is checked; any other state, including no button
            // checked, gives "no".
            val bite = if (findViewById<RadioButton>(R.id.bite_yes).isChecked) "yes" else "no"
            lifecycleScope.launch {
                val repo = journalRepository()
                repo.addBaitObservation(
                    BaitObservationEntity(
                        experimentId = experimentId,
                        bite = bite,
                        note = note,
                    ),
                )
                // Runs after the insert completes, so the screen underneath sees the new
                // observation.
                finish()
            }
        }
    }

    companion object {
        /**
         * The key is private, so intent() is the only way callers outside this class can set the
         * experiment id.
         */
        private const val EXTRA_EXPERIMENT_ID = "experiment_id"

        fun intent(context: Context, experimentId: Long): Intent =
            Intent(context, BaitObservationActivity::class.java)
                .putExtra(EXTRA_EXPERIMENT_ID, experimentId)
    }
}
