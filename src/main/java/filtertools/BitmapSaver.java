/*
 * Writes a bitmap to disk as a JPEG at quality 95, creating any missing parent folders first.
 */
package filtertools;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapSaver {
    /** Writes the bitmap as a JPEG to path; returns the path, or null when it could not be written. */
    public static String saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A false result from compress and a failing stream both give null, and the stream is
            // closed either way.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out) ? path : null;
        } catch (IOException e) {
            return null;
        }
    }
}
