/*
 * Parses a bundled JSON asset once into in-memory lists of categories and articles, then answers
 * lookups, keyword searches and a date-based daily pick from those lists. The lists stay empty
 * until load succeeds, so the lookups and search return empty or null results before that, while
 * articleForDay fails its check. Cover images are read and decoded from assets on every call, with
 * no caching.
 */
package com.example.androidemptyproject.encyclopedia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * 钓鱼百科仓库：单例持有从 assets/fishing_encyclopedia.json 解析出的分类与文章。
 * 使用前需先调用 [load]。
 */
object EncyclopediaRepository {
    private const val ASSET_JSON = "fishing_encyclopedia.json"

    var categories: List<Category> = emptyList()
        private set
    var articles: List<Article> = emptyList()
        private set

    /** 阅读速度：字符/分钟 */
    private const val CHARS_PER_MINUTE = 300

    fun load(context: Context): Boolean {
        // Only the article list marks a finished load, so a repeat call returns true without
        // rereading the asset.
        if (articles.isNotEmpty()) return true
        // An I/O error, malformed JSON or a missing required key makes load return false instead
        // of throwing.
        return runCatching {
            val text = context.assets.open(ASSET_JSON).bufferedReader().use { it.readText() }
            val root = JSONObject(text)

            val catArr = root.getJSONArray("categories")
            // Categories are assigned before articles are parsed, so a failure in the article step
            // leaves categories filled but articles empty, and the next call retries.
            categories = (0 until catArr.length()).map { i ->
                val o = catArr.getJSONObject(i)
                Category(
                    id = o.getString("id"),
                    name = o.getString("name"),
                    desc = o.optString("desc"),
                    intro = o.optString("intro"),
                    articleCount = o.getInt("article_count"),
                    cover = o.getString("cover")
                )
            }

            val artArr = root.getJSONArray("articles")
            articles = (0 until artArr.length()).map { i ->
                val o = artArr.getJSONObject(i)
                Article(
                    id = o.getString("id"),
                    categoryId = o.getString("category_id"),
                    category = o.getString("category"),
                    index = o.getInt("index"),
                    title = o.getString("title"),
                    summary = o.optString("summary"),
                    tags = o.optJSONArray("tags").toStringList(),
                    cover = o.getString("cover"),
                    content = o.getString("content"),
                    charCount = o.optInt("char_count")
                )
            }

            // Either array being empty yields false even though both lists have already been
            // assigned.
            categories.isNotEmpty() && articles.isNotEmpty()
        }.getOrDefault(false)
    }

    fun byCategory(categoryId: String): List<Article> =
        articles.filter { it.categoryId == categoryId }

    fun byId(id: String): Article? = articles.firstOrNull { it.id == id }

    /** 按 标题 / 摘要 / 标签 / 内容 做子串模糊搜索（大小写不敏感）。 */
    fun search(keyword: String): List<Article> {
        val q = keyword.trim()
        // A blank or whitespace-only keyword returns nothing rather than matching every article.
        if (q.isEmpty()) return emptyList()
        return articles.filter { a ->
            a.title.contains(q, ignoreCase = true) ||
                a.summary.contains(q, ignoreCase = true) ||
                a.tags.any { it.contains(q, ignoreCase = true) } ||
                a.content.contains(q, ignoreCase = true)
        }
    }

    /** 按 日期(epochDay) 取文章，按文章总数取模循环。 */
    fun articleForDay(epochDay: Long): Article {
        check(articles.isNotEmpty()) { "encyclopedia not loaded" }
        // Kotlin's % keeps the sign of the dividend: with 7 articles, epochDay 20000 gives index
        // 1, while -3 gives -3, which the next line shifts to 4.
        val idx = (epochDay % articles.size).toInt()
        return articles[if (idx < 0) idx + articles.size else idx]
    }

    /** 按 今天日期 取文章。 */
    fun articleForToday(): Article =
        articleForDay(System.currentTimeMillis() / 86_400_000L)

    /** 预计阅读分钟数。 */
    fun readingMinutes(article: Article): Int =
        kotlin.math.ceil(article.charCount / CHARS_PER_MINUTE.toDouble())
            .toInt().coerceAtLeast(1)

    /** 读取封面图，失败时返回 null。 */
    fun coverBitmap(context: Context, cover: String): Bitmap? = runCatching {
        // A missing asset yields null through runCatching, and decodeStream can also return null
        // for data it cannot decode.
        context.assets.open(cover).use { BitmapFactory.decodeStream(it) }
    }.getOrNull()

    private fun JSONArray?.toStringList(): List<String> {
        // A missing tags array gives an empty list, and optString reads the entries without
        // throwing on values that are not strings.
        if (this == null) return emptyList()
        return (0 until length()).map { optString(it) }
    }
}
