/*
 * Tests the EncyclopediaRepository object loaded from the app's assets, together with
 * DecisionArticleParser's plan extraction and ArticleSectionBinder's split into lead and titled
 * sections. The repository is a singleton, so loaded state carries between tests. The failure test
 * empties its lists through reflection first. The expected counts of 4 categories and 12 articles
 * come from the assets shipped with the app.
 */
package com.example.androidemptyproject.wiki

import android.content.ContextWrapper
import android.content.res.AssetManager
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.util.ArticleSectionBinder
import com.example.androidemptyproject.util.DecisionArticleParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under the encyclopedia screens: repository, decision parser, section split. */
@RunWith(RobolectricTestRunner::class)
class EncyclopediaRulesTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * load is called on every use; the tests depend on it returning true whether or not data is
     * already loaded.
     */
    private fun loaded(): EncyclopediaRepository = EncyclopediaRepository.also { assertTrue(it.load(app)) }

    @Test
    fun failedLoadReturnsFalseKeepsNothingAndIsRetried() {
        listOf("articles", "categories").forEach { name ->
            EncyclopediaRepository::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, emptyList<Any>())
        }
        val noAssets = object : ContextWrapper(app) {
            // An AssetManager built through reflection has no asset paths, so reading any asset
            // fails.
            override fun getAssets(): AssetManager = AssetManager::class.java.getDeclaredConstructor().newInstance()
        }
        assertFalse(EncyclopediaRepository.load(noAssets))
        assertTrue(EncyclopediaRepository.articles.isEmpty())
        // With nothing loaded, articleForDay throws IllegalStateException rather than an index
        // error.
        assertTrue(runCatching { EncyclopediaRepository.articleForDay(0) }.exceptionOrNull() is IllegalStateException)
        // A failed load is not remembered: the next load with the real context succeeds and fills
        // both lists.
        assertTrue(EncyclopediaRepository.load(app))
        assertEquals(4, EncyclopediaRepository.categories.size)
        assertEquals(12, EncyclopediaRepository.articles.size)
    }

    @Test
    fun searchMatchesTagsAndContentIgnoringCaseAndTrimsTheKeyword() {
        val repo = loaded()
        assertEquals(listOf("jingyan_3"), repo.search("低温").map { it.id })
        assertEquals(listOf("daquan_2"), repo.search("  大物 ").map { it.id })
        assertEquals(listOf("rumen_1"), repo.search("软调竿").map { it.id })
        // The lower-case "方案a" matches in all 12 articles, so matching ignores case.
        assertEquals(12, repo.search("方案a").size)
        // A keyword that is blank after trimming returns no results, not every article.
        assertTrue(repo.search("   ").isEmpty())
    }

    @Test
    fun articleForDayWrapsBothWays() {
        val repo = loaded()
        val all = repo.articles
        assertEquals(all[0], repo.articleForDay(0))
        // The index is the day modulo the size, kept non-negative: size + 1 gives 1, -1 gives the
        // last article, -size gives 0, and -3 - 2·size gives size - 3.
        assertEquals(all[1], repo.articleForDay(all.size + 1L))
        assertEquals(all.last(), repo.articleForDay(-1))
        assertEquals(all[0], repo.articleForDay(-all.size.toLong()))
        assertEquals(all[all.size - 3], repo.articleForDay(-3 - 2L * all.size))
    }

    @Test
    fun readingMinutesRoundUpAtThreeHundredCharactersWithOneAtLeast() {
        val repo = loaded()
        val a = repo.articles[0]
        // Minutes are ceil(chars / 300) with a floor of 1: 0 → 1, 300 → 1, 301 → 2, 600 → 2, 601 →
        // 3.
        assertEquals(listOf(1, 1, 1, 2, 2, 3),
            listOf(0, 1, 300, 301, 600, 601).map { repo.readingMinutes(a.copy(charCount = it)) })
    }

    @Test
    fun decisionPlansComeFromTheirSections() {
        // Titles are trimmed, "方案 A" with a space still counts as plan A, the later of two 方案B
        // sections wins, and the pitfalls text runs to 300 characters.
        val html = "<p>导语</p><h3> 鱼情判断 </h3><p>鱼在近岸</p><h3>方案 A</h3><p>短竿</p>" +
            "<h3>方案B</h3><p>旧的</p><h3>方案B</h3><p>长竿</p><h3>常见翻车</h3><p>" + "长".repeat(300) + "</p>"
        val plans = DecisionArticleParser.plansFromContent(html)
        assertEquals("鱼在近岸", plans.judgment)
        assertEquals("短竿", plans.planA)
        assertEquals("长竿", plans.planB)
        // No on-site section is present, so onsite is empty rather than missing.
        assertEquals("", plans.onsite)
        // The 300-character pitfalls text is cut to its first 280 characters.
        assertEquals("长".repeat(280), plans.pitfalls)
        assertEquals("用3.6米软调竿配0.8号子线，轻巧好控鱼。",
            DecisionArticleParser.plansFromContent(loaded().byId("rumen_1")!!.content).planA)
    }

    @Test
    fun sectionSplitSeparatesLeadFromTitledSections() {
        // The lead is everything before the first h3; heading tags match in either case and titles
        // are trimmed.
        assertEquals("<p>导语</p>" to listOf("一" to "<p>a</p>", "二" to "<p>b</p>"),
            ArticleSectionBinder.split("<p>导语</p><H3> 一 </H3><p>a</p><h3>二</h3><p>b</p>"))
        // When the content starts with a heading, the lead is empty.
        assertEquals("" to listOf("一" to "x"), ArticleSectionBinder.split("<h3>一</h3>x"))
        // With no headings, the whole text becomes the lead and the section list is empty.
        assertEquals("<p>只有正文</p>" to emptyList<Pair<String, String>>(), ArticleSectionBinder.split("<p>只有正文</p>"))
    }
}
