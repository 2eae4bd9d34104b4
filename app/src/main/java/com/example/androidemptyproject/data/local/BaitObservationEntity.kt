package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 每筆紀錄歸屬某個實驗，記錄 bite(咬鉤方式) 與心得。
 */
@Entity(tableName = "bait_observations")
data class BaitObservationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val experimentId: Long,
    val bite: String,
    val note: String,
    val createdAt: Long = System.currentTimeMillis()
)
