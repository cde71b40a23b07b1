// Stand-in for OmRecorder's PullTransport: pulls PCM from the source into a stream, telling a listener of each chunk.
package omrecorder;

import android.media.AudioRecord;
import java.io.IOException;
import java.io.OutputStream;

public interface PullTransport {
    interface OnAudioChunkPulledListener {
        void onAudioChunkPulled(AudioChunk audioChunk);
    }

    PullableSource pullableSource();

    /** Reads until stop() is called from another thread. */
    void start(OutputStream out) throws IOException;

    void stop();

    class Default implements PullTransport {
        private final PullableSource source;
        private final OnAudioChunkPulledListener listener;
        private volatile boolean pulling;

        public Default(PullableSource source, OnAudioChunkPulledListener listener) {
            this.source = source;
            this.listener = listener;
        }

        @Override public PullableSource pullableSource() { return source; }

        @Override
        public void start(OutputStream out) throws IOException {
            AudioRecordConfig c = source.config();
            int size = Math.max(AudioRecord.getMinBufferSize(c.frequency(), c.channelPositionMask(), c.audioEncoding()), 2048);
            // The stub opens its own AudioRecord here, while in OmRecorder the pullable source
            // prepares the record that the transport reads from.
            AudioRecord record = PullableSource.open(c, size);
            byte[] buffer = new byte[size];
            long byteRate = (long) c.frequency() * PullableSource.bytesPerSample(c)
                    * Integer.bitCount(c.channelPositionMask()), written = 0, start = System.currentTimeMillis();
            pulling = true;
            try {
                record.startRecording();
                while (pulling) {
                    int n = record.read(buffer, 0, buffer.length);
                    // a source that does not block is paced to real time
                    long ahead = written * 1000 / Math.max(1, byteRate) - (System.currentTimeMillis() - start);
                    if (n <= 0 || ahead > 0) {
                        try { Thread.sleep(Math.max(10, ahead)); } catch (InterruptedException e) { break; }
                        if (n <= 0) continue;
                    }
                    out.write(buffer, 0, n);
                    written += n;
                    byte[] chunk = java.util.Arrays.copyOf(buffer, n);
                    if (listener != null) listener.onAudioChunkPulled(() -> chunk);
                }
            } finally {
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) record.stop();
                record.release();
            }
        }

        /**
         * This stub only clears its own flag, while OmRecorder's transport stops by marking its
         * source as no longer pullable.
         */
        @Override public void stop() { pulling = false; }
    }
}
