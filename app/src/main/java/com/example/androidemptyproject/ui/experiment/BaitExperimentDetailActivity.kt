/*
 * Shows one bait experiment, looked up by the id passed in its launch intent, along with its
 * observations. onCreate reads the id, fills the shared toolbar layout with the detail view, and
 * wires buttons to the observation, conclusion and restart flows. onResume calls reload, so data
 * changed on those screens shows again on return. reload runs in lifecycleScope, fetches the
 * experiment and its observations from the journal repository, and either shows the conclusion or
 * shows the controls for gathering more observations.
 */
package com.example.androidemptyproject.ui.experiment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.wiki.ArticleDetailActivity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class BaitExperimentDetailActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key for the experiment id; intent() builds launch intents carrying it.
         */
        private const val EXTRA_ID = "exp_id"
        fun intent(context: Context, experimentId: Long) =
            Intent(context, BaitExperimentDetailActivity::class.java).putExtra(EXTRA_ID, experimentId)
    }

    /**
     * Set once in onCreate and read by both coroutines; it defaults to 0 when the extra is
     * missing.
     */
    private var experimentId = 0L
    /**
     * Formats an observation's createdAt milliseconds as month-day hour:minute, for example 03-07
     * 14:05.
     */
    private val timeFmt = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        experimentId = intent.getLongExtra(EXTRA_ID, 0L)
        val tb = findViewById<MaterialToolbar>(R.id.toolbar)
        tb.title = getString(R.string.exp_detail_title)
        tb.setNavigationOnClickListener { finish() }
        // Attaches the detail layout into the toolbar layout's content container, so the buttons
        // looked up below exist only after this call.
        layoutInflater.inflate(R.layout.activity_bait_experiment_detail, findViewById(R.id.content), true)

        findViewById<MaterialButton>(R.id.btn_observe).setOnClickListener {
            startActivity(BaitObservationActivity.intent(this, experimentId))
        }
        findViewById<MaterialButton>(R.id.btn_conclusion).setOnClickListener {
            startActivity(BaitExperimentConclusionActivity.intent(this, experimentId))
        }
        findViewById<MaterialButton>(R.id.btn_restart).setOnClickListener { restartRound() }
    }

    override fun onResume() {
        super.onResume()
        // Reloading here rather than only in onCreate refreshes the timeline and buttons after
        // returning from the observation or conclusion screens.
        reload()
    }

    private fun reload() {
        lifecycleScope.launch {
            val repo = journalRepository(this@BaitExperimentDetailActivity)
            // A missing experiment closes the screen instead of leaving empty fields.
            val exp = repo.getBaitExperiment(experimentId) ?: run { finish(); return@launch }
            val obs = repo.baitObservations(experimentId)

            findViewById<TextView>(R.id.tv_hypothesis).text = exp.hypothesis
            findViewById<TextView>(R.id.tv_variable).text = variableLabel(exp.variable)
            val articleTv = findViewById<TextView>(R.id.tv_article)
            val articleId = exp.articleId
            // The row is shown for any non-blank id; if no loaded article matches, the title is
            // null, yet the row stays visible and clickable.
            if (!articleId.isNullOrBlank()) {
                // Loads the encyclopedia before its articles list is searched.
                EncyclopediaRepository.load(this@BaitExperimentDetailActivity)
                val article = EncyclopediaRepository.articles.firstOrNull { it.id == articleId }
                articleTv.visibility = android.view.View.VISIBLE
                articleTv.text = article?.title
                articleTv.setOnClickListener {
                    startActivity(ArticleDetailActivity.intent(this@BaitExperimentDetailActivity, articleId))
                }
            } else {
                articleTv.visibility = android.view.View.GONE
            }

            val timeline = findViewById<LinearLayout>(R.id.timeline)
            // Clears the old rows so repeated reloads do not duplicate the timeline.
            timeline.removeAllViews()
            obs.forEach { o ->
                val tv = TextView(this@BaitExperimentDetailActivity).apply {
                    // Each row is time and bite label, then the note on its own line; any bite
                    // value other than "yes" shows as no bite.
                    text = getString(R.string.exp_observation_line,
                        timeFmt.format(Date(o.createdAt)),
                        getString(if (o.bite == "yes") R.string.exp_bite_yes else R.string.exp_bite_no),
                    ) + "\n" + o.note
                    setTextColor(getColor(R.color.text_dark))
                    textSize = 14f
                    // Converts 12dp of bottom spacing to pixels, for example 36px at density 3.0.
                    setPadding(0, 0, 0, (12 * resources.displayMetrics.density).toInt())
                }
                timeline.addView(tv)
            }

            // Only the exact status "concluded" switches to the finished view; any other status
            // keeps the observation controls.
            val done = exp.status == "concluded"
            val tvNeed = findViewById<TextView>(R.id.tv_need_more)
            val btnObs = findViewById<MaterialButton>(R.id.btn_observe)
            val btnConc = findViewById<MaterialButton>(R.id.btn_conclusion)
            val btnRestart = findViewById<MaterialButton>(R.id.btn_restart)
            val tvConc = findViewById<TextView>(R.id.tv_conclusion)

            if (done) {
                tvNeed.visibility = android.view.View.GONE
                btnObs.visibility = android.view.View.GONE
                btnConc.visibility = android.view.View.GONE
                btnRestart.visibility = android.view.View.VISIBLE
                tvConc.visibility = android.view.View.VISIBLE
                // The verdict label comes first, with the note added on a second line when it is
                // not blank.
                tvConc.text = buildString {
                    append(verdictLabel(exp.conclusionVerdict))
                    exp.conclusionNote?.takeIf { it.isNotBlank() }?.let { append("\n").append(it) }
                }
            } else {
                btnRestart.visibility = android.view.View.GONE
                tvConc.visibility = android.view.View.GONE
                btnObs.visibility = android.view.View.VISIBLE
                // A conclusion is only allowed once at least three observations exist
                val need = (3 - obs.size).coerceAtLeast(0)
                // With 1 observation, need is 2, so the conclusion button shows disabled next to
                // the count. With 5 observations, -2 is clamped to 0 and the button is enabled.
                if (need > 0) {
                    tvNeed.visibility = android.view.View.VISIBLE
                    tvNeed.text = getString(R.string.exp_need_more, need)
                    btnConc.visibility = android.view.View.VISIBLE
                    btnConc.isEnabled = false
                } else {
                    tvNeed.visibility = android.view.View.GONE
                    btnConc.visibility = android.view.View.VISIBLE
                    btnConc.isEnabled = true
                }
            }
        }
    }

    private fun restartRound() {
        lifecycleScope.launch {
            val repo = journalRepository(this@BaitExperimentDetailActivity)
            // If the experiment has disappeared, restarting does nothing.
            val exp = repo.getBaitExperiment(experimentId) ?: return@launch
            // Opens the create screen prefilled with this experiment's hypothesis and variable,
            // leaving this screen on the back stack.
            startActivity(Intent(this@BaitExperimentDetailActivity, BaitExperimentCreateActivity::class.java).apply {
                putExtra(BaitExperimentCreateActivity.EXTRA_HYPOTHESIS, exp.hypothesis)
                putExtra(BaitExperimentCreateActivity.EXTRA_VARIABLE, exp.variable)
            })
        }
    }

    /**
     * Any key other than "layer" or "slot" is shown with the bait label.
     */
    private fun variableLabel(key: String): String = when (key) {
        "layer" -> getString(R.string.exp_variable_layer)
        "slot" -> getString(R.string.exp_variable_slot)
        else -> getString(R.string.exp_variable_bait)
    }

    /**
     * A null or unrecognized verdict yields an empty string, so the conclusion text may start with
     * a blank line.
     */
    private fun verdictLabel(key: String?): String = when (key) {
        "support" -> getString(R.string.exp_verdict_support)
        "reject" -> getString(R.string.exp_verdict_reject)
        "insufficient" -> getString(R.string.exp_verdict_insufficient)
        else -> ""
    }
}
