package com.lw.pls.smartphonelocator

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lw.pls.smartphonelocator.ui.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as the launcher would (stubs/start.sh runs it with parse.server and
 * remoteconfig.file pointing at the local servers): Main, then SplashActivity, then each activity
 * it starts, running the main looper until the screen settles. Prints the screen's activity and
 * texts and writes target/app-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var quiet = 0
        val until = System.currentTimeMillis() + 30_000
        while (quiet < 15 && System.currentTimeMillis() < until) {
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idle()
            val next: Intent? = shadowOf(app).nextStartedActivity ?: shadowOf(activity).nextStartedActivity
            if (next == null) { quiet++; continue }
            quiet = 0
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(cls, next).setup().get()
        }
        println("Screen: ${activity.javaClass.name}")
        texts(activity.window.decorView).forEach { println("  $it") }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/app-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${png.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
