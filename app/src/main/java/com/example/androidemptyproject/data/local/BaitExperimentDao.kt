/*
 * Stores bait experiments. Insert returns the generated row id, reads come newest first by
 * createdAt, and update and delete work on a single row identified by id.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface BaitExperimentDao {
    @Insert suspend fun insert(entity: BaitExperimentEntity): Long

    @Query("SELECT * FROM bait_experiments ORDER BY createdAt DESC")
    suspend fun getAll(): List<BaitExperimentEntity>

    @Query("SELECT * FROM bait_experiments WHERE id = :id")
    suspend fun getById(id: Long): BaitExperimentEntity?

    @Update suspend fun update(entity: BaitExperimentEntity)

    /**
     * Removes only the experiment row. Its bait_observations rows stay unless
     * BaitObservationDao.deleteByExperiment is also called.
     */
    @Query("DELETE FROM bait_experiments WHERE id = :id")
    suspend fun delete(id: Long)
}
