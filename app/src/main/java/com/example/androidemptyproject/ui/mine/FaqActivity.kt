/*
 * Shows a fixed FAQ page: the shared toolbar layout gets a title and a back arrow that finishes
 * the activity, and the body text view gets static text with four questions.
 */
package com.example.androidemptyproject.ui.mine

import android.os.Bundle
import android.widget.TextView
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.google.android.material.appbar.MaterialToolbar

class FaqActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = "常见问题"
        toolbar.setNavigationOnClickListener { finish() }

        val container = findViewById<ViewGroup>(R.id.content)
        layoutInflater.inflate(R.layout.activity_stats_body, container, true)
        val body = container.findViewById<TextView>(R.id.body)
        // The answer lines start at column zero, so trimIndent removes no indent and only drops
        // the blank first line and the indented line before the closing quotes.
        body.text = """
1. 我的记录会同步吗？
行程、钓点、收藏与阅读进度默认保存在当前设备，换机前请自行备份重要记录。

2. 有没有钓鱼指数与天气？
暂不提供实时天气与指数；首页「出钓备忘」根据季节、时段与水域给出作钓建议，供出行前参考。

3. 没网能看百科吗？
可以。百科文章与配图可直接阅读，无需额外下载。

4. 登录是否必须？
不必。不登录也能完整使用记录与百科功能；登录用于账号相关能力（若已开通）。
        """.trimIndent()
    }
}
