package com.example.androidemptyproject.data

/** 出钓记录：最长时长（分钟）、单局最多条数、最大重量（kg）。 */
data class TripRecordStats(
    val longestMinutes: Int,
    val maxFishInTrip: Int,
    val maxWeightKg: Double
)
