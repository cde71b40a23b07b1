// Stand-in for OmRecorder's AudioRecordConfig: the microphone settings a recording uses.
package omrecorder;

public interface AudioRecordConfig {
    int source();
    int channelPositionMask();
    int audioEncoding();
    int frequency();

    class Default implements AudioRecordConfig {
        private final int source, encoding, channels, frequency;

        public Default(int audioSource, int audioEncoding, int channelPositionMask, int frequency) {
            this.source = audioSource;
            this.encoding = audioEncoding;
            this.channels = channelPositionMask;
            this.frequency = frequency;
        }

        @Override public int source() { return source; }
        @Override public int channelPositionMask() { return channels; }
        @Override public int audioEncoding() { return encoding; }
        @Override public int frequency() { return frequency; }
    }
}
