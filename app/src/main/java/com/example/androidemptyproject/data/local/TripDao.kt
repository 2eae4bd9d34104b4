/*
 * Room queries over trips; every list sorts by dateMillis descending, with id descending breaking
 * ties so trips with the same date keep a stable order.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface TripDao {
    @Insert
    suspend fun insert(trip: TripEntity): Long

    @Update
    suspend fun update(trip: TripEntity)

    /** Newest first. */
    @Query("SELECT * FROM trips ORDER BY dateMillis DESC, id DESC")
    suspend fun getAll(): List<TripEntity>

    @Query("SELECT * FROM trips WHERE status = :status ORDER BY dateMillis DESC, id DESC")
    suspend fun byStatus(status: String): List<TripEntity>

    @Query("SELECT * FROM trips WHERE id = :id")
    suspend fun getById(id: Long): TripEntity?

    @Query("SELECT * FROM trips WHERE spotId = :spotId ORDER BY dateMillis DESC, id DESC")
    suspend fun bySpot(spotId: Long): List<TripEntity>

    /**
     * Removes only the trip row; JournalRepository.deleteTrip clears the trip's catches first, in
     * the same transaction.
     */
    @Query("DELETE FROM trips WHERE id = :id")
    suspend fun delete(id: Long)
}
