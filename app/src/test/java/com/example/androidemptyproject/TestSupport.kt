/*
 * Helpers shared by the Robolectric tests. repo gives the app's real repository. resetDatabase
 * clears the AppDatabase singleton between tests, and agreePrivacy sets the first-run flag in the
 * journal store. waitFor pumps the main looper until a condition holds, and texts/screenText
 * collect what is visible on screen.
 */
package com.example.androidemptyproject

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.example.androidemptyproject.data.JournalRepository
import com.example.androidemptyproject.data.local.AppDatabase
import com.example.androidemptyproject.util.journalKv
import com.example.androidemptyproject.util.journalRepository
import org.robolectric.shadows.ShadowLooper

/** Shared test steps: the app's database and prefs, and driving the main looper. */
object TestSupport {

    fun repo(): JournalRepository = journalRepository(RuntimeEnvironment.getApplication())

    /** Closes the database singleton so the next test opens its own file. */
    fun resetDatabase() {
        // Reaches the private static field "instance" by reflection; isAccessible must be set
        // before it can be read or written.
        val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        // Set back to null so that getInstance builds a new database rather than handing out the
        // closed one.
        field.set(null, null)
    }

    /** As if the first-run privacy dialog had been agreed to. */
    fun agreePrivacy() {
        journalKv().encode("privacy_agreed", true)
    }

    /** Runs the main looper until [done] holds (Room answers on its own threads), or fails. */
    fun waitFor(timeoutMs: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            // done is checked before the deadline, so a condition that is already true returns
            // even with a zero timeout. Once the deadline passes, check throws
            // IllegalStateException.
            check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs}ms" }
            // The short pause gives Room's background threads time to post before the next idle.
            Thread.sleep(10)
        }
    }

    /** Every visible text under [root], in layout order. */
    fun texts(root: View): List<String> = when {
        // A hidden or gone view cuts off its whole subtree, so nothing beneath it is collected.
        root.visibility != View.VISIBLE -> emptyList()
        // Buttons and other TextView subclasses count too; blank texts are dropped.
        root is TextView -> listOfNotNull(root.text?.toString()?.takeIf { it.isNotBlank() })
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    fun screenText(activity: Activity): String = texts(activity.window.decorView).joinToString("\n")
}
