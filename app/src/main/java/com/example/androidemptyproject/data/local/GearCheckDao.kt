/*
 * Room access to the gear_checks table: ordered reads, inserts, full-row updates, a checked-flag
 * change and delete by id, all as suspend functions.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface GearCheckDao {
    /**
     * Rows with equal sortOrder, such as the default 0, fall back to ascending id.
     */
    @Query("SELECT * FROM gear_checks ORDER BY sortOrder ASC, id ASC")
    suspend fun getAll(): List<GearCheckEntity>

    @Insert
    suspend fun insert(item: GearCheckEntity): Long

    /**
     * Changes only the checked column. An id with no row changes nothing.
     */
    @Query("UPDATE gear_checks SET checked = :checked WHERE id = :id")
    suspend fun setChecked(id: Long, checked: Boolean)

    @Update
    suspend fun update(item: GearCheckEntity)

    @Query("DELETE FROM gear_checks WHERE id = :id")
    suspend fun delete(id: Long)
}
