/*
 * Requests and releases audio focus across API levels. Callers keep the value that
 * requestAudioFocus returns and pass it back to abandonAudioFocus, which picks the matching
 * release call from it.
 */
package audio

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

/** Audio focus for a stream; from Android 8 through an AudioFocusRequest, which is returned. */
object AudioFocusHelper {
    fun requestAudioFocus(am: AudioManager, listener: AudioManager.OnAudioFocusChangeListener,
                          streamType: Int, durationHint: Int): AudioFocusRequest? {
        // Below API 26 there is no request object, so null is returned and abandonAudioFocus later
        // releases focus by listener instead.
        if (Build.VERSION.SDK_INT < 26) {
            @Suppress("DEPRECATION")
            am.requestAudioFocus(listener, streamType, durationHint)
            return null
        }
        val request = AudioFocusRequest.Builder(durationHint)
            .setAudioAttributes(AudioAttributes.Builder().setLegacyStreamType(streamType).build())
            .setOnAudioFocusChangeListener(listener).build()
        am.requestAudioFocus(request)
        return request
    }

    fun abandonAudioFocus(am: AudioManager, listener: AudioManager.OnAudioFocusChangeListener, request: AudioFocusRequest?) {
        @Suppress("DEPRECATION")
        if (request != null) am.abandonAudioFocusRequest(request) else am.abandonAudioFocus(listener)
    }
}
