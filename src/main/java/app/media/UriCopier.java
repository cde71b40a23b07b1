/*
 * Opens the Uri through the content resolver and decodes the stream into a Bitmap, closing the
 * stream afterwards. A read or permission failure gives null, as does data that BitmapFactory
 * cannot decode.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Reads what a Uri points at. */
public abstract class UriCopier {

    /** The image at uri, or null when it can't be read as one. */
    public static Bitmap toBitmap(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
