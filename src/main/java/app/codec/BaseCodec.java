/*
 * Block codec base that streams bytes through a growable output buffer. Subclasses implement
 * encode and decode, which append their output to a per-call CodecContext, and readResults copies
 * the written bytes out. encodeBytes and decodeBytes each run one full pass: they feed the whole
 * input, then call again with length -1, then drain the buffer. The constructor's block sizes
 * drive getEncodedLength, and the line length is trimmed to whole encoded blocks.
 */
package app.codec;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

@SuppressWarnings({"StatementWithEmptyBody", "unused", "WeakerAccess"})
public abstract class BaseCodec {
    abstract void encode(byte[] b, int pos, int readLen, CodecContext context);

    abstract void decode(byte[] b, int pos, int readLen, CodecContext context);

    // True only for space, newline, carriage return and tab; other control bytes count as
    // non-whitespace.
    protected static boolean isWhiteSpace(byte byteToCheck) {
        switch (byteToCheck) {
            case ' ' :
            case '\n' :
            case '\r' :
            case '\t' :
                return true;
            default :
                return false;
        }
    }

    // Null maps to null. The checked exception is wrapped because every Java platform must support
    // UTF-8.
    protected static byte[] getBytesUtf8(String string) {
        if (string == null) {
            return null;
        }
        try {
            return string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    protected static String newStringUtf8(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    // Returns the buffer to write into. When there is none, or fewer than minCapacity free bytes
    // past pos, growBuffer allocates or doubles it, once per call.
    protected byte[] ensureCapacity(int minCapacity, CodecContext context) {
        if (context.buffer == null || context.buffer.length < context.pos + minCapacity) {
            return growBuffer(context);
        }
        return context.buffer;
    }

    private byte[] growBuffer(CodecContext context) {
        // A fresh buffer restarts both positions at zero. A doubled buffer keeps pos and readPos,
        // since the old bytes are copied to the same offsets.
        if (context.buffer == null) {
            context.buffer = new byte[getDefaultBufferSize()];
            context.pos = 0;
            context.readPos = 0;
        } else {
            byte[] b = new byte[context.buffer.length * 2];
            System.arraycopy(context.buffer, 0, b, 0, context.buffer.length);
            context.buffer = b;
        }
        return context.buffer;
    }

    // Copies up to bAvail unread bytes from readPos and returns the count. Once every written byte
    // is read, the buffer is dropped, so the next ensureCapacity starts a new one at position
    // zero. With no buffer it returns -1 when eof is set, else 0.
    int readResults(byte[] b, int bPos, int bAvail, CodecContext context) {
        if (context.buffer != null) {
            int len = Math.min(available(context), bAvail);
            System.arraycopy(context.buffer, context.readPos, b, bPos, len);
            context.readPos += len;
            if (context.readPos >= context.pos) {
                context.buffer = null;
            }
            return len;
        } else {
            return context.eof ? -1 : 0;
        }
    }

    int available(CodecContext context) {
        if (context.buffer != null) {
            return context.pos - context.readPos;
        } else {
            return 0;
        }
    }

    protected int getDefaultBufferSize() {
        return DEFAULT_BUFFER_SIZE;
    }

    private static final int DEFAULT_BUFFER_SIZE = 8192;

    // Mutable state for one pass: buffer holds output, pos is the next write index, readPos is the
    // next read index, and eof makes readResults report -1 once drained.
    static class CodecContext {

        byte[] buffer;

        
        int pos;

        
        int readPos;

        
        int currentLinePos;

        
        int modulus;

        
        boolean eof;

        
        int ibitWorkArea;

        
        long lbitWorkArea;

        @Override
        public String toString() {
            return String.format("%s[buffer=%s, currentLinePos=%s, eof=%s, ibitWorkArea=%s,"
                    + " lbitWorkArea=%s, modulus=%s, pos=%s, readPos=%s]", this.getClass().getSimpleName(),
                    Arrays.toString(buffer), currentLinePos, eof, ibitWorkArea,
                    lbitWorkArea, modulus, pos, readPos);
        }
    }

    private final int unencodedBlockSize;

    private final int encodedBlockSize;

    protected final int lineLength;

    private final int lineSeparatorLength;

    // default padding byte
    protected final byte defaultPad = '=';

    protected final byte pad;


    protected BaseCodec(final int unencodedBlockSize, final int encodedBlockSize,
                        final int lineLength, final int lineSeparatorLength) {
        this(unencodedBlockSize, encodedBlockSize, lineLength, lineSeparatorLength, (byte) '=');
    }

    protected BaseCodec(final int unencodedBlockSize, final int encodedBlockSize,
                        final int lineLength, final int lineSeparatorLength, final byte pad) {
        this.unencodedBlockSize = unencodedBlockSize;
        this.encodedBlockSize = encodedBlockSize;
        // Line breaking needs a positive line length and a positive separator length. The length
        // is then rounded down to whole encoded blocks: 10 with 4-byte blocks gives 8, and
        // anything under one block gives 0, which turns line breaks off.
        final boolean useChunking = lineLength > 0 && lineSeparatorLength > 0;
        this.lineLength = useChunking ? (lineLength / encodedBlockSize) * encodedBlockSize : 0;
        this.lineSeparatorLength = lineSeparatorLength;
        this.pad = pad;
    }

    public byte[] encodeFromString(String string) {
        return encodeBytes(getBytesUtf8(string));
    }

    // Stops at the first byte that is the pad byte or in the alphabet; null and empty arrays give
    // false.
    protected boolean containsAlphabetOrPad(final byte[] arrayOctet) {
        if (arrayOctet == null) {
            return false;
        }
        for (final byte element : arrayOctet) {
            if (pad == element || isInAlphabet(element)) {
                return true;
            }
        }
        return false;
    }

    // Blocks are rounded up, then one separator is added per started line. For example, 10 bytes
    // with 3-byte input and 4-byte output blocks make 4 blocks, 16 bytes; line length 8 with a
    // 2-byte separator adds 2 lines times 2, giving 20. Products are taken in long, and a null
    // array throws NullPointerException.
    public long getEncodedLength(final byte[] pArray) {
        long len = ((pArray.length + unencodedBlockSize - 1) / unencodedBlockSize) * (long) encodedBlockSize;
        if (lineLength > 0) {
            len += ((len + lineLength - 1) / lineLength) * (long) lineSeparatorLength;
        }
        return len;
    }

    protected abstract boolean isInAlphabet(byte octet);

    // Null and empty input come back as the same reference. The result is sized to context.pos,
    // every byte the encoder wrote.
    public byte[] encodeBytes(byte[] input) {
        if (input == null || input.length == 0) {
            return input;
        }
        final CodecContext context = new CodecContext();
        encode(input, 0, input.length, context);
        encode(input, 0, -1, context); // Notify encoder of EOF.
        final byte[] b = new byte[context.pos];
        readResults(b, 0, b.length, context);
        return b;
    }

    public byte[] decodeBytes(byte[] input) {
        if (input == null || input.length == 0) {
            return input;
        }
        final CodecContext context = new CodecContext();
        decode(input, 0, input.length, context);
        decode(input, 0, -1, context); // Notify decoder of EOF.
        // Sized to the bytes not yet read, pos minus readPos.
        final byte[] b = new byte[context.pos - context.readPos];
        readResults(b, 0, b.length, context);
        return b;
    }
}
