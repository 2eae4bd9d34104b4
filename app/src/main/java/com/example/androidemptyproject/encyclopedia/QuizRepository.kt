/*
 * Holds the quiz bank in memory after load parses the JSON asset once, and picks a question by day
 * count so every call on the same day returns the same one. load must run before questionForToday,
 * which throws otherwise.
 */
package com.example.androidemptyproject.encyclopedia

import android.content.Context
import java.io.BufferedReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray

/** 每日一题：题库来自 assets/quiz_questions.json，按日期轮换 */
object QuizRepository {

    data class Question(
        val id: String,
        val subject: String,
        val prompt: String,
        val options: List<String>,
        val correctIndex: Int,
        val explanation: String
    )

    private var questions: List<Question> = emptyList()

    fun load(context: Context) {
        /**
         * Makes load a no-op after a successful parse, so screens may call it every time.
         */
        if (questions.isNotEmpty()) return
        val json = context.assets.open("quiz_questions.json").bufferedReader().use(BufferedReader::readText)
        val arr = JSONArray(json)
        questions = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val opts = o.getJSONArray("options")
            Question(
                id = o.getString("id"),
                subject = o.getString("subject"),
                prompt = o.getString("prompt"),
                options = (0 until opts.length()).map { opts.getString(it) },
                correctIndex = o.getInt("correctIndex"),
                explanation = o.optString("explanation")
            )
        }
    }

    /** The same question all day; the next day moves on to the next one. Needs [load] first. */
    fun questionForToday(): Question {
        check(questions.isNotEmpty()) { "quiz not loaded" }
        // Whole days since the epoch in UTC: with 7 questions, day 19000 gives 19000 % 7 = 2, so
        // index 2, and the choice changes at UTC midnight.
        val day = System.currentTimeMillis() / 86_400_000L
        return questions[(day % questions.size).toInt()]
    }

    /**
     * Formatted as year-month-day using the device's default time zone.
     */
    fun todayDateKey(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
}
