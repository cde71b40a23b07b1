/*
 * Accepts a MIME type by its top-level prefix, so image/png passes while font/ttf, or a bare
 * "text" without a slash, fails.
 */
package chat;

/** The kinds of file a chat sends as a document. */
public final class FileTypes {
    private static final String[] SUPPORTED = {"application/", "text/", "image/", "video/", "audio/"};

    private FileTypes() {
    }

    /** False for a type that is not known (null). */
    public static boolean isSupported(String mimeType) {
        if (mimeType == null) return false;
        for (String prefix : SUPPORTED) if (mimeType.startsWith(prefix)) return true;
        return false;
    }
}
