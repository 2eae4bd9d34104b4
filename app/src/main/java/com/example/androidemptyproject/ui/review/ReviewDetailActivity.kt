/*
 * Shows one stored decision review, lets the user edit its pitfall and next-fix text and pick a
 * verdict, then writes the result back to DecisionReviewStore. The review is looked up by the id
 * carried in the launching intent. Verdict chips set a local value that is read at save time,
 * while hint chips overwrite an input field with canned text. Saving copies the loaded row with
 * the edited fields and closes the screen.
 */
package com.example.androidemptyproject.ui.review

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.DecisionReviewStore
import com.example.androidemptyproject.data.local.FormPicklists
import com.example.androidemptyproject.data.local.ReviewRow
import com.example.androidemptyproject.ui.main.MainActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText

class ReviewDetailActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_ID = "review_id"

        /**
         * Builds the launch intent, putting the id under EXTRA_ID, which onCreate reads back.
         */
        fun intent(context: Context, reviewId: String): Intent =
            Intent(context, ReviewDetailActivity::class.java).putExtra(EXTRA_ID, reviewId)
    }

    private var reviewId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review_detail)
        // A missing extra becomes an empty id, which is passed to the store lookup like any other
        // id.
        reviewId = intent.getStringExtra(EXTRA_ID) ?: ""
        // If no review matches, the activity closes and returns before any view is bound.
        val row = DecisionReviewStore.reviewById(this, reviewId) ?: run {
            finish()
            return
        }

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        findViewById<TextView>(R.id.tv_scenario).text = row.scenario
        findViewById<TextView>(R.id.tv_choice).text = row.choice

        val inputPitfall = findViewById<TextInputEditText>(R.id.input_pitfall)
        val inputNext = findViewById<TextInputEditText>(R.id.input_next)
        inputPitfall.setText(row.pitfall)
        inputNext.setText(row.nextFix)

        // The verdict is held in a local that the chip callback reassigns, and the save handler
        // reads it when clicked, so the last chip tapped wins.
        var verdict = row.verdict
        bindVerdictChips(findViewById(R.id.chips_verdict), verdict) { verdict = it }

        bindHintChips(
            findViewById(R.id.chips_pitfall),
            FormPicklists.reviewPitfallHints(this)
        ) { inputPitfall.setText(it) }

        bindHintChips(
            findViewById(R.id.chips_next),
            FormPicklists.reviewNextFixHints(this)
        ) { inputNext.setText(it) }

        findViewById<MaterialButton>(R.id.btn_save).setOnClickListener {
            // A blank field falls back to the stored value, so clearing a field cannot erase it:
            // if the pitfall was "late" and the field is left as spaces, "late" is saved.
            val updated = row.copy(
                pitfall = inputPitfall.text?.toString().orEmpty().ifBlank { row.pitfall },
                nextFix = inputNext.text?.toString().orEmpty().ifBlank { row.nextFix },
                verdict = verdict
            )
            DecisionReviewStore.updateReview(this, updated)
            Toast.makeText(this, R.string.review_saved_toast, Toast.LENGTH_SHORT).show()
            finish()
        }

        findViewById<MaterialButton>(R.id.btn_open_decision_tab).setOnClickListener {
            // CLEAR_TOP returns to an existing MainActivity in the task by closing the activities
            // above it, and the extra asks it to show the home tab.
            startActivity(
                Intent(this, MainActivity::class.java)
                    .putExtra(MainActivity.EXTRA_TAB, R.id.tab_home)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
            finish()
        }
    }

    /**
     * Rebuilds the group from scratch with the four verdict options. Only the chip whose value
     * equals selected starts checked, so an unrecognised stored verdict leaves none checked. A tap
     * reports the value rather than the label.
     */
    private fun bindVerdictChips(group: ChipGroup, selected: String, onPick: (String) -> Unit) {
        group.removeAllViews()
        listOf(
            ReviewRow.VERDICT_KEEP to getString(R.string.review_verdict_keep),
            ReviewRow.VERDICT_USE to getString(R.string.review_verdict_use),
            ReviewRow.VERDICT_OVERTURN to getString(R.string.review_verdict_overturn),
            ReviewRow.VERDICT_PENDING to getString(R.string.review_verdict_pending)
        ).forEach { (value, label) ->
            val chip = Chip(this).apply {
                text = label
                isCheckable = true
                isChecked = value == selected
                setTextColor(ContextCompat.getColor(context, R.color.brand_primary))
                chipBackgroundColor = ContextCompat.getColorStateList(context, R.color.brand_primary_12)
                setOnClickListener { onPick(value) }
            }
            group.addView(chip)
        }
    }

    /**
     * Adds one non-checkable chip per label. A tap reports the label itself, which the callers use
     * to replace the whole text of their field.
     */
    private fun bindHintChips(group: ChipGroup, labels: List<String>, onPick: (String) -> Unit) {
        group.removeAllViews()
        labels.forEach { label ->
            val chip = Chip(this).apply {
                text = label
                isCheckable = false
                setTextColor(ContextCompat.getColor(context, R.color.brand_primary))
                chipBackgroundColor = ContextCompat.getColorStateList(context, R.color.brand_primary_12)
                setOnClickListener { onPick(label) }
            }
            group.addView(chip)
        }
    }
}
