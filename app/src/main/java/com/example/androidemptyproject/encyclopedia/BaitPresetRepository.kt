/*
 * Reads the bundled bait_recipes.json asset once into an in-memory list of BaitPreset, which
 * getRecipes returns. load must run before getRecipes, or getRecipes returns an empty list. The
 * loaded flag turns later load calls into no-ops.
 */
package com.example.androidemptyproject.encyclopedia

import android.content.Context
import java.io.BufferedReader
import org.json.JSONObject

object BaitPresetRepository {

    private var recipes: List<BaitPreset> = emptyList()
    private var loaded = false

    fun load(context: Context) {
        // The flag is set only after parsing finishes, so if parsing throws, the next call reads
        // the asset again.
        if (loaded) return

        val json = context.assets.open("bait_recipes.json").bufferedReader().use(BufferedReader::readText)
        val root = JSONObject(json)
        val recipesArr = root.getJSONArray("recipes")
        val list = ArrayList<BaitPreset>(recipesArr.length())
        for (i in 0 until recipesArr.length()) {
            val o = recipesArr.getJSONObject(i)
            // A recipe without an "ingredients" array gets an empty list instead of an error.
            val ingredientsArr = o.optJSONArray("ingredients")
            val ingredients = if (ingredientsArr != null) {
                (0 until ingredientsArr.length()).map { idx -> ingredientsArr.getString(idx) }
            } else {
                emptyList()
            }
            list += BaitPreset(
                id = o.getString("id"),
                name = o.getString("name"),
                targetFish = o.getString("target_fish"),
                season = o.getString("season"),
                waterRatio = o.getString("water_ratio"),
                state = o.getString("state"),
                steps = o.getString("steps"),
                articleId = o.optString("article_id"),
                summary = o.optString("summary"),
                ingredients = ingredients,
                content = o.optString("content")
            )
        }
        recipes = list
        loaded = true
    }

    fun getRecipes(): List<BaitPreset> = recipes
}
