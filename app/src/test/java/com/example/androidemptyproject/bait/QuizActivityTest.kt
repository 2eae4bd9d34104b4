/*
 * Tests the daily quiz screen against today's question from QuizRepository. Answers are stored per
 * day in dailyQuizDao under todayDateKey. A stored answer to today's question reopens as a result
 * with the options hidden. A stored answer to another question leaves the options open.
 */
package com.example.androidemptyproject.bait

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.example.androidemptyproject.R
import com.example.androidemptyproject.TestSupport
import com.example.androidemptyproject.data.local.DailyQuizEntity
import com.example.androidemptyproject.encyclopedia.QuizRepository
import com.example.androidemptyproject.ui.journal.QuizActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QuizActivityTest {

    private lateinit var question: QuizRepository.Question

    @Before fun today() {
        QuizRepository.load(RuntimeEnvironment.getApplication())
        question = QuizRepository.questionForToday()
    }

    @After fun tearDown() = TestSupport.resetDatabase()

    private fun open() = Robolectric.buildActivity(QuizActivity::class.java).setup().get()

    private fun QuizActivity.options() = findViewById<LinearLayout>(R.id.options)

    private fun QuizActivity.result() = findViewById<TextView>(R.id.result)

    /**
     * Reads today's row by its date key, or null before any answer is stored.
     */
    private fun stored() = runBlocking { TestSupport.repo().dailyQuizDao().get(QuizRepository.todayDateKey()) }

    @Test
    fun answerShowsResultAndIsKeptForASecondVisit() {
        val quiz = open()
        assertEquals(question.prompt, quiz.findViewById<TextView>(R.id.prompt).text.toString())
        assertEquals(question.options.size, quiz.options().childCount)
        // The option at correctIndex is the right answer; the result appears at once, while the
        // database write follows in the background.
        quiz.options().getChildAt(question.correctIndex).performClick()
        assertEquals("回答正确\n${question.explanation}", quiz.result().text.toString())
        assertFalse(quiz.options().isVisible)
        TestSupport.waitFor { stored() != null }
        assertTrue(stored()!!.answeredCorrect)

        // A second screen over the same database must rebuild the result from the stored row.
        val again = open()
        TestSupport.waitFor { again.result().isVisible }
        assertEquals("回答正确\n${question.explanation}", again.result().text.toString())
        assertFalse(again.options().isVisible)
    }

    @Test
    fun wrongAnswerAndAnswerToAnotherQuestion() {
        runBlocking {
            // A stored correct answer whose question id does not match today's question.
            TestSupport.repo().dailyQuizDao().upsert(DailyQuizEntity(QuizRepository.todayDateKey(), "other_question", true))
        }
        val quiz = open()
        // The sleep and idle let the stored row load before the visibility check; otherwise the
        // options might still show only because nothing had loaded yet.
        Thread.sleep(200)
        TestSupport.waitFor { true }
        // A stored answer to another question leaves today's options open.
        assertTrue(quiz.options().isVisible)
        // The next index wraps round, so it always picks a wrong option; with 4 options and
        // correct index 3 it picks 0.
        quiz.options().getChildAt((question.correctIndex + 1) % question.options.size).performClick()
        assertEquals("回答不对\n${question.explanation}", quiz.result().text.toString())
        // The answer replaces the other question's row with today's question id and a wrong
        // result.
        TestSupport.waitFor { stored()?.questionId == question.id }
        assertFalse(stored()!!.answeredCorrect)
        assertEquals(View.GONE, quiz.options().visibility)
    }
}
