/*
 * Room row for one gear checklist item in the gear_checks table.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room generate the key on insert.
 */
@Entity(tableName = "gear_checks")
data class GearCheckEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val label: String,
    val category: String = "",
    val checked: Boolean = false,
    val sortOrder: Int = 0,
    val isCustom: Boolean = false,
)
