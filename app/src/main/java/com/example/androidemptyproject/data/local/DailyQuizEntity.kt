package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 每日一题的作答结果，一天一行 */
@Entity(tableName = "daily_quiz")
data class DailyQuizEntity(
    @PrimaryKey val dateKey: String,
    val questionId: String,
    val answeredCorrect: Boolean
)
