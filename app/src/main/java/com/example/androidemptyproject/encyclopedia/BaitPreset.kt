package com.example.androidemptyproject.encyclopedia

/**
 * 饵料配方
 * 属性：id, 名称, 目标鱼, 适用季节, 水比, 状态, 制作步骤, 关联百科文章 id, 摘要, 材料清单, 正文
 */
data class BaitPreset(
    val id: String,
    val name: String,
    val targetFish: String,
    val season: String,
    val waterRatio: String,
    val state: String,
    val steps: String,
    val articleId: String,
    val summary: String = "",
    val ingredients: List<String> = emptyList(),
    val content: String = ""
)
