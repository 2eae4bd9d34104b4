/*
 * Computes how much water to add to a given bait weight from a bait-to-water ratio, and saves the
 * outcome as a recipe. The calculate button parses both fields, writes the amounts and mixing
 * advice into the result view, and copies the inputs it used into local variables shared by both
 * click listeners. The save button reads those copies and the result text and passes a
 * BaitRecipeEntity to the journal repository inside a lifecycle-scoped coroutine. Preset chips
 * only fill in the ratio field, so saving depends on a calculation having run first.
 */
package com.example.androidemptyproject.ui.bait

import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.BaitRecipeEntity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

class MixCalculatorActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mix_calculator)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        val inputWeight = findViewById<TextInputEditText>(R.id.input_weight)
        val inputRatio = findViewById<TextInputEditText>(R.id.input_ratio)
        val result = findViewById<TextView>(R.id.result)

        // Weight and ratio texts of the last successful calculation, saved with its result.
        var calcWeight = ""
        var calcRatio = ""

        // The default ratio is the same as the first preset chip.
        inputRatio.setText("1:0.9")

        // 添加常用比例
        listOf("1:0.9" to "软黏拉饵", "1:0.75" to "通用搓饵", "1:0.6" to "偏硬守钓", "1:1.1" to "轻散雾化")
            .forEach { (ratio, desc) ->
                val chip = Chip(this).apply {
                    text = "$ratio · $desc"
                    isCheckable = false
                    // A click only replaces the ratio text; the result is not recalculated until
                    // the calculate button is pressed.
                    setOnClickListener { inputRatio.setText(ratio) }
                }
                findViewById<ChipGroup>(R.id.ratio_chips).addView(chip)
            }

        findViewById<MaterialButton>(R.id.btn_calc).setOnClickListener {
            val g = inputWeight.text?.toString()?.toDoubleOrNull()
            // Weights that are empty, non-numeric, zero or negative are rejected before any ratio
            // parsing.
            if (g == null || g <= 0) {
                Toast.makeText(this, "请输入有效的饵料克数", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val ratioParts = inputRatio.text?.toString()?.split(":")?.map { it.trim() }
            // The water share is the part after the colon, for example 0.9 from "1:0.9"; text that
            // yields no number in either part shows the format hint.
            val water = ratioParts?.getOrNull(1)?.toDoubleOrNull() ?: ratioParts?.getOrNull(0)?.toDoubleOrNull()
            if (water == null) {
                Toast.makeText(this, "饵水比格式如 1:0.9", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val baitRatio = ratioParts?.getOrNull(0)?.toDoubleOrNull() ?: 1.0
            // The water amount scales with the bait-to-water proportion: 100 g at "2:1.5" gives
            // 100 × 1.5 / 2 = 75 g of water and 175 g in total.
            val waterWeight = g * water / baitRatio
            val total = g + waterWeight
            val lines = buildString {
                appendLine("饵料　${g}g")
                appendLine("加水约　${"%.1f".format(waterWeight)}g")
                appendLine("湿饵总量约　${"%.1f".format(total)}g")
                appendLine()
                append("建议顺一个方向揉匀 30–60 秒，静置醒饵 2–3 分钟后再按现场软硬微调。")
            }
            result.text = lines
            // These copies are updated only after a successful calculation, so a rejected input
            // leaves the previous snapshot in place.
            calcWeight = inputWeight.text?.toString() ?: ""
            calcRatio = inputRatio.text?.toString() ?: ""
        }

        findViewById<MaterialButton>(R.id.btn_save).setOnClickListener {
            // Weight and ratio are those the result was calculated from, so edits made after
            // calculating don't disagree with the stored result text.
            val weight = calcWeight
            val ratio = calcRatio
            val resultText = result.text?.toString() ?: ""
            // Saving is refused while the result view still shows text starting with this prefix;
            // a successful calculation replaces that text.
            if (resultText.startsWith("填写参数")) {
                Toast.makeText(this, "请先计算再保存", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            lifecycleScope.launch {
                val repo = journalRepository(this@MixCalculatorActivity)
                repo.saveBaitRecipe(
                    BaitRecipeEntity(
                        name = "计算配方 ${weight}g",
                        waterRatio = ratio,
                        steps = resultText
                    )
                )
                // This toast is shown only after saveBaitRecipe returns inside the coroutine.
                Toast.makeText(this@MixCalculatorActivity, "已保存到我的配方", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
