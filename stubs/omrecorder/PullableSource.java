// Stand-in for OmRecorder's PullableSource: an AudioRecord opened from an AudioRecordConfig.
package omrecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;

public interface PullableSource {
    AudioRecordConfig config();

    /**
     * This only holds the config, while OmRecorder's source itself builds and tracks the
     * AudioRecord.
     */
    class Default implements PullableSource {
        private final AudioRecordConfig config;

        public Default(AudioRecordConfig config) { this.config = config; }

        @Override public AudioRecordConfig config() { return config; }
    }

    /** 16-bit mono or stereo PCM as configured. */
    static AudioRecord open(AudioRecordConfig c, int bufferSize) {
        return new AudioRecord(c.source(), c.frequency(), c.channelPositionMask(), c.audioEncoding(), bufferSize);
    }

    static int bytesPerSample(AudioRecordConfig c) { return c.audioEncoding() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2; }
}
