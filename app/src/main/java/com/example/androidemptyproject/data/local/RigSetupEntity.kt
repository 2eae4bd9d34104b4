/*
 * Room row for a saved rig setup; id 0 lets the database assign the key, and createdAt stamps
 * construction time in epoch milliseconds.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "rig_setups")
data class RigSetupEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val mainLine: String,
    val subLine: String,
    val hook: String,
    val sinker: String,
    val targetFish: String,
    val note: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
