/*
 * Wraps a chat list row whose one TextView shows a day label, looked up once at construction for
 * binding code.
 */
package app.chat.holder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import xyz.garvira.vxm.R

class DayViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    val dayText: TextView

    init {
        dayText = itemView.findViewById(R.id.tv_day)
    }
}
