package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 使用者自建釣餌配方 */
@Entity(tableName = "bait_recipes")
data class BaitRecipeEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val targetFish: String = "",
    val season: String = "",
    val waterRatio: String = "",
    val stateHint: String = "",
    val steps: String = "",
    val remark: String = "",
    val articleId: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
