/*
 * Maps call kinds to and from integer codes. fromCode falls back to VOICE, so an unknown code such
 * as 9 reads as a voice call.
 */
package call

/** The kind of a call; its code is what intents and FireCall.type carry. */
enum class CallType(private val code: Int) {
    VOICE(1), VIDEO(2), CONFERENCE_VOICE(3), CONFERENCE_VIDEO(4);

    fun code() = code

    fun isConference() = this == CONFERENCE_VOICE || this == CONFERENCE_VIDEO

    companion object {
        @JvmStatic
        fun fromCode(code: Int) = values().firstOrNull { it.code == code } ?: VOICE
    }
}
