/*
 * Checks the two bait asset repositories after load. The presets must come in a fixed id order
 * with every field parsed, and ingredients must arrive as a list. The season tips must match each
 * season and water pair and differ across all sixteen pairs.
 */
package com.example.androidemptyproject.bait

import com.example.androidemptyproject.encyclopedia.BaitPresetRepository
import com.example.androidemptyproject.encyclopedia.BaitSeasonRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BaitRepositoriesTest {

    /**
     * A getter, so each use asks Robolectric for the current application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun presetsParseEveryField() {
        // load must run before getRecipes or tip is read.
        BaitPresetRepository.load(context)
        val presets = BaitPresetRepository.getRecipes()
        assertEquals(
            listOf("preset_crucian_spring", "preset_carp_summer", "preset_grass_autumn", "preset_silver_winter"),
            presets.map { it.id },
        )
        val crucian = presets[0]
        assertEquals(
            listOf("鲫鱼", "春季", "1:0.9", "软黏拉饵", "jiqiao_1"),
            listOf(crucian.targetFish, crucian.season, crucian.waterRatio, crucian.state, crucian.articleId),
        )
        assertEquals(listOf("鲫鱼专用饵 100g", "蚯蚓粉 10g", "拉丝粉 5g"), crucian.ingredients)
        // The second preset carries no article id.
        assertEquals("", presets[1].articleId)
    }

    @Test
    fun seasonTipMatchesSeasonAndWater() {
        BaitSeasonRepository.load(context)
        val summerPit = BaitSeasonRepository.tip("summer", "pit")
        assertEquals("夏季黑坑，高温缺氧时钓深，饵料宜雾化。", summerPit.message)
        assertEquals("轻散雾化", summerPit.baitState)
        assertEquals("jiqiao", summerPit.categoryId)
        // Every water type the Home memo offers has its own tip in every season.
        val seasons = listOf("spring", "summer", "autumn", "winter")
        val waters = listOf("wild", "pit", "reservoir", "river")
        val messages = seasons.flatMap { s -> waters.map { w -> BaitSeasonRepository.tip(s, w).message } }
        // Four seasons times four waters gives 16 pairs; a set of size 16 proves no two pairs
        // share a message.
        assertEquals(16, messages.toSet().size)
    }
}
