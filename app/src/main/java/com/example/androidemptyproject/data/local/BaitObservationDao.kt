/*
 * Stores observations linked to an experiment by experimentId. It lists them oldest first so an
 * experiment's log reads in time order, counts them, and clears them per experiment.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface BaitObservationDao {
    @Insert suspend fun insert(entity: BaitObservationEntity): Long

    @Query("SELECT * FROM bait_observations WHERE experimentId = :id ORDER BY createdAt ASC")
    suspend fun byExperiment(id: Long): List<BaitObservationEntity>

    /**
     * Returns 0 when the id has no observations, including an id that matches no experiment.
     */
    @Query("SELECT COUNT(*) FROM bait_observations WHERE experimentId = :id")
    suspend fun countFor(id: Long): Int

    @Query("DELETE FROM bait_observations WHERE experimentId = :id")
    suspend fun deleteByExperiment(id: Long)
}
