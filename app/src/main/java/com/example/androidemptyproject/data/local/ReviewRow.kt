/*
 * Plain value for one saved review, which DecisionReviewStore serializes to JSON.
 */
package com.example.androidemptyproject.data.local

data class ReviewRow(
    val id: String,
    val scenario: String,
    val choice: String,
    val pitfall: String,
    val nextFix: String,
    val timestamp: Long,
    /** pending-verify | use | keep | overturn */
    val verdict: String = VERDICT_PENDING,
) {
    /**
     * These verdict strings are stored in JSON as they are. A missing or blank stored verdict
     * reads back as VERDICT_PENDING.
     */
    companion object {
        const val VERDICT_PENDING = "pending-verify"
        const val VERDICT_USE = "use"
        const val VERDICT_KEEP = "keep"
        const val VERDICT_OVERTURN = "overturn"
    }
}
