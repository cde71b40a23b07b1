/*
 * Runs FilterListLoader on a one-colour 1000x600 bitmap and checks the previews its observer
 * receives. Each preview is scaled to fit 320 by 240 with the aspect ratio kept. The Grayscale
 * preview has equal channels and the Original preview keeps the colour. Native graphics mode makes
 * pixel values real rather than shadowed.
 */
package app.filter

import android.graphics.Bitmap
import android.graphics.Color
import filtermodel.FilterEffect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import state.ElementObserver

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilterListLoaderTest {

    @Test
    fun eachFilterGetsAFilteredPreviewFittedTo320By240() {
        val photo = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 100, 50)) }
        var previews: List<FilterEffect>? = null
        var complete = false
        // The observer gets the list in onSuccess and a separate onComplete; both are recorded for
        // the checks below.
        FilterListLoader(photo).createFilterList().subscribe(object : ElementObserver {
            @Suppress("UNCHECKED_CAST")
            override fun onSuccess(value: Any?) { previews = value as List<FilterEffect> }
            override fun onComplete() { complete = true }
        })

        // The observer runs before subscribe returns, so completion has to be visible at once.
        assertTrue(complete)
        val gray = previews!!.first { it.filterName == "Grayscale" }.bitmap
        // 1000x600 fits 320x240 by width: a scale of 0.32 gives 320 by 192.
        assertEquals(320, gray.width)
        assertEquals(192, gray.height)
        // The source is one flat colour, so any pixel stands for the whole image.
        val pixel = gray.getPixel(5, 5)
        assertTrue(Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel))
        assertEquals(Color.rgb(200, 100, 50), previews!!.first { it.filterName == "Original" }.bitmap.getPixel(5, 5))
    }
}
