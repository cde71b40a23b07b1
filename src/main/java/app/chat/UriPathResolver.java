/*
 * Returns a file Uri's own path directly, and asks the content resolver for the data and duration
 * columns of anything else.
 */
package app.chat;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/** Resolves a content or file Uri of an audio item to its file path. */
public class UriPathResolver {

    public static String getPath(Context context, Uri uri) {
        return getPathAndDuration(context, uri)[0];
    }

    /** {path, duration in ms}; either is null when the media store doesn't know it. */
    public static String[] getPathAndDuration(Context context, Uri uri) {
        // A file Uri needs no query, so its duration is never known here.
        if ("file".equals(uri.getScheme())) return new String[]{uri.getPath(), null};
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.DURATION};
        try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null)) {
            // A null cursor or an empty result gives two nulls, and so does any runtime error from
            // the query.
            if (cursor == null || !cursor.moveToFirst()) return new String[]{null, null};
            return new String[]{cursor.getString(0), cursor.getString(1)};
        } catch (RuntimeException e) {
            return new String[]{null, null};
        }
    }
}
