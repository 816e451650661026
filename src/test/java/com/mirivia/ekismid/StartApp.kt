package com.mirivia.ekismid

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): boots the app from its manifest's launcher as Android does, follows the
 * activities it starts, saves a screenshot of the screen it reaches (system property ekismid.shot)
 * and prints that screen's texts. Not part of the test suite (its name matches no test pattern).
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var activity: Activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            activity = launch(next)
        }
        val root = activity.window.decorView
        val shot = File(System.getProperty("ekismid.shot", "target/start.png"))
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${activity.javaClass.name} (screenshot ${shot.absolutePath})")
        texts(root).forEach { println("  $it") }
    }

    private fun launch(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, intent).setup().get().also {
            idle()
        }
    }
}
