/*
 * Per-spot counts of trips and fish that SpotAdapter shows on each card.
 */
package com.example.androidemptyproject.ui.adapters

data class SpotCardStats(
    val trips: Int,
    val fish: Int
)
