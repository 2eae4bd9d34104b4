/*
 * Carries totals for a set of trips with per-hour rates and a composite score.
 */
package com.example.androidemptyproject.data

data class HarvestSummary(
    val tripCount: Int,
    val totalFish: Int,
    val totalWeightKg: Double,
    val hours: Double,
    val fishPerHour: Double,
    val kgPerHour: Double,
    val compositeScore: Double
)
