/*
 * Creates a new bait experiment from a hypothesis, a variable choice and an optional wiki article.
 * The hypothesis field and variable radio buttons can be pre-filled from intent extras. Picking an
 * article launches the wiki picker through a result launcher, stores the returned id and shows
 * that article's title. Saving rejects a blank hypothesis and inserts the experiment with status
 * "open". It then opens the detail screen for the new id and closes this screen.
 */
package com.example.androidemptyproject.ui.experiment

import android.content.Intent
import android.os.Bundle
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.BaitExperimentEntity
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.wiki.WikiArticlesActivity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

/**
 * Create a bait experiment: hypothesis (free text), variable (bait / layer / slot),
 * and an optional article picked from the wiki. Hypothesis and variable can be
 * pre-filled through EXTRA_HYPOTHESIS and EXTRA_VARIABLE.
 */
class BaitExperimentCreateActivity : AppCompatActivity() {
    /**
     * This stays null until the picker returns RESULT_OK, and it is saved as the experiment's
     * article, which may be null.
     */
    private var articleId: String? = null
    private var copyHypothesis: String? = null
    private var copyVariable: String? = null

    /**
     * The launcher is registered in a property initializer, so it exists before the activity is
     * started, as registerForActivityResult requires.
     */
    private val pickArticle: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode == RESULT_OK) {
                // If the result carries no picked id, this becomes null, and refreshArticleTitle
                // then returns without changing the shown text.
                articleId = res.data?.getStringExtra(WikiArticlesActivity.EXTRA_PICKED_ID)
                refreshArticleTitle()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.exp_create_title)
        toolbar.setNavigationOnClickListener { finish() }
        layoutInflater.inflate(
            R.layout.activity_bait_experiment_create,
            findViewById(R.id.content),
            true,
        )

        copyHypothesis = intent.getStringExtra(EXTRA_HYPOTHESIS)
        copyVariable = intent.getStringExtra(EXTRA_VARIABLE)
        // An absent or blank hypothesis leaves the input field empty.
        copyHypothesis?.let { if (it.isNotBlank()) findViewById<TextInputEditText>(R.id.input_hypothesis).setText(it) }
        // Any value other than "layer" or "slot", including null, checks the bait button.
        when (copyVariable) {
            "layer" -> findViewById<RadioButton>(R.id.var_layer).isChecked = true
            "slot" -> findViewById<RadioButton>(R.id.var_slot).isChecked = true
            else -> findViewById<RadioButton>(R.id.var_bait).isChecked = true
        }

        findViewById<MaterialButton>(R.id.btn_pick_article).setOnClickListener {
            pickArticle.launch(WikiArticlesActivity.intentPick(this))
        }
        findViewById<MaterialButton>(R.id.btn_start).setOnClickListener { save() }
    }

    /**
     * The encyclopedia is loaded before the search. An id that matches no article shows an empty
     * title.
     */
    private fun refreshArticleTitle() {
        val id = articleId ?: return
        EncyclopediaRepository.load(this)
        findViewById<TextView>(R.id.tv_article).text =
            EncyclopediaRepository.articles.find { it.id == id }?.title ?: ""
    }

    /**
     * This uses the same strings as the pre-fill mapping, with "bait" as the fallback when neither
     * other button is checked.
     */
    private fun selectedVariable(): String = when {
        findViewById<RadioButton>(R.id.var_layer).isChecked -> "layer"
        findViewById<RadioButton>(R.id.var_slot).isChecked -> "slot"
        else -> "bait"
    }

    private fun save() {
        // Null text becomes "", so the blank check below also covers a missing value.
        val hypothesis = findViewById<TextInputEditText>(R.id.input_hypothesis).text?.toString().orEmpty()
        if (hypothesis.isBlank()) {
            Toast.makeText(this, R.string.exp_need_hypothesis, Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            val repo = journalRepository(this@BaitExperimentCreateActivity)
            // The value returned by saveBaitExperiment is passed to the detail screen as the new
            // experiment's id.
            val id = repo.saveBaitExperiment(
                BaitExperimentEntity(
                    hypothesis = hypothesis,
                    variable = selectedVariable(),
                    articleId = articleId,
                    status = "open",
                )
            )
            startActivity(BaitExperimentDetailActivity.intent(this@BaitExperimentCreateActivity, id))
            // Finishing after starting the detail screen means Back from the detail screen does
            // not return to this form.
            finish()
        }
    }

    companion object {
        /**
         * These keys are public so other screens can open this form with a pre-filled hypothesis
         * and variable.
         */
        const val EXTRA_HYPOTHESIS = "copy_hypothesis"
        const val EXTRA_VARIABLE = "copy_variable"
    }
}
