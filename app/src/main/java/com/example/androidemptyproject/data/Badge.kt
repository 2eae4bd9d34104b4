package com.example.androidemptyproject.data

import androidx.annotation.DrawableRes

/** 成就徽章：requirement 为解锁条件说明 */
data class Badge(
    val id: String,
    val title: String,
    val requirement: String,
    val unlocked: Boolean,
    @DrawableRes val drawableRes: Int
)
