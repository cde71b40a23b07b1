// Stand-in for OmRecorder: records from a PullTransport into a WAV file on a background thread.
package omrecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class OmRecorder {
    public static Recorder wav(PullTransport transport, File file) {
        return new Recorder() {
            private Thread thread;
            private IOException failure;

            @Override
            public void startRecording() {
                thread = new Thread(() -> {
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(new byte[44]);
                        transport.start(out);
                    } catch (IOException e) {
                        failure = e;
                    }
                });
                thread.start();
            }

            @Override
            public void stopRecording() throws IOException {
                transport.stop();
                try {
                    if (thread != null) thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                if (failure != null) throw failure;
                writeHeader(file, transport.pullableSource().config());
            }
        };
    }

    private static void writeHeader(File file, AudioRecordConfig c) throws IOException {
        int channels = Integer.bitCount(c.channelPositionMask());
        int bytes = PullableSource.bytesPerSample(c), rate = c.frequency();
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            long data = f.length() - 44;
            byte[] h = new byte[44];
            java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(h).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes()).putInt((int) (data + 36)).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                    .putShort((short) channels).putInt(rate).putInt(rate * channels * bytes)
                    .putShort((short) (channels * bytes)).putShort((short) (bytes * 8)).put("data".getBytes()).putInt((int) data);
            f.seek(0);
            f.write(h);
        }
    }
}
