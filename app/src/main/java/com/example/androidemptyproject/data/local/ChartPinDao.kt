/*
 * Keeps a set of pinned keys. Pinning a key that is already present is ignored, so its first
 * pinnedAt is kept. The list is ordered most recently pinned first.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChartPinDao {
    @Query("SELECT * FROM chart_pins ORDER BY pinnedAt DESC")
    suspend fun getAll(): List<ChartPinEntity>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun pin(entity: ChartPinEntity)

    /**
     * The column name is backquoted because KEY is an SQL keyword. Unpinning a key that is absent
     * deletes nothing.
     */
    @Query("DELETE FROM chart_pins WHERE `key` = :key")
    suspend fun unpin(key: String)

    /**
     * EXISTS yields 0 or 1, which Room maps to the Boolean.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM chart_pins WHERE `key` = :key)")
    suspend fun isPinned(key: String): Boolean
}
