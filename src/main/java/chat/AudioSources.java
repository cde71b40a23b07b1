/*
 * Static factory for the recorder's input source; the private constructor keeps the class from
 * being instantiated.
 */
package chat;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import omrecorder.AudioRecordConfig;
import omrecorder.PullableSource;

/** Where voice notes are recorded from. */
public final class AudioSources {
    private AudioSources() {
    }

    /** The microphone: 16-bit mono PCM at 44.1 kHz. */
    public static PullableSource microphone() {
        // Each call builds a new source, so two recordings never share one.
        return new PullableSource.Default(new AudioRecordConfig.Default(MediaRecorder.AudioSource.MIC,
                AudioFormat.ENCODING_PCM_16BIT, AudioFormat.CHANNEL_IN_MONO, 44100));
    }
}
