package com.example.androidemptyproject.data.local

/** 一次出钓连同它的鱼获 */
data class TripWithCatches(
    val trip: TripEntity,
    val catches: List<CatchEntity>
)
