/*
 * Stores catches for trips with a single batch insert. It reads a trip's catches heaviest first,
 * or all catches by measuredAt, and gives count and weight totals over the whole table.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface CatchDao {
    @Insert
    suspend fun insertAll(items: List<CatchEntity>)

    @Query("SELECT * FROM catches WHERE tripId = :tripId ORDER BY kilo DESC")
    suspend fun byTrip(tripId: Long): List<CatchEntity>

    @Query("DELETE FROM catches WHERE tripId = :tripId")
    suspend fun deleteByTrip(tripId: Long)

    @Query("SELECT * FROM catches ORDER BY measuredAt ASC")
    suspend fun getAll(): List<CatchEntity>

    @Query("SELECT COUNT(*) FROM catches")
    suspend fun totalCount(): Int

    /**
     * SQL SUM over zero rows yields NULL, so this returns null rather than 0.0 when the table is
     * empty.
     */
    @Query("SELECT SUM(kilo) FROM catches")
    suspend fun totalWeight(): Double?
}
