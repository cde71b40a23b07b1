/*
 * A text message row that inherits all binding, including group sender names.
 */
package app.chat.holder2

import android.content.Context
import android.view.View

class TextMessageHolder(context: Context, itemView: View) :
    GroupMessageHolder(context, itemView)
