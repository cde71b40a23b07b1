/*
 * Row holder that adds nothing to what StatusMessageHolder binds.
 */
package app.chat.holder

import android.content.Context
import android.view.View
import app.chat.holder2.StatusMessageHolder

class EmptyMessageHolder(
    context: Context,
    itemView: View
) : StatusMessageHolder(context, itemView)
