/*
 * Room row for a fishing spot where only name is required; other text fields default to empty,
 * rating to 0, and id 0 means unassigned.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "spots")
data class SpotEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val waterType: String = "",
    val depth: String = "",
    val bottom: String = "",
    val bait: String = "",
    val season: String = "",
    val note: String = "",
    val rating: Float = 0f,
    val createdAt: Long = System.currentTimeMillis()
)
