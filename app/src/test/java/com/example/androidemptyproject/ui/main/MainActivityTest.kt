/*
 * Checks how MainActivity starts: the Home figures drawn from saved trips, the privacy dialog that
 * appears only until consent is stored, and the extra_tab routing. It also checks the page strip
 * shown for tabs that have pages. Consent is kept in journalKv under privacy_agreed, and removing
 * that key brings the dialog back. Tests that are not about consent call TestSupport.agreePrivacy
 * first so no dialog gets in the way.
 */
package com.example.androidemptyproject.ui.main

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.TestSupport
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.util.journalKv
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After fun tearDown() = TestSupport.resetDatabase()

    @Test
    fun homeShowsFiguresFromSavedTrips() {
        runBlocking {
            // One trip dated now, with 3 fish weighing 1.5 kg in total, gives the expected 1 trip,
            // 3 fish and 1.5 weight.
            TestSupport.repo().saveTrip(
                TripEntity(dateMillis = System.currentTimeMillis(), spotNameSnapshot = "东湖"),
                listOf(CatchEntity(tripId = 0, species = "鲫鱼", count = 3, totalWeightKg = 1.5)),
            )
        }
        TestSupport.agreePrivacy()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The species line is the last figure Home fills in.
        TestSupport.waitFor { activity.findViewById<TextView>(R.id.home_top_species)?.text?.contains("鲫鱼") == true }
        assertEquals("1", activity.findViewById<TextView>(R.id.stat_trips).text.toString())
        assertEquals("3", activity.findViewById<TextView>(R.id.stat_fish).text.toString())
        assertEquals("1.5", activity.findViewById<TextView>(R.id.stat_weight).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.recent_trip).text.contains("东湖"))
        // Consent was agreed before launch, so no dialog was ever shown.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun consentOnFirstLaunchOnlyAndDisagreeCloses() {
        // No consent is stored, so the first launch must show the dialog.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val agree = dialog.findViewById<Button>(R.id.btn_agree)
        // The agree button stays disabled until the checkbox is ticked.
        assertFalse(agree.isEnabled)
        dialog.findViewById<CheckBox>(R.id.cb_agree).performClick()
        agree.performClick()
        assertFalse(first.isFinishing)
        // Clears the recorded dialog so the null check below reflects only the second launch.
        ShadowDialog.reset()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(ShadowDialog.getLatestDialog())

        journalKv().removeValueForKey("privacy_agreed")
        // With the key gone, this launch counts as a first launch and shows the dialog again.
        val refused = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_disagree).performClick()
        // Disagreeing closes the app by finishing the activity.
        assertTrue(refused.isFinishing)
    }

    @Test
    fun extraTabPicksTheTabAndItsPagesShowInTheStrip() {
        TestSupport.agreePrivacy()
        // extra_tab carries the id of a bottom tab; tab_mine opens MineFragment.
        val intent = Intent().putExtra("extra_tab", R.id.tab_mine)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        TestSupport.waitFor { true }
        val strip = activity.findViewById<TabLayout>(R.id.tabs)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is MineFragment)
        // Mine has no pages, so the strip is hidden.
        assertEquals(View.GONE, strip.visibility)

        // newIntent delivers the extra to the running activity, which switches tab without being
        // recreated.
        controller.newIntent(Intent().putExtra("extra_tab", R.id.tab_home))
        TestSupport.waitFor { true }
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is HomeFragment)
        assertEquals(View.VISIBLE, strip.visibility)
        // Home has three pages; selecting index 2 shows ReviewFragment.
        assertEquals(3, strip.tabCount)
        strip.getTabAt(2)!!.select()
        TestSupport.waitFor { true }
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is ReviewFragment)
    }
}
