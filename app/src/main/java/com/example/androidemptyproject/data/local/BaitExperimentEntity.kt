package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 飼料實驗：一次 A/B 變因對照。
 * status: 預設 "open" = 進行中。
 */
@Entity(tableName = "bait_experiments")
data class BaitExperimentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val hypothesis: String,
    val variable: String,
    val articleId: String? = null,
    val status: String = "open",
    val conclusionVerdict: String? = null,
    val conclusionNote: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
