/*
 * Tests DecisionReviewStore on the Robolectric application without any screen. It covers the order
 * of the decision list and its limit, how reviews are inserted and updated, and the defaults
 * filled in when stored JSON rows lack fields. Reviews are written to the store's shared
 * preferences, and the last test writes raw JSON into them directly.
 */
package com.example.androidemptyproject.decision

import android.content.Context
import com.example.androidemptyproject.data.local.DecisionPick
import com.example.androidemptyproject.data.local.DecisionReviewStore
import com.example.androidemptyproject.data.local.ReviewRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DecisionReviewStoreTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun decisionsAreNewestFirstAndCappedAt80() {
        (1..81).forEach { DecisionReviewStore.addDecision(app, DecisionPick("a$it", "t$it", "A", it.toLong())) }
        val list = DecisionReviewStore.decisions(app)
        assertEquals(80, DecisionReviewStore.decisionCount(app))
        // The newest entry, a81, comes first. The cap of 80 dropped only the oldest, a1, so a2 is
        // last.
        assertEquals(listOf("a81", "a2"), listOf(list.first().articleId, list.last().articleId))
    }

    @Test
    fun reviewsAreNewestFirstAndUpdateReplacesOnlyTheMatchingId() {
        DecisionReviewStore.addReview(app, ReviewRow("x", "旧", "方案A", "p", "n", 1))
        DecisionReviewStore.addReview(app, ReviewRow("y", "新", "方案B", "p", "n", 2))
        // Row x gets a new pitfall, next fix and verdict. Its position in the list stays the same.
        DecisionReviewStore.updateReview(app, ReviewRow("x", "旧", "方案A", "p2", "n2", 1, ReviewRow.VERDICT_KEEP))
        DecisionReviewStore.updateReview(app, ReviewRow("z", "无", "方案A", "p", "n", 3))
        val rows = DecisionReviewStore.reviews(app)
        // y was added after x, so it comes first even though x was updated later.
        assertEquals(listOf("y", "x"), rows.map { it.id })
        assertEquals(listOf("p2", "n2", "keep"), rows[1].let { listOf(it.pitfall, it.nextFix, it.verdict) })
        assertEquals(ReviewRow.VERDICT_PENDING, rows[0].verdict)
    }

    @Test
    fun reviewRowsWithoutIdTsOrVerdictGetDefaults() {
        // Writes rows straight into the store's preferences file under "reviews", skipping
        // addReview. The first row has no id, ts or verdict, and the second has an empty verdict.
        app.getSharedPreferences("decision_review_store", Context.MODE_PRIVATE).edit().putString(
            "reviews",
            """[{"scenario":"s0","choice":"c","pitfall":"p","nextFix":"n"},
                {"id":"k","scenario":"s1","choice":"c","pitfall":"p","nextFix":"n","ts":5,"verdict":""}]""",
        ).commit()
        // before is read ahead of reviews(), so a timestamp filled in while reading will be at
        // least before.
        val before = System.currentTimeMillis()
        val rows = DecisionReviewStore.reviews(app)
        // The row without an id gets "r" plus its list index, so the first row becomes r0.
        assertEquals(listOf("r0", "k"), rows.map { it.id })
        assertTrue(rows[0].timestamp >= before)
        assertEquals(5L, rows[1].timestamp)
        // Both a missing verdict and an empty verdict come back as pending-verify.
        assertEquals(listOf("pending-verify", "pending-verify"), rows.map { it.verdict })
        // reviewById finds the generated id r0 on a fresh read, so the default id is the same each
        // time the rows are read.
        assertEquals("s0", DecisionReviewStore.reviewById(app, "r0")?.scenario)
    }
}
