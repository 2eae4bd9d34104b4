/*
 * Room access to rig_setups: insert returning the new row id, list all, and delete by id.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface RigSetupDao {
    @Insert
    suspend fun insert(item: RigSetupEntity): Long

    /**
     * Newest createdAt comes first.
     */
    @Query("SELECT * FROM rig_setups ORDER BY createdAt DESC")
    suspend fun getAll(): List<RigSetupEntity>

    @Query("DELETE FROM rig_setups WHERE id = :id")
    suspend fun delete(id: Long)
}
