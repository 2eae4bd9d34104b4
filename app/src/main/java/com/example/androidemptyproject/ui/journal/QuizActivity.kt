/*
 * Shows one quiz question per day and records the user's answer so it cannot be redone. onCreate
 * inflates the quiz body into the toolbar layout's content area, loads QuizRepository, fetches
 * today's question, and builds one tappable view per option. A coroutine looks up the stored
 * answer for today's date key; if it matches this question id, the result is shown and the options
 * are hidden. Tapping an option saves the answer by date key and shows the result at once.
 */
package com.example.androidemptyproject.ui.journal

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.DailyQuizEntity
import com.example.androidemptyproject.encyclopedia.QuizRepository
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

/**
 * 每日一题：显示今日题目，选择后显示对错和解析。
 */
class QuizActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = "今日一题"
        toolbar.setNavigationOnClickListener { finish() }

        val body = layoutInflater.inflate(R.layout.activity_quiz, findViewById(R.id.content), true)
        // load must run before questionForToday, which reads the loaded question data.
        QuizRepository.load(this)
        val question = QuizRepository.questionForToday()

        body.findViewById<TextView>(R.id.subject).text = question.subject
        body.findViewById<TextView>(R.id.prompt).text = question.prompt
        val optionsContainer = body.findViewById<LinearLayout>(R.id.options)
        val result = body.findViewById<TextView>(R.id.result)

        // 今天已经做过就直接显示结果，不让重做
        lifecycleScope.launch {
            val repo = journalRepository(this@QuizActivity)
            val already = repo.dailyQuizDao().get(QuizRepository.todayDateKey())
            // A stored row for a different question id is ignored, so the options stay available.
            if (already != null && already.questionId == question.id) {
                showResult(result, already.answeredCorrect, question.explanation)
                optionsContainer.visibility = View.GONE
            }
        }

        question.options.forEachIndexed { index, text ->
            val optionView = layoutInflater.inflate(R.layout.item_quiz_option, optionsContainer, false) as TextView
            optionView.text = text
            optionView.setOnClickListener {
                // correctIndex is compared with the zero-based position from forEachIndexed, so 0
                // means the first option.
                val correct = index == question.correctIndex
                // 记录今日作答结果
                lifecycleScope.launch {
                    // Upsert replaces any earlier row for today's date key instead of adding a
                    // second row.
                    journalRepository(this@QuizActivity).dailyQuizDao().upsert(
                        DailyQuizEntity(QuizRepository.todayDateKey(), question.id, correct)
                    )
                }
                // The result appears without waiting for the save coroutine to finish.
                showResult(result, correct, question.explanation)
                optionsContainer.visibility = View.GONE
            }
            optionsContainer.addView(optionView)
        }
    }

    private fun showResult(tv: TextView, correct: Boolean, explanation: String) {
        tv.visibility = View.VISIBLE
        // The verdict is on the first line and the explanation on the next, whether the answer was
        // right or wrong.
        tv.text = if (correct) "回答正确\n${explanation}" else "回答不对\n${explanation}"
    }
}
