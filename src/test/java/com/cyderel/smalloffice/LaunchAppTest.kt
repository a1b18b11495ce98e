package com.cyderel.smalloffice

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): starts the app as the launcher does, with the stand-in server running,
 * prints the view tree of each screen it shows and writes them to target/screens/launcher.png and next.png.
 * Run alone with: mvn test -Dtest=LaunchAppTest
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchAppTest {

    @Test
    fun launchAndCaptureTheScreen() {
        val (server, _) = TestSupport.startServer()
        try {
            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(launch.component!!.className) as Class<out Activity>
            val first = Robolectric.buildActivity(cls, launch).setup().visible().get()
            capture(first, "launcher")
            // The launcher screen hands on at once (to the EULA on a first start): show that screen too.
            val next = org.robolectric.Shadows.shadowOf(app).nextStartedActivity
            if (next != null) {
                @Suppress("UNCHECKED_CAST")
                val nextCls = Class.forName(next.component!!.className) as Class<out Activity>
                capture(Robolectric.buildActivity(nextCls, next).setup().visible().get(), "next")
            }
        } finally {
            server.stop(0)
        }
    }

    private fun capture(activity: Activity, name: String) {
        println("screen ${activity.javaClass.simpleName}:")
        val root = activity.window.decorView
        dump(root, "")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("screens.dir", "target/screens"), "$name.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${root.width}x${root.height} written to ${out.absolutePath}")
        assertTrue(out.length() > 0)
    }

    private fun dump(view: View, indent: String) {
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? android.widget.TextView)?.text?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text [${view.width}x${view.height}]")
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), "$indent  ")
    }
}
