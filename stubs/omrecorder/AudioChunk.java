// Stand-in for OmRecorder's AudioChunk: one buffer of recorded PCM bytes.
package omrecorder;

public interface AudioChunk {
    byte[] toBytes();
}
