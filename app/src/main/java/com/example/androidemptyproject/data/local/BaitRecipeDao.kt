/*
 * Room access to bait_recipes: insert returns the new row id, and ties on createdAt are broken by
 * id, newest row first.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface BaitRecipeDao {
    @Insert
    suspend fun insert(recipe: BaitRecipeEntity): Long

    /** Newest first. */
    @Query("SELECT * FROM bait_recipes ORDER BY createdAt DESC, id DESC")
    suspend fun getAll(): List<BaitRecipeEntity>

    @Query("SELECT * FROM bait_recipes WHERE id = :id")
    suspend fun getById(id: Long): BaitRecipeEntity?
}
