package xyz.garvira.vxm

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The start command (README): Robolectric creates the app from the manifest, this starts the
 * manifest's launcher activity and follows each activity that the shown one starts; for each
 * screen it prints the activity's class and visible texts and saves a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        if (intent == null) {
            println("The manifest names no launcher activity yet.")
            return
        }
        // The user grants what the app asks for, so no system dialog stops the start.
        shadowOf(app).grantPermissions(*app.packageManager
            .getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        val dir = File("target/screens").apply { mkdirs() }
        var n = 0
        while (intent != null && n < MAX_SCREENS) {
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            n++
            println("Screen $n: ${cls.name}")
            texts(activity.window.decorView).forEach { println("  $it") }
            val file = File(dir, "%02d-%s.png".format(n, cls.simpleName))
            save(activity.window.decorView, file)
            println("  saved ${file.path}")
            intent = shadowOf(app).nextStartedActivity
        }
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }

    private fun save(v: View, file: File) {
        val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        FileOutputStream(file).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private companion object {
        const val MAX_SCREENS = 12
    }
}
