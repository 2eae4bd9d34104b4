/*
 * Room access to tide_notes, shaped like the sea note DAO: upsert, list newest first, delete by
 * id.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TideNoteDao {

    /**
     * REPLACE overwrites an existing id; returns the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: TideNoteEntity): Long

    @Query("SELECT * FROM tide_notes ORDER BY createdAt DESC")
    suspend fun getAll(): List<TideNoteEntity>

    /**
     * An absent id simply removes no rows.
     */
    @Query("DELETE FROM tide_notes WHERE id = :id")
    suspend fun delete(id: Long)
}
