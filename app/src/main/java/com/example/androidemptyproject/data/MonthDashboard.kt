/*
 * Holds trip count, fish total, hours and fish-per-hour as one value.
 */
package com.example.androidemptyproject.data

data class MonthDashboard(
    val tripCount: Int,
    val totalFish: Int,
    val hours: Double,
    val fishPerHour: Double
)
