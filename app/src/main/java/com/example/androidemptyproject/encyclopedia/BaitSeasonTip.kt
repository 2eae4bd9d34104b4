package com.example.androidemptyproject.encyclopedia

/** "当令饵料"提示。 */
data class BaitSeasonTip(
    val message: String,   // 展示文案
    val categoryId: String, // 对应百科分类的 category_id
    val baitState: String
)
