package app.chat.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * View holder that binds no content.
 */
class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
