/*
 * Converts dp to whole pixels, caching the display density.
 */
package app.chat

import android.content.Context
import kotlin.math.ceil

object DensityHelper {

    private var density = 1F

    private fun loadDensity(context: Context) {
        try {
            density = context.resources.displayMetrics.density
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    @JvmStatic
    fun toPx(dp: Float, context: Context): Int {
        // A stored 1 counts as unloaded, so screens whose density is 1 reread it on every call.
        if (density == 1F) loadDensity(context)
        // Rounds up: 3dp at density 1.5 gives 5.
        return if (dp == 0F) 0 else ceil((density * dp).toDouble()).toInt()
    }

}
