/*
 * Launches MainActivity under Robolectric with native graphics, so the decor view can really be
 * drawn into a bitmap. It ticks and accepts the first-run dialog only when one is showing. It then
 * idles the looper so database results arrive, prints the visible texts through TestSupport and
 * writes the PNG. The database singleton is closed after the run.
 */
package com.example.androidemptyproject

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import android.widget.CheckBox
import com.example.androidemptyproject.ui.main.MainActivity
import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as a person would: the launcher activity, the first-run dialog accepted, then
 * prints the texts on screen and writes app/target/screens/launch.png. Run it with the README's
 * start command; `mvn test` leaves it out (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    /**
     * Closes the database singleton so that a later test in the same JVM opens a fresh one.
     */
    @After fun tearDown() = TestSupport.resetDatabase()

    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val dialog = ShadowDialog.getLatestDialog()
        // The clicks run only when a dialog is actually up. The box is ticked before agree is
        // pressed, matching the order a person would use.
        if (dialog != null && dialog.isShowing) {
            dialog.findViewById<CheckBox>(R.id.cb_agree).performClick()
            dialog.findViewById<Button>(R.id.btn_agree).performClick()
        }
        // Lets Room's first answers reach the screen.
        Thread.sleep(500)
        // A condition that is always true makes waitFor idle the main looper once and return,
        // which delivers results posted during the sleep.
        TestSupport.waitFor { true }
        println(TestSupport.screenText(activity))
        val root = activity.window.decorView
        // Each side is at least 1 pixel because createBitmap rejects a zero size, which a decor
        // view that was never laid out would report.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // A relative path, resolved against the test's working directory; missing parent folders
        // are created first.
        val out = File("target/screens/launch.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }
}
