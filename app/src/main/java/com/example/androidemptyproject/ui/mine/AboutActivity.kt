/*
 * Builds an about screen inside the shared toolbar layout: the back arrow finishes the activity,
 * and one text view shows the installed version name, a fixed description and, if configuration
 * returns one, an extra trailing line.
 */
package com.example.androidemptyproject.ui.mine

import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.example.androidemptyproject.config.AppConfig
import com.google.android.material.appbar.MaterialToolbar

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = "关于"
        toolbar.setNavigationOnClickListener { finish() }

        // A null versionName becomes an empty string, so the version line still shows with only
        // its label.
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        val container = findViewById<ViewGroup>(R.id.content)
        layoutInflater.inflate(R.layout.activity_stats_body, container, true)
        val body = container.findViewById<TextView>(R.id.body)
        // Each line carries the same 20-space indent, which trimIndent removes; it also drops the
        // leading empty line and the closing spaces-only line, so the text ends at the feedback
        // label.
        buildString {
            appendLine()
            appendLine("                    河滨渔事纪事记")
            appendLine("                    版本 $versionName")
            appendLine()
            appendLine("                    河滨渔事纪事记是面向「滨滨」这类喜欢先决策、再下杆的钓友的本机助手。决策 Tab 把现场方案 A/B 摆到眼前，复盘 Tab 用图文把失误与收获说清楚，图说 Tab 提供可检索的钓鱼百科，统计 Tab 则把鱼获、时长与收获值记进图表并给出本机建议。")
            appendLine()
            appendLine("                    主要能力")
            appendLine("                    · 决策与图说：场景判断、方案选择与文章收藏")
            appendLine("                    · 复盘与统计：场次录入、趋势图与本机建议")
            appendLine("                    · 饵料与清单：饵方、开饵计算与出钓打包清单")
            appendLine("                    · 我的：默认昵称「滨滨」，勋章、岸钓笔记与阅读记录")
            appendLine("                    · 数据：行程与鱼获保存在本机；登录用于账号相关能力")
            appendLine()
            appendLine("                    百科与工具内容仅供学习与出行参考，请遵守当地法律法规与禁渔规定。")
            appendLine("                    问题反馈：")
            append("                    ")
        }.trimIndent().let { text ->
            val extra = AppConfig.icpFilingLineOrNull()
            // The extra line, when present, goes after that label on a line of its own.
            body.text = if (extra != null) "$text\n$extra" else text
        }
    }
}
