/*
 * Room access to the spots table; JournalRepository picks insert or update by whether the spot's
 * id is 0.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface SpotDao {
    @Insert
    suspend fun insert(spot: SpotEntity): Long

    @Update
    suspend fun update(spot: SpotEntity)

    /** Newest first. */
    @Query("SELECT * FROM spots ORDER BY createdAt DESC, id DESC")
    suspend fun getAll(): List<SpotEntity>

    /**
     * Null when no spot has that id.
     */
    @Query("SELECT * FROM spots WHERE id = :id")
    suspend fun getById(id: Long): SpotEntity?
}
