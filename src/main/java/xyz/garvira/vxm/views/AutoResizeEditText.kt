/*
 * Shrinks the text until it fits the view's inner height, checking again whenever the text or the
 * view's size changes. fitText lays the text out at the inner width in a StaticLayout. It starts
 * from the size the view had at construction and lowers it one pixel per try, until the layout's
 * height fits or the 12sp floor is passed.
 */
package xyz.garvira.vxm.views

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatEditText

/** An edit text that shrinks its text, down to 12sp, until the text fits its height. */
class AutoResizeEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {
    /**
     * Read once at construction, so fitText's own setTextSize calls never raise this ceiling.
     */
    private val maxTextSize = textSize
    private val minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        fitText()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitText()
    }

    private fun fitText() {
        val width = width - compoundPaddingLeft - compoundPaddingRight
        val height = height - compoundPaddingTop - compoundPaddingBottom
        if (width <= 0 || height <= 0) return
        val measure = TextPaint(paint)
        var size = maxTextSize
        while (size > minTextSize) {
            measure.textSize = size
            val layout = StaticLayout(text ?: "", measure, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true)
            if (layout.height <= height) break
            size--
        }
        // A floor of 18px reached from 18.5px leaves the loop at 17.5, which this lifts back to
        // 18.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size.coerceAtLeast(minTextSize))
    }
}
