/*
 * Shows messages of unsupported types using only what GroupMessageHolder provides, with nothing
 * added.
 */
package app.chat.holder

import android.content.Context
import android.view.View
import app.chat.holder2.GroupMessageHolder

class UnsupportedMessageViewHolder(context: Context, itemView: View) :
    GroupMessageHolder(context, itemView)
