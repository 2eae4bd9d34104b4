/*
 * Shows a read-only sample journal built from a bundled JSON asset. onCreate loads the asset once,
 * walks each trip and that trip's catches, and renders everything as one block of text in a single
 * TextView under a toolbar whose back button closes the screen.
 */
package com.example.androidemptyproject.ui.journal

import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.google.android.material.appbar.MaterialToolbar
import org.json.JSONObject

class DemoJournalActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        val tb = findViewById<MaterialToolbar>(R.id.toolbar)
        tb.title = "演示记录"
        tb.setNavigationOnClickListener { finish() }
        // With attachToRoot true, inflate returns the content container rather than the inflated
        // body, so inner is that parent; the body lookup still works because findViewById searches
        // its whole subtree.
        val inner = layoutInflater.inflate(
            R.layout.activity_stats_body,
            findViewById<ViewGroup>(R.id.content),
            true
        )
        val tv = inner.findViewById<TextView>(R.id.body)
        // The asset is read and parsed on the main thread; a missing key or wrong value type in
        // any get call throws JSONException, and nothing here catches it.
        val raw = assets.open("demo_journal.json").bufferedReader().use { it.readText() }
        val root = JSONObject(raw)
        val sb = StringBuilder()
        sb.appendLine("以下为演示内容，帮助了解记录页展示效果。\n")
        val trips = root.getJSONArray("trips")
        for (i in 0 until trips.length()) {
            val t = trips.getJSONObject(i)
            sb.append("【").append(t.getString("date")).append("】")
                .append(t.getString("spot_name")).appendLine()
            sb.append("时长 ").append(t.getInt("duration_minutes")).append(" 分 · ")
                .append(t.getString("bait")).appendLine()
            val ca = t.getJSONArray("catches")
            for (j in 0 until ca.length()) {
                val c = ca.getJSONObject(j)
                // A catch with count 2 and weight_kg 1.5 renders as two spaces, the species, then
                // " × 2 · 1.5 kg".
                sb.append("  ").append(c.getString("species")).append(" × ")
                    .append(c.getInt("count")).append(" · ")
                    .append(c.getDouble("weight_kg")).append(" kg").appendLine()
            }
            sb.appendLine()
        }
        tv.text = sb.toString()
    }
}
