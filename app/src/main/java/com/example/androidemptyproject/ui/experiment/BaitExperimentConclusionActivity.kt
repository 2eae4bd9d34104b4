/*
 * Records the verdict that ends a bait experiment. onCreate builds the shared toolbar shell and
 * inflates the form into it. A coroutine then checks how many observations the experiment has and
 * closes the screen with a message if there are fewer than 3. The save button turns the checked
 * radio button into a verdict string, reloads the experiment, and writes back a copy with the
 * verdict, the note and status "concluded". The screen closes after the save.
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
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

/**
 * End-of-experiment conclusion.
 *
 * The verdict is one of support/reject/insufficient plus an optional note.
 * The screen closes again unless at least 3 observations exist.
 */
class BaitExperimentConclusionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives 0L, and that value is passed unchanged to every repository lookup
        // below.
        val expId = intent.getLongExtra(EXTRA_EXPERIMENT_ID, 0L)
        setContentView(R.layout.activity_simple_toolbar)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.exp_conclusion_title)
        toolbar.setNavigationOnClickListener { finish() }
        // attachToRoot is true, so the form is added to the toolbar layout's content container and
        // sits below the shared toolbar.
        layoutInflater.inflate(
            R.layout.activity_bait_experiment_conclusion,
            findViewById(R.id.content),
            true,
        )

        // Fewer than 3 observations: tell how many are missing and close.
        lifecycleScope.launch {
            val repo = journalRepository(this@BaitExperimentConclusionActivity)
            val count = repo.baitObservationCount(expId)
            // Example: with 1 observation, 3 - 1 = 2 is formatted into the message, and then the
            // screen closes.
            if (count < 3) {
                Toast.makeText(
                    this@BaitExperimentConclusionActivity,
                    getString(R.string.exp_need_more, 3 - count),
                    Toast.LENGTH_SHORT,
                ).show()
                finish()
            }
        }

        findViewById<MaterialButton>(R.id.btn_save).setOnClickListener {
            // The buttons are checked in the order support, reject, insufficient, and the first
            // checked one wins. If none is checked the result is "", which the blank check
            // rejects.
            val verdict = when {
                findViewById<RadioButton>(R.id.verdict_support).isChecked -> "support"
                findViewById<RadioButton>(R.id.verdict_reject).isChecked -> "reject"
                findViewById<RadioButton>(R.id.verdict_insufficient).isChecked -> "insufficient"
                else -> ""
            }
            if (verdict.isBlank()) {
                Toast.makeText(this, R.string.exp_need_verdict, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The note stays null if the field's text is null, and it is stored as it is.
            val note = findViewById<TextInputEditText>(R.id.input_note).text?.toString()
            lifecycleScope.launch {
                val repo = journalRepository(this@BaitExperimentConclusionActivity)
                // If no experiment has this id, the coroutine returns without saving and the
                // screen stays open.
                val exp = repo.getBaitExperiment(expId) ?: return@launch
                // copy keeps every other field of the stored experiment and replaces only the
                // verdict, the note and the status.
                repo.saveBaitExperiment(exp.copy(conclusionVerdict = verdict, conclusionNote = note, status = "concluded"))
                finish()
            }
        }
    }

    companion object {
        private const val EXTRA_EXPERIMENT_ID = "experiment_id"

        /**
         * The extra key is private, so callers must build the intent here to pass the experiment
         * id.
         */
        fun intent(context: Context, experimentId: Long): Intent =
            Intent(context, BaitExperimentConclusionActivity::class.java)
                .putExtra(EXTRA_EXPERIMENT_ID, experimentId)
    }
}
