package com.example.androidemptyproject.encyclopedia

/**
 * 百科文章
 * 属性：id, 分类id, 分类名称, 排序, 标题, 摘要, 标签, 封面, 正文, 字数
 */
data class Article(
    val id: String,
    val categoryId: String,
    val category: String,
    val index: Int,
    val title: String,
    val summary: String,
    val tags: List<String>,
    val cover: String,
    val content: String,
    val charCount: Int
)
