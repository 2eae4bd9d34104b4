package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 使用者釘選的項目，以 key 識別。 */
@Entity(tableName = "chart_pins")
data class ChartPinEntity(
    @PrimaryKey val key: String,
    val pinnedAt: Long = System.currentTimeMillis()
)
