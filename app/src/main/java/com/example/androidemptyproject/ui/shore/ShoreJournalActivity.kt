/*
 * Hosts three tab pages, tide, rig and sea, in a ViewPager2 under a toolbar whose back arrow
 * finishes the activity. The pager adapter picks each page's fragment by position, and
 * TabLayoutMediator labels the tabs by the same positions. Both when blocks must stay in the same
 * order, and attach() is what keeps tabs and pages in sync.
 */
package com.example.androidemptyproject.ui.shore

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.example.androidemptyproject.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/** 岸钓日志：潮汐、钓组、海况三个标签页。 */
class ShoreJournalActivity : AppCompatActivity() {

    companion object {
        fun intent(context: Context) = Intent(context, ShoreJournalActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hub_tabs)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.shore_journal_title)
        toolbar.setNavigationOnClickListener { finish() }
        val pager = findViewById<ViewPager2>(R.id.pager)
        val tabs = findViewById<TabLayout>(R.id.tabs)
        pager.adapter = object : FragmentStateAdapter(this) {
            // The fixed count of 3 means positions run 0 to 2, so the else branch only ever
            // receives position 2.
            override fun getItemCount() = 3
            override fun createFragment(position: Int) = when (position) {
                0 -> ShoreTideTabFragment()
                1 -> ShoreRigTabFragment()
                else -> ShoreSeaTabFragment()
            }
        }
        TabLayoutMediator(tabs, pager) { tab, pos ->
            tab.text = getString(
                when (pos) {
                    0 -> R.string.shore_tab_tide
                    1 -> R.string.shore_tab_rig
                    else -> R.string.shore_tab_sea
                }
            )
        }.attach()
    }
}
