/*
 * Stores one quiz answer per dateKey; upsert replaces any row for that date, so the last answer
 * saved for a day wins.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DailyQuizDao {
    @Query("SELECT * FROM daily_quiz WHERE dateKey = :dateKey")
    suspend fun get(dateKey: String): DailyQuizEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: DailyQuizEntity)
}
