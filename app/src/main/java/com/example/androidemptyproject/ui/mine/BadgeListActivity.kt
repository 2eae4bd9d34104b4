/*
 * Shows the badge wall inside the shared toolbar layout. The wall layout is added to the content
 * container, then a coroutine reads trips, catches, counts and reading progress from the journal
 * repository. BadgeCalculator turns these into badge items, which fill a summary line and a
 * two-column grid.
 */
package com.example.androidemptyproject.ui.mine

import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.BadgeCalculator
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.adapters.BadgeGridAdapter
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

class BadgeListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            title = "勋章墙"
            setNavigationOnClickListener { finish() }
        }
        val container = findViewById<ViewGroup>(R.id.content)
        val wall = layoutInflater.inflate(
            R.layout.activity_badge_wall,
            container,
            false,
        )
        // The wall is inflated with attachToRoot false and added here, so wall is the badge layout
        // itself and its views are found through it.
        container.addView(wall)
        val summary = wall.findViewById<TextView>(R.id.badge_summary)
        val grid = wall.findViewById<RecyclerView>(R.id.badge_grid)
        grid.layoutManager = GridLayoutManager(this, 2)
        // The season badge looks up each read article's category.
        EncyclopediaRepository.load(this)
        // lifecycleScope ties loading to this activity, so the work is cancelled when it is
        // destroyed. The grid has no adapter and shows nothing until the data arrives.
        lifecycleScope.launch {
            val repo = journalRepository(this@BadgeListActivity)
            val trips = repo.getTrips(true)
            val catches = repo.allCatches()
            val spots = repo.spotCount()
            val articles = repo.readProgressDao().getAll()
            val baits = repo.baitRecipeCount()
            val items = BadgeCalculator.compute(trips, catches, spots, articles, baits)
            val unlocked = BadgeCalculator.unlockedCount(items)
            summary.text = getString(R.string.badge_wall_summary, unlocked, items.size)
            grid.adapter = BadgeGridAdapter(items)
        }
    }
}
