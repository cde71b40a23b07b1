/*
 * Runs the app as a walk-through rather than a check: it starts the launcher activity, then loops
 * once per screen, up to MAX_SCREENS. Each turn records the latest dialog that is still showing,
 * or else the activity's window. It prints the texts, saves a PNG and follows the next started
 * activity. When no activity was started, act plays one user move, settle lets the work run, and
 * the started list is read again. settle runs after every launch and move so that looper tasks and
 * background threads can produce the next screen. The inputs queue is shared by all turns, so each
 * word is used once.
 */
package xyz.garvira.vxm

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.PhoneAuthProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The start command (README): Robolectric creates the app from the manifest, this starts the
 * manifest's launcher activity and follows each activity that the shown one starts; for each
 * screen it prints the activity's class and visible texts and saves a PNG under target/screens/.
 * With -Dstart.input (words, e.g. "5550201234 code ann") it also acts as a user while words are left: on each
 * screen or dialog it ticks the boxes, fills each empty field with the next word ("code" is the code that the
 * sign-in stand-in sent) and taps the screen's button.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // getLaunchIntentForPackage gives null when no activity of the package is declared as a
        // launcher entry.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        if (intent == null) {
            println("The manifest names no launcher activity yet.")
            return
        }
        // The user grants what the app asks for, so no system dialog stops the start.
        shadowOf(app).grantPermissions(*app.packageManager
            .getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        val dir = File("target/screens").apply { mkdirs() }
        var activity = launch(intent)
        var n = 0
        while (n < MAX_SCREENS) {
            // A dismissed dialog can still be the latest one, so only a dialog still showing
            // replaces the activity window as the screen to record.
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            val root = (dialog?.window ?: activity.window).decorView
            // n counts from 1, so the first PNG is named like 01-MainActivity.png; %02d keeps the
            // files sorted by name, which is enough for the 16-screen cap.
            n++
            println("Screen $n: ${activity.javaClass.name}" + if (dialog != null) " (dialog)" else "")
            texts(root).forEach { println("  $it") }
            val file = File(dir, "%02d-%s.png".format(n, activity.javaClass.simpleName))
            save(root, file)
            println("  saved ${file.path}")
            // nextStartedActivity removes the intent it returns, so each started activity is
            // followed once.
            intent = shadowOf(app).nextStartedActivity
            if (intent == null) {
                // With no started activity and no words left the walk ends; after a move, if
                // nothing was started, the loop records the same activity again and spends one of
                // the screen turns.
                if (!act(root)) break
                settle()
                intent = shadowOf(app).nextStartedActivity
            }
            if (intent != null) activity = launch(intent)
        }
    }

    private fun launch(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup drives the new activity through create, start and resume and makes it visible, so
        // its views are laid out before they are read and drawn.
        return Robolectric.buildActivity(cls, intent).setup().get().also { settle() }
    }

    /** Lets the main looper and the app's background work run for a while. */
    private fun settle() = repeat(10) {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /**
     * Words are split on single spaces and blanks are dropped, so "a  b" yields two words; an
     * unset property gives an empty queue, and act then returns false at once.
     */
    private val inputs = ArrayDeque(System.getProperty("start.input", "").split(' ').filter { it.isNotBlank() })

    /** One user move on the shown screen while input words are left; false when there is nothing to do. */
    private fun act(root: View): Boolean {
        if (inputs.isEmpty()) return false
        // Recomputed on each use because ticking boxes or filling fields can show or enable other
        // views.
        fun shown() = views(root).filter { it.isShown && it.isEnabled }
        shown().filterIsInstance<CheckBox>().filter { !it.isChecked }.forEach { it.performClick() }
        // Fields take words in tree order; once the words run out, the remaining fields stay
        // empty. The word "code" is replaced by PhoneAuthProvider.getLastSentCode().
        shown().filterIsInstance<EditText>().filter { it.text.isEmpty() }.forEach { field ->
            inputs.removeFirstOrNull()?.let { field.setText(if (it == "code") PhoneAuthProvider.getLastSentCode() else it) }
        }
        // CheckBox extends Button and is excluded, while FloatingActionButton is not a Button and
        // is added. android.R.id.button1 is an AlertDialog's positive button and wins; otherwise
        // the first button in tree order is tapped.
        val buttons = shown().filter { it is Button && it !is CheckBox || it is FloatingActionButton }
        (buttons.firstOrNull { it.id == android.R.id.button1 } ?: buttons.firstOrNull())?.performClick()
        return true
    }

    /**
     * Pre-order list of the root and every descendant.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Subtrees that are not shown print nothing; blank texts are skipped, and the order is
     * depth-first.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }

    private fun save(v: View, file: File) {
        // Width and height are raised to at least 1 because createBitmap rejects a zero size, for
        // example for a view that was never laid out.
        val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        FileOutputStream(file).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private companion object {
        /**
         * Caps the walk, so a chain of screens or moves that never stops still ends.
         */
        const val MAX_SCREENS = 16
    }
}
