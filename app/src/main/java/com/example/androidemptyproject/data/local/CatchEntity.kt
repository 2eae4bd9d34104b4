package com.example.androidemptyproject.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** 一次出钓中的一条鱼获记录 */
@Entity(tableName = "catches")
data class CatchEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val tripId: Long,
    val species: String,
    val count: Int = 1,
    val singleWeightKg: Double? = null,
    /** 总重量 kg，存于 kilo 列（CatchDao 按它排序与求和） */
    @ColumnInfo(name = "kilo") val totalWeightKg: Double? = null,
    val released: Boolean = false,
    val measuredAt: Long = System.currentTimeMillis(),
)
