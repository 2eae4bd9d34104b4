/*
 * Favourites keyed by articleId: add and remove toggle a row, and isFavorite lets SQL EXISTS
 * produce a plain Boolean.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FavoriteDao {
    /**
     * Replacing on conflict means favouriting an article twice keeps one row, with the newer
     * createdAt.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun add(entity: FavoriteEntity)

    @Query("DELETE FROM favorites WHERE articleId = :articleId")
    suspend fun remove(articleId: String)

    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE articleId = :articleId)")
    suspend fun isFavorite(articleId: String): Boolean

    /** Newest first. */
    @Query("SELECT * FROM favorites ORDER BY createdAt DESC")
    suspend fun getAll(): List<FavoriteEntity>
}
