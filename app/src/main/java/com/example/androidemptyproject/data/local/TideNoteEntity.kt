/*
 * Room row for a tide phase and note, both required; id and createdAt fill in by default.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tide_notes")
data class TideNoteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val phase: String,
    val note: String,
    val createdAt: Long = System.currentTimeMillis()
)
