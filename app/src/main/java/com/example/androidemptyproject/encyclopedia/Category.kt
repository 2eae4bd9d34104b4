package com.example.androidemptyproject.encyclopedia

/**
 * 百科分类
 * 属性：id, 名称, 简介, 导语, 文章数, 封面
 */
data class Category(
    val id: String,
    val name: String,
    val desc: String,
    val intro: String,
    val articleCount: Int,
    val cover: String
)
