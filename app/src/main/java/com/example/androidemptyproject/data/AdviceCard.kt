package com.example.androidemptyproject.data

/**
 * fromDecision defaults to false when a card carries no decision link.
 */
data class AdviceCard(
    val title: String,
    val detail: String,
    val action: String,
    val fromDecision: Boolean = false
)
