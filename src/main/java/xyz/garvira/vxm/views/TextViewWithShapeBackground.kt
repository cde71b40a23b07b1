package xyz.garvira.vxm.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/** A text centred on a filled circle, as a text status is previewed. */
class TextViewWithShapeBackground @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {
    private val shape = GradientDrawable().apply { shape = GradientDrawable.OVAL }

    init {
        background = shape
        gravity = Gravity.CENTER
    }

    fun setShapeColor(color: Int) = shape.setColor(color)
}
