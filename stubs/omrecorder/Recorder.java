// Stand-in for OmRecorder's Recorder.
package omrecorder;

import java.io.IOException;

/**
 * This stub declares only start and stop, while OmRecorder's Recorder also has pause and resume.
 */
public interface Recorder {
    void startRecording();
    void stopRecording() throws IOException;
}
