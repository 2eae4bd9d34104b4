/*
 * Room row for sea conditions as free text; createdAt defaults to construction time and drives the
 * DAO's newest-first listing.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sea_notes")
data class SeaNoteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val wind: String,
    val wave: String,
    val visibility: String,
    val remark: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
