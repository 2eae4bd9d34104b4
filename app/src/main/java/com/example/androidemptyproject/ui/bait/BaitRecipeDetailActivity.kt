/*
 * Shows one bait recipe: either a built-in preset looked up by string id, or a user's saved recipe
 * fetched by numeric id from the journal repository. Callers build the launch intent with the
 * companion factories, each of which sets one of the two extras. onCreate checks the preset extra
 * first, then a positive saved id, and finishes the screen if neither resolves to a recipe. Both
 * bind methods fill the same views and put fallback text in place of blank fields.
 */
package com.example.androidemptyproject.ui.bait

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.encyclopedia.BaitPreset
import com.example.androidemptyproject.encyclopedia.BaitPresetRepository
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.wiki.ArticleDetailActivity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

class BaitRecipeDetailActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_PRESET = "preset_id"
        private const val EXTRA_MINE = "mine_id"

        /**
         * Intent for a built-in preset; the id is compared against BaitPreset.id after the presets
         * are loaded.
         */
        fun preset(ctx: Context, id: String) = Intent(ctx, BaitRecipeDetailActivity::class.java).apply {
            putExtra(EXTRA_PRESET, id)
        }

        /**
         * Intent for a saved recipe; onCreate ignores ids of 0 or below.
         */
        fun mine(ctx: Context, id: Long) = Intent(ctx, BaitRecipeDetailActivity::class.java).apply {
            putExtra(EXTRA_MINE, id)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bait_recipe_detail)

        val presetId = intent.getStringExtra(EXTRA_PRESET)
        // The 0L default stands for no saved id, so the mineId > 0 branch is skipped when the
        // extra is absent.
        val mineId = intent.getLongExtra(EXTRA_MINE, 0L)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        // Presets are loaded before the lookup below reads BaitPresetRepository.getRecipes().
        BaitPresetRepository.load(this)
        // A preset id wins over a saved id, so an intent carrying both extras shows the preset.
        when {
            presetId != null -> {
                // An unknown preset id closes the screen, and the return leaves onCreate so
                // bindPreset never runs.
                val preset = BaitPresetRepository.getRecipes().firstOrNull { it.id == presetId } ?: run {
                    finish()
                    return
                }
                bindPreset(preset)
            }
            mineId > 0 -> {
                // The journal lookup runs in lifecycleScope, so the views are filled after
                // onCreate returns, and the work is cancelled if the activity is destroyed first.
                lifecycleScope.launch {
                    // A missing record finishes the activity; return@launch exits only the
                    // coroutine, not onCreate.
                    val recipe = journalRepository(this@BaitRecipeDetailActivity).getBaitRecipe(mineId) ?: run {
                        finish()
                        return@launch
                    }
                    bindMine(
                        name = recipe.name,
                        target = recipe.targetFish,
                        season = recipe.season,
                        ratio = recipe.waterRatio,
                        steps = recipe.steps,
                        remark = recipe.remark,
                    )
                }
            }
            else -> finish()
        }
    }

    private fun bindPreset(p: BaitPreset) {
        findViewById<MaterialToolbar>(R.id.toolbar).title = p.name
        findViewById<TextView>(R.id.detail_title).text = p.name
        findViewById<TextView>(R.id.detail_meta).text = buildString {
            append("对象鱼：${p.targetFish}\n")
            append("适钓季节：${p.season}\n")
            append("推荐状态：${p.state}\n")
            append("饵水比：${p.waterRatio}")
        }
        // A blank summary is replaced by a generic sentence that names the preset's target fish.
        findViewById<TextView>(R.id.detail_summary).text = p.summary.ifBlank {
            "一套针对${p.targetFish}的常备开饵方案，可按现场水情微调水比。"
        }
        findViewById<TextView>(R.id.detail_ingredients).text = if (p.ingredients.isEmpty()) {
            "按包装说明与钓场要求备料即可。"
        } else {
            p.ingredients.joinToString("\n") { "· $it" }
        }
        findViewById<TextView>(R.id.detail_steps).text = p.steps
        // Blank content falls back to the steps text, so both views then show the same text.
        findViewById<TextView>(R.id.detail_content).text = p.content.ifBlank { p.steps }

        val btnWiki = findViewById<MaterialButton>(R.id.btn_related_wiki)
        // The wiki button is shown only when the preset links to an article id.
        if (p.articleId.isNotBlank()) {
            btnWiki.isVisible = true
            btnWiki.setOnClickListener {
                // Encyclopedia data is loaded on each tap, right before the article screen opens.
                EncyclopediaRepository.load(this)
                startActivity(ArticleDetailActivity.intent(this, p.articleId))
            }
        } else {
            btnWiki.isVisible = false
        }
    }

    private fun bindMine(
        name: String,
        target: String,
        season: String,
        ratio: String,
        steps: String,
        remark: String,
    ) {
        findViewById<MaterialToolbar>(R.id.toolbar).title = name
        findViewById<TextView>(R.id.detail_title).text = name
        findViewById<TextView>(R.id.detail_meta).text = buildString {
            append("对象鱼：$target\n")
            append("适钓季节：$season\n")
            append("饵水比：$ratio")
        }
        findViewById<TextView>(R.id.detail_summary).text = remark.ifBlank {
            "我的自定义配方，出钓前可按当天鱼情再调整。"
        }
        findViewById<TextView>(R.id.detail_ingredients).text =
            "· 详见开饵步骤与个人备料习惯"
        findViewById<TextView>(R.id.detail_steps).text = steps
        // The content is the steps, followed by the remark under a heading only when the remark is
        // not blank.
        findViewById<TextView>(R.id.detail_content).text = buildString {
            append(steps)
            if (remark.isNotBlank()) {
                append("\n\n备注\n")
                append(remark)
            }
        }
        // Saved recipes carry no article link, so this path always hides the wiki button.
        findViewById<MaterialButton>(R.id.btn_related_wiki).isVisible = false
    }
}
