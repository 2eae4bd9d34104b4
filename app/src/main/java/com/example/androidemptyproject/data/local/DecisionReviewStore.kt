/*
 * Persists two newest-first lists, decision picks and review rows, as JSON array strings under
 * separate keys in one private SharedPreferences file. Every public read parses the whole stored
 * array into new objects. Every write first reads the current list, changes it in memory, then
 * serializes the full list back with apply(). Decisions are capped at 80 entries while reviews
 * grow without limit, and reviews are found and replaced by their id. Nothing is cached, so each
 * call goes back to the preferences.
 */
package com.example.androidemptyproject.data.local

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object DecisionReviewStore {
    private const val PREFS = "decision_review_store"
    private const val KEY_DECISIONS = "decisions"
    private const val KEY_REVIEWS = "reviews"

    /**
     * An absent key falls back to an empty array, so first use yields an empty list. The list is
     * freshly parsed, so changing it does nothing until a save method writes it.
     */
    fun decisions(context: Context): MutableList<DecisionPick> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_DECISIONS, "[]") ?: "[]"
        return parseDecisions(JSONArray(raw)).toMutableList()
    }

    fun addDecision(context: Context, pick: DecisionPick) {
        val list = decisions(context)
        list.add(0, pick)
        // Keeps at most 80 entries: with 80 stored, inserting one makes 81, and the oldest, now
        // last, is dropped.
        if (list.size > 80) list.removeAt(list.lastIndex)
        saveDecisions(context, list)
    }

    fun reviews(context: Context): MutableList<ReviewRow> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_REVIEWS, "[]") ?: "[]"
        return parseReviews(JSONArray(raw)).toMutableList()
    }

    /**
     * The newest review goes first, with no size cap and no check for an existing id.
     */
    fun addReview(context: Context, row: ReviewRow) {
        val list = reviews(context)
        list.add(0, row)
        saveReviews(context, list)
    }

    fun reviewById(context: Context, id: String): ReviewRow? =
        reviews(context).firstOrNull { it.id == id }

    /**
     * Replaces every row whose id matches. If none matches, the list is rewritten unchanged rather
     * than appended to.
     */
    fun updateReview(context: Context, row: ReviewRow) {
        val list = reviews(context).map { if (it.id == row.id) row else it }
        saveReviews(context, list)
    }

    fun decisionCount(context: Context): Int = decisions(context).size

    /**
     * Writes the whole list in order, storing timestamp under the short key ts that parseDecisions
     * reads back.
     */
    private fun saveDecisions(context: Context, list: List<DecisionPick>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject()
                    .put("articleId", it.articleId)
                    .put("title", it.title)
                    .put("choice", it.choice)
                    .put("ts", it.timestamp)
            )
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_DECISIONS, arr.toString()).apply()
    }

    private fun saveReviews(context: Context, list: List<ReviewRow>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id)
                    .put("scenario", it.scenario)
                    .put("choice", it.choice)
                    .put("pitfall", it.pitfall)
                    .put("nextFix", it.nextFix)
                    .put("ts", it.timestamp)
                    .put("verdict", it.verdict)
            )
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_REVIEWS, arr.toString()).apply()
    }

    /**
     * All four keys are required, and getString or getLong throws JSONException when one is
     * missing.
     */
    private fun parseDecisions(arr: JSONArray): List<DecisionPick> {
        val out = mutableListOf<DecisionPick>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out += DecisionPick(
                articleId = o.getString("articleId"),
                title = o.getString("title"),
                choice = o.getString("choice"),
                timestamp = o.getLong("ts"),
            )
        }
        return out
    }

    private fun parseReviews(arr: JSONArray): List<ReviewRow> {
        val out = mutableListOf<ReviewRow>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Only scenario, choice, pitfall and nextFix are required. A missing id becomes r plus
            // the array index, so the third row gets r2. A missing ts takes the time of reading,
            // and a missing or blank verdict becomes pending.
            out += ReviewRow(
                id = o.optString("id", "r$i"),
                scenario = o.getString("scenario"),
                choice = o.getString("choice"),
                pitfall = o.getString("pitfall"),
                nextFix = o.getString("nextFix"),
                timestamp = o.optLong("ts", System.currentTimeMillis()),
                verdict = o.optString("verdict", ReviewRow.VERDICT_PENDING).ifBlank { ReviewRow.VERDICT_PENDING },
            )
        }
        return out
    }
}
