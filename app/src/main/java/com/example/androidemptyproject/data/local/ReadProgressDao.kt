/*
 * Room access to read_progress, where articleId is the primary key, so each article has at most
 * one history row however often it is marked.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ReadProgressDao {
    /** Reading an article again moves its readAt forward. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun mark(entity: ReadProgressEntity)

    /** Most recently read first. */
    @Query("SELECT * FROM read_progress ORDER BY readAt DESC")
    suspend fun getAll(): List<ReadProgressEntity>
}
