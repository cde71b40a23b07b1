/*
 * Encodes a 4x3 red PNG as Base64 and loads it as a bitmap through the app's own Glide request
 * manager. The load only works if the Base64 model loader is registered there. The wait happens on
 * a worker thread. The loader's handles check is then tried with Base64 text, a URL and a file
 * path.
 */
package app.glide.base64

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GlideAppHelperTest {

    @Test
    fun aBase64ThumbnailLoadsThroughTheAppsOwnRequestManager() {
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, png)
        // The PNG bytes become the Base64 string used as the load model and as the first handles
        // probe.
        val thumb = Base64.encodeToString(png.toByteArray(), Base64.DEFAULT)

        val request = GlideAppHelper.getAppGlide(RuntimeEnvironment.getApplication()).asBitmap().load(thumb).submit()
        // Glide's blocking get refuses to run on the main thread, so the wait happens on a single
        // worker thread, with a ten-second limit.
        val bitmap = Executors.newSingleThreadExecutor().submit<Bitmap> { request.get(10, TimeUnit.SECONDS) }.get()

        // Width 4 and a red first pixel show the PNG was decoded rather than a placeholder.
        assertEquals(4, bitmap.width)
        assertEquals(Color.RED, bitmap.getPixel(0, 0))
        assertTrue(Base64ModelLoader().handles(thumb))
        // A URL and a plain path must both be turned down by this loader.
        assertFalse(Base64ModelLoader().handles("https://example.org/a.png"))
        assertFalse(Base64ModelLoader().handles("/sdcard/a.jpg"))
    }
}
