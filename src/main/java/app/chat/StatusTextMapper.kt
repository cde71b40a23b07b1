/*
 * Translates Status type codes into MessageFormatter's codes before asking it for a text or an
 * icon resource.
 */
package app.chat

import chat.MessageFormatter
import xyz.garvira.vxm.model.realms.Status

object StatusTextMapper {
    fun getContentText(status: Status): String {
        val type = mapType(status.type)
        return MessageFormatter.getTypeText(type)
    }

    fun getIconRes(type: Int): Int {
        return MessageFormatter.getTypeIconRes(mapType(type));
    }


    /**
     * Type 1 maps to 2, type 2 maps to 5, and every other code maps to 1.
     */
    fun mapType(type: Int): Int {
        return when(type) {
            1 -> 2
            2 -> 5
            else -> 1
        }
    }
}
