package xyz.garvira.vxm.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text view whose compound drawables may be vector drawables (app:drawableStartCompat). */
class TextViewDrawableCompat @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs)
