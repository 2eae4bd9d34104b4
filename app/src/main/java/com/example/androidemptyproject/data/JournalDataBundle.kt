/*
 * Pairs a trip list with lists of catches held in a map keyed by Long values.
 */
package com.example.androidemptyproject.data

import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.TripEntity

data class JournalDataBundle(
    val trips: List<TripEntity>,
    val catchesByTrip: Map<Long, List<CatchEntity>>
)
