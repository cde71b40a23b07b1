/*
 * Plays at most one sound at a time, because each play first calls stop. stop ends the ringtone,
 * releases the tone generator and clears both fields, so it can be called repeatedly or with
 * nothing playing.
 */
package helpers

import android.content.Context
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator

/** The ringtone of an incoming call and the ringback tone a caller hears. */
class RingtonePlayer(private val context: Context) {
    private var ringtone: Ringtone? = null
    private var toneGenerator: ToneGenerator? = null

    fun playRingtone() {
        stop()
        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        ringtone?.play()
    }

    fun playCallingTone() {
        stop()
        // Volume 80 on ToneGenerator's 0 to 100 scale.
        toneGenerator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80).apply { startTone(ToneGenerator.TONE_SUP_RINGTONE) }
    }

    fun stop() {
        ringtone?.stop()
        ringtone = null
        toneGenerator?.release()
        toneGenerator = null
    }
}
