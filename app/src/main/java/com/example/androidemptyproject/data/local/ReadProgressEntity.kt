package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 文章阅读记录：每篇一行，readAt 为最近一次阅读时间 */
@Entity(tableName = "read_progress")
data class ReadProgressEntity(
    @PrimaryKey val articleId: String,
    val readAt: Long = System.currentTimeMillis()
)
