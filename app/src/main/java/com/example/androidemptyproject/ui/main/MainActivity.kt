/*
 * Maps five bottom-tab views to one or more pages each and keeps a single fragment in
 * fragment_container. A bottom tab click resets to its first page, a strip selection swaps pages
 * within the current tab, and both paths end in showPage. currentTab and currentPage are the
 * shared state saved across recreation. The building flag keeps the strip's automatic selections
 * from replacing the page during a rebuild.
 */
package com.example.androidemptyproject.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.example.androidemptyproject.R
import com.example.androidemptyproject.ui.privacy.PrivacyGuideDialog
import com.example.androidemptyproject.util.journalKv
import com.google.android.material.tabs.TabLayout

/** The five bottom tabs; a tab with several pages shows them in the strip above. */
class MainActivity : AppCompatActivity() {

    /**
     * Insertion order is kept, so strip tabs appear in list order; each page holds a factory, so a
     * new fragment is built every time it is shown.
     */
    private val pages: Map<Int, List<Pair<Int, () -> Fragment>>> = linkedMapOf(
        R.id.tab_home to listOf(
            R.string.tab_home to { HomeFragment() },
            R.string.decision_banner_title to { DecisionFragment() },
            R.string.review_tab_title to { ReviewFragment() },
        ),
        R.id.tab_center to listOf(R.string.tab_center to { BaitFragment() }),
        R.id.tab_category to listOf(
            R.string.tab_category to { WikiFragment() },
            R.string.illustration_tab_title to { IllustrationFragment() },
        ),
        R.id.tab_discover to listOf(
            R.string.log_trip_list_title to { LogFragment() },
            R.string.stats_tab_title to { HarvestStatsFragment() },
            R.string.banner_spot_title to { SpotFragment() },
        ),
        R.id.tab_mine to listOf(R.string.tab_mine to { MineFragment() }),
    )

    private lateinit var strip: TabLayout
    private var currentTab = R.id.tab_home
    private var currentPage = 0
    // True while the strip is rebuilt, so its own selections don't replace the page.
    private var building = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        strip = findViewById(R.id.tabs)
        pages.keys.forEach { id -> findViewById<View>(id).setOnClickListener { switchToTab(id) } }
        strip.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showPage(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
        if (savedInstanceState != null) {
            // The fragment manager has already restored the page that was showing.
            currentPage = savedInstanceState.getInt(STATE_PAGE)
            // currentPage is set first so selectTab reselects the saved strip tab without adding a
            // second copy of the restored fragment.
            selectTab(savedInstanceState.getInt(STATE_TAB, R.id.tab_home), addFragment = false)
        } else {
            // A fresh start opens the tab named by EXTRA_TAB, or home when it is absent.
            switchToTab(intent.getIntExtra(EXTRA_TAB, R.id.tab_home))
        }
        val kv = journalKv()
        // Checked on every creation until agreed; declining closes the activity, and the flag is
        // stored only on agreement.
        if (!kv.decodeBool(KEY_PRIVACY_AGREED, false)) {
            PrivacyGuideDialog.show(
                this,
                onAgreed = { kv.encode(KEY_PRIVACY_AGREED, true) },
                onDisagreed = { finish() },
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without the extra, the current tab and page stay as they are.
        if (intent.hasExtra(EXTRA_TAB)) switchToTab(intent.getIntExtra(EXTRA_TAB, R.id.tab_home))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_TAB, currentTab)
        outState.putInt(STATE_PAGE, currentPage)
    }

    /** Selects a bottom tab and shows its first page; an unknown id falls back to home. */
    fun switchToTab(tabId: Int) {
        // Any tab switch starts at page 0, even when returning to the tab already showing.
        currentPage = 0
        selectTab(if (tabId in pages) tabId else R.id.tab_home, addFragment = true)
    }

    private fun selectTab(tabId: Int, addFragment: Boolean) {
        currentTab = tabId
        pages.keys.forEach { id ->
            findViewById<TextView>(id).apply {
                isSelected = id == tabId
                setTextColor(ContextCompat.getColor(context, if (id == tabId) R.color.tab_selected else R.color.tab_unselected))
            }
        }
        val tabPages = pages.getValue(tabId)
        // Rebuilding the strip selects its first tab; the listener is muted until the wanted page
        // is selected.
        building = true
        strip.removeAllTabs()
        tabPages.forEach { (label, _) -> strip.addTab(strip.newTab().setText(label)) }
        // An index past this tab's page count returns null, so the strip keeps its first tab
        // selected.
        strip.getTabAt(currentPage)?.select()
        building = false
        // A one-page tab hides the strip entirely.
        strip.visibility = if (tabPages.size > 1) View.VISIBLE else View.GONE
        if (addFragment) showPage(currentPage, force = true)
    }

    private fun showPage(position: Int, force: Boolean = false) {
        // Forced calls come from selectTab after building is cleared; the guard only drops the
        // strip's own selections during a rebuild.
        if (building && !force) return
        currentPage = position
        val fragment = pages.getValue(currentTab)[position].second()
        // replace removes whatever page was showing, so only one fragment lives in the container.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }

    companion object {
        const val EXTRA_TAB = "extra_tab"
        private const val STATE_TAB = "state_tab"
        private const val STATE_PAGE = "state_page"
        private const val KEY_PRIVACY_AGREED = "privacy_agreed"
    }
}
