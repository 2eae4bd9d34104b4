package com.example.androidemptyproject.data

/**
 * linkDecision defaults to false when a card carries no decision link.
 */
data class AdviceCard(
    val title: String,
    val conclusion: String,
    val nextTry: String,
    val linkDecision: Boolean = false
)
