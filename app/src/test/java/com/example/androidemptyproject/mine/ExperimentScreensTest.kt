/*
 * Drives the bait-experiment screens under Robolectric against the real repository: the create
 * form, observation entry, the conclusion gate, list ordering and restarting an experiment. Each
 * test seeds rows through the repository, starts an activity with start, and acts on it through
 * the small view helpers. It then polls with TestSupport.waitFor, because these screens load and
 * save on coroutines. When one activity starts another, the test takes the intent from its shadow
 * and builds the next activity from it, so a chain such as form to detail to form can be followed.
 * tearDown resets the database after every test, so no rows carry over.
 */
package com.example.androidemptyproject.mine

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.TestSupport
import com.example.androidemptyproject.data.local.BaitExperimentEntity
import com.example.androidemptyproject.data.local.BaitObservationEntity
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.experiment.*
import com.example.androidemptyproject.ui.wiki.WikiArticlesActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 29: bait experiments, from the form through observations and the conclusion. */
@RunWith(RobolectricTestRunner::class)
class ExperimentScreensTest {

    /**
     * Getters rather than stored values, so each use fetches the application and repository of the
     * test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val repo get() = TestSupport.repo()

    @After fun tearDown() = TestSupport.resetDatabase()

    /**
     * setup() takes the activity through create, start and resume, so its views exist and its
     * loading has begun when it is returned. The default intent carries no extras, so pass a
     * screen's intent helper or a captured intent to open a given experiment.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    private fun text(a: View, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Searching from the decor view reaches every view the activity set as content.
     */
    private fun text(a: Activity, id: Int) = text(a.window.decorView, id)
    private fun type(a: Activity, id: Int, s: String) = a.findViewById<TextView>(id).setText(s)
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    /**
     * The checked state is set directly rather than by a click, so only that state changes.
     */
    private fun check(a: Activity, id: Int) { a.findViewById<RadioButton>(id).isChecked = true }

