/*
 * Immutable record of one choice made on an article, which DecisionReviewStore saves newest first.
 */
package com.example.androidemptyproject.data.local

data class DecisionPick(
    val articleId: String,
    val title: String,
    val choice: String,
    val timestamp: Long,
)
