/*
 * Drives the three pages of ShoreJournalActivity's ViewPager2 against the real database: tide
 * notes, rigs and sea notes. openPage moves the pager to a page and finds that page's fragment
 * under the tag f plus the position. It then waits until the page's saved list has drawn and its
 * refreshes have settled. confirmDialog fills the newest AlertDialog's text fields in view-tree
 * order and presses the positive button. Each test then waits on the container's text and checks
 * counts in the repository.
 */
package com.example.androidemptyproject.shore

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import com.example.androidemptyproject.R
import com.example.androidemptyproject.TestSupport
import com.example.androidemptyproject.ui.shore.ShoreJournalActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShoreJournalActivityTest {

    @After fun tearDown() = TestSupport.resetDatabase()

    /**
     * Opens the journal on [page] and gives that page's view, once its saved [list] is drawn.
     * onViewCreated and onResume both refresh the list: both land before a test adds to it, so
     * that neither draws the list as it was over the new row.
     */
    private fun openPage(page: Int, list: Int): View {
        val activity = Robolectric.buildActivity(ShoreJournalActivity::class.java).setup().get()
        // Passing false moves to the page at once, without a smooth scroll.
        activity.findViewById<ViewPager2>(R.id.pager).setCurrentItem(page, false)
        TestSupport.waitFor { activity.supportFragmentManager.findFragmentByTag("f$page")?.view != null }
        val view = activity.supportFragmentManager.findFragmentByTag("f$page")!!.view!!
        // The list has text even when no rows are saved, since an empty message fills it.
        TestSupport.waitFor { texts(view, list).isNotEmpty() }
        // The sleep gives the later refresh time to start before the page is returned.
        Thread.sleep(200)
        TestSupport.waitFor { true }
        return view
    }

    private fun texts(root: View, container: Int) =
        TestSupport.texts(root.findViewById<LinearLayout>(container)).joinToString("\n")

    /** Fills the latest dialog's text fields in order and presses confirm. */
    private fun confirmDialog(vararg values: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val edits = mutableListOf<EditText>()
        // The depth-first walk collects fields in layout order.
        fun collect(v: View) {
            if (v is EditText) edits += v
            if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
        }
        collect(dialog.window!!.decorView)
        // values[i] goes into the i-th field, and fields without a value keep their text. More
        // values than fields would throw.
        values.forEachIndexed { i, value -> edits[i].setText(value) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.waitFor { true }
    }

    @Test
    fun tideNoteIsAddedAndDeleted() {
        val tide = openPage(0, R.id.my_notes_container)
        // The mnemonic container holds fixed text that is present before any note is saved.
        assertTrue(texts(tide, R.id.mnemonic_container).contains("初涨鱼靠边"))
        tide.findViewById<View>(R.id.btn_add_note).performClick()
        confirmDialog("涨潮前到堤头，黑鲷连口")
        // The new note comes first, with its phase label on the line above the text.
        TestSupport.waitFor { texts(tide, R.id.my_notes_container).startsWith("初涨\n涨潮前到堤头，黑鲷连口") }
        // Deleting through the first row's own button must empty both the view and the table.
        tide.findViewById<LinearLayout>(R.id.my_notes_container).getChildAt(0).findViewById<View>(R.id.btn_delete).performClick()
        TestSupport.waitFor { texts(tide, R.id.my_notes_container) == "还没有潮汐笔记" }
        assertEquals(0, runBlocking { TestSupport.repo().tideNoteCount() })
    }

    @Test
    fun rigPresetIsSavedAndAddedRigNeedsMainLine() {
        val rig = openPage(1, R.id.my_rigs_container)
        // Saving preset 0 copies it into my rigs and shows a confirmation toast.
        rig.findViewById<LinearLayout>(R.id.preset_container).getChildAt(0).findViewById<View>(R.id.btn_save).performClick()
        TestSupport.waitFor { texts(rig, R.id.my_rigs_container).startsWith("黑鲷 · 3.0 号") }
        assertEquals("已收藏到我的钓组", ShadowToast.getTextOfLatestToast())

        rig.findViewById<View>(R.id.btn_add_rig).performClick()
        // The first field, the main line, is left empty, so the save is refused.
        confirmDialog("", "2.0", "伊势尼 6 号", "3g", "鲈鱼")
        assertEquals("请填写主线", ShadowToast.getTextOfLatestToast())
        // After the pause, the count must still be 1, the preset saved above, showing the refused
        // rig never reached the table.
        Thread.sleep(100)
        TestSupport.waitFor { true }
        assertEquals(1, runBlocking { TestSupport.repo().rigSetupCount() })
    }

    @Test
    fun seaNoteIsAdded() {
        val sea = openPage(2, R.id.sea_notes_container)
        // Both refreshes have landed: the empty note shows once.
        assertEquals("还没有海况记录", texts(sea, R.id.sea_notes_container))
        sea.findViewById<View>(R.id.btn_add_sea).performClick()
        confirmDialog("东南涌，水色偏绿")
        // A new sea note shows the default wind, wave and visibility labels, then the typed text,
        // then the delete button's label, all read as lines of text.
        TestSupport.waitFor { texts(sea, R.id.sea_notes_container) == "风 微风 · 浪 轻浪 · 能见度 清澈\n东南涌，水色偏绿\n删除" }
    }
}
