/*
 * Shows the user's fishing spots as cards with per-spot trip and fish totals and an overall
 * summary header, and can share every spot as plain text. onCreate sets up the toolbar, buttons
 * and a list with an empty adapter, then calls load. load also runs on every onResume: it refills
 * spots and statsBySpot, swaps in a new adapter, switches between the list and the empty panel,
 * and refreshes the options menu. shareSpots and onPrepareOptionsMenu read the spots list that the
 * latest load stored.
 */
package com.example.androidemptyproject.ui.bait

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.SpotEntity
import com.example.androidemptyproject.ui.adapters.SpotAdapter
import com.example.androidemptyproject.ui.adapters.SpotCardStats
import com.example.androidemptyproject.ui.spot.SpotDetailActivity
import com.example.androidemptyproject.ui.spot.SpotEditorActivity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.launch

/** 钓点库：钓点列表与统计，点击进详情 */
class SpotListActivity : AppCompatActivity() {

    private lateinit var adapter: SpotAdapter

    /**
     * 每个钓点的统计数据，加载完成后填充，
     * 适配器绑定时按钓点读取。
     */
    private val statsBySpot = mutableMapOf<Long, SpotCardStats>()
    /**
     * Stays empty until the first load finishes, so the share action stays hidden until then.
     */
    private var spots: List<SpotEntity> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spot_list)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.title = getString(R.string.banner_spot_title)
        toolbar.setNavigationOnClickListener { finish() }

        val list = findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.list)
        // The list gets an empty placeholder adapter so it has one before data arrives; load
        // replaces it.
        adapter = SpotAdapter(
            items = emptyList(),
            statsProvider = { spot -> statsBySpot[spot.id] ?: SpotCardStats(0, 0) },
            onClick = { spot ->
                startActivity(SpotDetailActivity.intent(this@SpotListActivity, spot.id))
            }
        )
        list.layoutManager = LinearLayoutManager(this)
        list.isNestedScrollingEnabled = false
        list.adapter = adapter

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { openEditor() }
        // The safe call skips wiring when the layout has no such button.
        findViewById<MaterialButton?>(R.id.btn_empty_add_spot)?.setOnClickListener { openEditor() }
        load()
    }

    override fun onResume() {
        super.onResume()
        // Reloading here shows spots added or edited in the editor or detail screen. On first
        // launch, load runs from both onCreate and onResume.
        load()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_spot_list, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Share is shown only when spots exist; load calls invalidateOptionsMenu so this is
        // checked again after each reload.
        menu.findItem(R.id.action_share_spots)?.isVisible = spots.isNotEmpty()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == R.id.action_share_spots) {
            shareSpots()
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    private fun openEditor() {
        startActivity(Intent(this, SpotEditorActivity::class.java))
    }

    private fun load() {
        lifecycleScope.launch {
            val repo = journalRepository(this@SpotListActivity)

            spots = repo.getSpots()
            statsBySpot.clear()

            var totalTrips = 0
            var totalFish = 0
            // Each spot makes one trip query, plus one catch query per ended trip. Example: two
            // ended trips whose catches count 3+2 and nothing give SpotCardStats(2, 5), and both
            // numbers are added to the overall totals.
            for (spot in spots) {
                // 只统计已结束的出钓
                val ended = repo.tripsForSpot(spot.id).filter { it.status == "ended" }
                var fish = 0
                for (t in ended) {
                    // A null result from getTripWithCatches adds nothing to the fish count.
                    repo.getTripWithCatches(t.id)?.catches?.forEach { fish += it.count }
                }
                val stats = SpotCardStats(ended.size, fish)
                statsBySpot[spot.id] = stats
                totalTrips += ended.size
                totalFish += fish
            }

            // The adapter is rebuilt with the new list. Its statsProvider reads statsBySpot at
            // bind time, and a missing entry shows as zero trips and zero fish.
            adapter = SpotAdapter(
                items = spots,
                statsProvider = { spot -> statsBySpot[spot.id] ?: SpotCardStats(0, 0) },
                onClick = { spot ->
                    startActivity(SpotDetailActivity.intent(this@SpotListActivity, spot.id))
                }
            )
            findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.list).adapter = adapter

            // With no spots, only the empty panel is visible and the header text is left
            // unchanged.
            val hasSpots = spots.isNotEmpty()
            findViewById<View>(R.id.spot_list_header_root).visibility =
                if (hasSpots) View.VISIBLE else View.GONE
            findViewById<View>(R.id.list).visibility = if (hasSpots) View.VISIBLE else View.GONE
            findViewById<View>(R.id.empty_panel).visibility = if (hasSpots) View.GONE else View.VISIBLE
            if (hasSpots) {
                // The header format takes the spot count, trip total and fish total in that order.
                findViewById<TextView>(R.id.spot_list_sub).text =
                    getString(R.string.spot_list_header_sub, spots.size, totalTrips, totalFish)
                findViewById<TextView>(R.id.spot_stat_count).text = spots.size.toString()
                findViewById<TextView>(R.id.spot_stat_trips).text = totalTrips.toString()
                findViewById<TextView>(R.id.spot_stat_fish).text = totalFish.toString()
            }
            // Makes onPrepareOptionsMenu run again so share visibility matches the new list.
            invalidateOptionsMenu()
        }
    }

    private fun shareSpots() {
        if (spots.isEmpty()) return
        val sb = StringBuilder()
        sb.append(getString(R.string.spot_share_header, spots.size)).append('\n').append('\n')
        spots.forEachIndexed { i, spot ->
            sb.append("${i + 1}. ${spot.name}").append('\n')
            // Blank fields are dropped before joining. Example: water type "river", depth "2m" and
            // a blank bottom give "river · 水深 2m".
            val terrain = listOfNotNull(
                spot.waterType.takeIf { it.isNotBlank() },
                spot.depth.takeIf { it.isNotBlank() }?.let { "水深 $it" },
                spot.bottom.takeIf { it.isNotBlank() }?.let { "底质 $it" }
            ).joinToString(" · ")
            // Detail lines are indented three spaces under the numbered name line and are written
            // only when not blank.
            if (terrain.isNotBlank()) sb.append("   ").append(terrain).append('\n')
            if (spot.bait.isNotBlank()) {
                sb.append("   用饵：${spot.bait}").append('\n')
            }
            if (spot.season.isNotBlank()) {
                sb.append("   季节：${spot.season}").append('\n')
            }
            if (spot.note.isNotBlank()) {
                sb.append("   备注：${spot.note}").append('\n')
            }
            // An unrated spot (0) gets no rating line; 3.5 prints as "3.5".
            if (spot.rating > 0f) {
                sb.append("   评分：${String.format("%.1f", spot.rating)}").append('\n')
            }
        }
        // trim removes the trailing newline left by the last spot.
        val text = sb.toString().trim()
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.banner_spot_title))
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // The chooser lets the user pick any app that accepts text/plain.
        startActivity(Intent.createChooser(share, getString(R.string.spot_share_chooser)))
    }
}
