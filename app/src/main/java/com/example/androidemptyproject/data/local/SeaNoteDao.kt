/*
 * Room access to sea_notes: insert or overwrite, list newest first, delete by id.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SeaNoteDao {

    /**
     * REPLACE overwrites any row with the same id; returns the stored row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: SeaNoteEntity): Long

    @Query("SELECT * FROM sea_notes ORDER BY createdAt DESC")
    suspend fun getAll(): List<SeaNoteEntity>

    @Query("DELETE FROM sea_notes WHERE id = :id")
    suspend fun delete(id: Long)
}