    private fun row(rv: RecyclerView, i: Int): View {
        // RecyclerView binds no view holders until it has been measured and laid out. The row
        // helper forces a layout pass 1080 pixels wide with up to 20000 pixels of height, so the
        // rows these tests read get holders. The !! fails the test if row i was not laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** The next activity of [cls] that [a] starts (a coroutine may start it later). */
    private fun awaitStarted(a: Activity, cls: Class<*>): Intent {
        var started: Intent? = null
        // nextStartedActivity removes each intent it returns, so the sequence drains queued
        // intents until one targets cls, and intents for other activities are dropped. The check
        // repeats because the start may be queued only after a coroutine finishes.
        TestSupport.waitFor {
            generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
                ?.also { started = it } != null
        }
        // started is assigned in the same step that makes the wait's check true.
        return started!!
    }

    /**
     * Seeds one experiment with a fixed hypothesis and the given variable and status, and returns
     * its id. It then adds observations with bite yes, numbered from 1, so observations = 2 gives
     * the notes 第1次 and 第2次.
     */
    private fun experiment(variable: String = "bait", status: String = "open", observations: Int = 0): Long = runBlocking {
        val id = repo.saveBaitExperiment(BaitExperimentEntity(hypothesis = "玉米早上更好", variable = variable, status = status))
        repeat(observations) { repo.addBaitObservation(BaitObservationEntity(experimentId = id, bite = "yes", note = "第${it + 1}次")) }
        id
    }

    @Test
    fun createRefusesBlankHypothesisThenSavesWithPickedArticleAndOpensDetail() {
        val form = start(BaitExperimentCreateActivity::class.java)
        click(form, R.id.btn_start)
        assertEquals("请先填写假设", ShadowToast.getTextOfLatestToast())
        // A refused save must store nothing; showing the toast alone is not enough.
        assertTrue(runBlocking { repo.getBaitExperiments() }.isEmpty())

        type(form, R.id.input_hypothesis, "深水更容易咬钩")
        check(form, R.id.var_layer)
        click(form, R.id.btn_pick_article)
        // The form starts the picker for a result. The test builds the picker from that same
        // intent and taps row 2, and receiveResult then hands the picker's result code and intent
        // back to the form.
        val pickIntent = shadowOf(form).nextStartedActivityForResult.intent
        val pick = start(WikiArticlesActivity::class.java, pickIntent)
        row(pick.findViewById(R.id.list), 2).performClick()
        shadowOf(form).receiveResult(pickIntent, shadowOf(pick).resultCode, shadowOf(pick).resultIntent)
        // The expected title and id come from index 2 of EncyclopediaRepository.articles, which
        // matches the row tapped in the picker.
        val article = EncyclopediaRepository.articles[2]
        assertEquals(article.title, text(form, R.id.tv_article))

        click(form, R.id.btn_start)
        // Saving runs on a coroutine, so the test waits for the detail intent before building the
        // detail activity from it.
        val detail = start(BaitExperimentDetailActivity::class.java, awaitStarted(form, BaitExperimentDetailActivity::class.java))
        val saved = runBlocking { repo.getBaitExperiments() }.single()
        // Checking var_layer stores the variable key layer, and the picked article's id is saved
        // with the experiment.
        assertEquals(listOf("深水更容易咬钩", "layer", article.id), listOf(saved.hypothesis, saved.variable, saved.articleId))
        // The detail screen fills in asynchronously, so it is awaited by the hypothesis text
        // before the other fields are read.
        TestSupport.waitFor { text(detail, R.id.tv_hypothesis) == "深水更容易咬钩" }
        // With zero observations the detail asks for 3 more, and the conclusion button stays
        // disabled.
        assertEquals(listOf("水层", article.title, "还需要 3 次观察才能下结论"),
            listOf(R.id.tv_variable, R.id.tv_article, R.id.tv_need_more).map { text(detail, it) })
        assertFalse(detail.findViewById<View>(R.id.btn_conclusion).isEnabled)
    }

    @Test
    fun observationNeedsANoteAndShowsOnTheTimeline() {
        val id = experiment()
        val obs = start(BaitObservationActivity::class.java, BaitObservationActivity.intent(app, id))
        click(obs, R.id.btn_save)
        assertEquals("请填写观察记录", ShadowToast.getTextOfLatestToast())
        type(obs, R.id.input_note, "早上六点连口")
        check(obs, R.id.bite_yes)
        click(obs, R.id.btn_save)
        TestSupport.waitFor { obs.isFinishing }
        // single() also proves that the first, refused save wrote nothing.
        val saved = runBlocking { repo.baitObservations(id) }.single()
        assertEquals("yes" to "早上六点连口", saved.bite to saved.note)

        val timeline = start(BaitExperimentDetailActivity::class.java, BaitExperimentDetailActivity.intent(app, id))
            .findViewById<LinearLayout>(R.id.timeline)
        TestSupport.waitFor { timeline.childCount == 1 }
        // The entry ends with the bite label after a middle-dot separator and the note on a second
        // line. The text before the separator is not checked.
        assertTrue((timeline.getChildAt(0) as TextView).text.endsWith(" · 有咬钩\n早上六点连口"))
    }

    @Test
    fun conclusionIsRefusedBelowThreeObservationsAndStoredAfterThree() {
        val id = experiment(observations = 2)
        val early = start(BaitExperimentConclusionActivity::class.java, BaitExperimentConclusionActivity.intent(app, id))
        TestSupport.waitFor { early.isFinishing }
        assertEquals("还需要 1 次观察才能下结论", ShadowToast.getTextOfLatestToast())

        // The third observation brings the count to 3, so the second launch stays open as a form.
        runBlocking { repo.addBaitObservation(BaitObservationEntity(experimentId = id, bite = "no", note = "第3次")) }
        val form = start(BaitExperimentConclusionActivity::class.java, BaitExperimentConclusionActivity.intent(app, id))
        check(form, R.id.verdict_reject)
        type(form, R.id.input_note, "深水没口")
        click(form, R.id.btn_save)
        TestSupport.waitFor { form.isFinishing }
        val exp = runBlocking { repo.getBaitExperiment(id) }!!
        // Saving marks the experiment concluded and stores the verdict key reject with the note.
        // The detail screen then shows the verdict label and the note on two lines.
        assertEquals(listOf("concluded", "reject", "深水没口"), listOf(exp.status, exp.conclusionVerdict, exp.conclusionNote))
        val detail = start(BaitExperimentDetailActivity::class.java, BaitExperimentDetailActivity.intent(app, id))
        TestSupport.waitFor { text(detail, R.id.tv_conclusion) == "推翻假设\n深水没口" }
    }

    @Test
    fun listShowsOpenExperimentsAboveConcludedOnes() {
        runBlocking {
            // The concluded experiment is the newer one (2000 against 1000), so a list ordered by
            // newest first alone would put it on top. The expected order has the open one first.
            repo.saveBaitExperiment(BaitExperimentEntity(hypothesis = "进行中的", variable = "bait", createdAt = 1_000))
            repo.saveBaitExperiment(BaitExperimentEntity(hypothesis = "已结束的", variable = "slot", status = "concluded", createdAt = 2_000))
        }
        val list = start(BaitExperimentListActivity::class.java).findViewById<RecyclerView>(R.id.list)
        TestSupport.waitFor { list.adapter?.itemCount == 2 }
        assertEquals(listOf("进行中的", "已结束的"), (0..1).map { text(row(list, it), R.id.tv_hypothesis) })
        // Only the status label before the first middle-dot separator of tv_meta is compared.
        assertEquals(listOf("进行中", "已结论"), (0..1).map { text(row(list, it), R.id.tv_meta).split(" · ")[0] })
    }

    @Test
    fun restartOpensTheFormWithTheSameHypothesisAndVariable() {
        val id = experiment(variable = "slot", status = "concluded", observations = 3)
        val detail = start(BaitExperimentDetailActivity::class.java, BaitExperimentDetailActivity.intent(app, id))
        val restart = detail.findViewById<View>(R.id.btn_restart)
        // The restart button for a concluded experiment becomes visible only after loading, so the
        // test waits for it before clicking.
        TestSupport.waitFor { restart.visibility == View.VISIBLE }
        restart.performClick()
        val form = start(BaitExperimentCreateActivity::class.java, awaitStarted(detail, BaitExperimentCreateActivity::class.java))
        // The new form comes prefilled with the old hypothesis and with slot checked as the
        // variable.
        assertEquals("玉米早上更好", text(form, R.id.input_hypothesis))
        assertTrue(form.findViewById<RadioButton>(R.id.var_slot).isChecked)
    }
}
