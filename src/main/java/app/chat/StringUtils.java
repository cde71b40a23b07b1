package app.chat;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.Locale;

/** Texts taken from paths, names and durations. */
public abstract class StringUtils {
    /**
     * Cuts at the last delim, so "a.b.jpg" with "." gives "a.b". When delim is absent the input
     * comes back unchanged.
     */
    public static String trimSuffix(String str, String delim){
        try{
            str = str.substring(0,str.lastIndexOf(delim));
        }catch(Exception ignored){}
        return str;
    }

    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    /** The last segment of a path or URI. */
    public static String getFileNameFromPath(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The name a content URI shows for its file; for a path, its last segment. */
    public static String getFileName(Context context, String path) {
        if (path.startsWith("content:")) {
            try (Cursor c = context.getContentResolver().query(Uri.parse(path), new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) return c.getString(0);
            }
        }
        return getFileNameFromPath(path);
    }

    /** The extension without its dot, or "" when the name has none. */
    public static String getFileExtension(String path) {
        String name = getFileNameFromPath(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String getMimeType(String path) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(path).toLowerCase(Locale.ROOT));
    }

    /** mm:ss of a duration in ms. */
    public static String formatDuration(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Duration in ms of a local audio or video file; 0 when it can't be read. */
    public static long getMediaDuration(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("content:")) retriever.setDataSource(context, Uri.parse(path));
            else retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
