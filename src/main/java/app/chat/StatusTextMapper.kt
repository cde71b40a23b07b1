package app.chat

import xyz.garvira.vxm.model.realms.Status

object StatusTextMapper {
    fun statusText(status: Status): String {
        val type = mapType(status.type)
        return StatusTypes.getTypeText(type)
    }

    fun typeCode(i: Int): Int {
        return StatusTypes.getTypeValue(mapType(i));
    }


    /**
     * Maps 1 to 2 and 2 to 5; any other code, including 0 or a negative number, becomes 1.
     */
    fun mapType(i: Int): Int {
        return when(i) {
            1 -> 2
            2 -> 5
            else -> 1
        }
    }
}
