/*
 * Launches MainActivity under Robolectric, prints the visible view tree and renders the screen,
 * plus any dialog that is showing, into a PNG. The depth-first print skips views that are not
 * VISIBLE, together with their children.
 */
package launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import testutil.AppDriver
import java.io.File

/**
 * The app's start on this machine: Robolectric builds App and MainActivity as Android would, then
 * this prints the views on screen and writes target/screenshot.png.
 * Run: mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        val activity = AppDriver.start().get()
        AppDriver.idle()
        val screen = activity.window.decorView
        println("== MainActivity")
        print(screen, 0)
        // A dialog has its own window, so its decor view is printed and drawn as a second layer
        // over the activity's.
        val dialog = ShadowDialog.getLatestDialog()
        val layers = mutableListOf(screen)
        if (dialog != null && dialog.isShowing) {
            println("== dialog")
            print(dialog.window!!.decorView, 0)
            layers.add(dialog.window!!.decorView)
        }
        // createBitmap rejects zero sizes, so an unmeasured screen still yields a 1×1 image.
        val bitmap = Bitmap.createBitmap(screen.width.coerceAtLeast(1), screen.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (layer in layers) {
            canvas.save()
            // Centres each layer: a 900-pixel-wide dialog on a 1080-pixel screen is shifted right
            // by 90.
            canvas.translate((screen.width - layer.width) / 2f, (screen.height - layer.height) / 2f)
            layer.draw(canvas)
            canvas.restore()
        }
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    private fun print(view: View, depth: Int) {
        if (view.visibility != View.VISIBLE) return
        // Ids without a resource entry, such as generated ones, make getResourceEntryName throw,
        // so the name is left out.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("  ".repeat(depth) + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") + text)
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), depth + 1)
    }
}
