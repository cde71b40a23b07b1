/*
 * Makes small JPEG thumbnails, encoded as base64 text, from images, video frames and embedded
 * audio cover art. Each path decodes a bitmap, shrinks it with scale so the longer side is at most
 * THUMB_SIZE pixels, and compresses it with toBase64. fromBase64 turns such text back into a
 * bitmap. The other helpers blur bitmaps and save them as JPEG files.
 */
package app.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Small base64 JPEG thumbnails, kept with messages and statuses, and bitmaps saved to files. */
public abstract class BitmapUtils {

    /**
     * Limit, in pixels, for the longer side of every thumbnail.
     */
    private static final int THUMB_SIZE = 100;

    /** A thumbnail of an image, or of a video's first frame; null when the file can't be read. */
    public static String fromImagePath(String path, boolean isVideo) {
        // decodeFile returns null for a missing or unreadable image, and that null flows on to the
        // null result.
        Bitmap bitmap = isVideo ? videoFrame(path) : BitmapFactory.decodeFile(path);
        return bitmap == null ? null : toBase64(scale(bitmap, THUMB_SIZE));
    }

    /**
     * Same as fromImagePath with isVideo set to true.
     */
    public static String generateVideoThumb(String path) {
        return fromImagePath(path, true);
    }

    /** The cover picture an audio file carries, or null. */
    public static String fromAudioPath(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            byte[] picture = retriever.getEmbeddedPicture();
            // Files with no cover art, or with art that can't be decoded, give null here, not an
            // exception.
            Bitmap bitmap = picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
            return bitmap == null ? null : toBase64(scale(bitmap, THUMB_SIZE));
        } catch (RuntimeException e) {
            // A path the retriever can't open throws a runtime exception, which is reported as "no
            // cover".
            return null;
        }
    }

    /**
     * Reverses toBase64; null text gives a null bitmap, not an exception.
     */
    public static Bitmap fromBase64(String thumb) {
        if (thumb == null) return null;
        // DEFAULT decoding also accepts the unwrapped NO_WRAP text that toBase64 writes.
        byte[] bytes = Base64.decode(thumb, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Blurs by shrinking to an eighth and scaling back with filtering. */
    public static Bitmap blur(Context context, Bitmap bitmap) {
        if (bitmap == null) return null;
        // For example, 800×600 shrinks to 100×75; Math.max keeps a side at least 1 pixel, so a 5×5
        // bitmap becomes 1×1.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 8), Math.max(1, bitmap.getHeight() / 8), true);
        // Scaling back with filtering smooths the lost detail into a blur at the original size.
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    public static void saveBitmap(Bitmap bitmap, File file, int quality) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // quality is the JPEG quality, 0 to 100; try-with-resources closes the stream even
            // when compression throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }

    private static Bitmap videoFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // Any runtime failure while opening or reading the file makes the frame null.
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Bitmap scale(Bitmap bitmap, int max) {
        // The ratio is capped at 1, so images are only shrunk, never enlarged: 400×200 gives
        // 100/400 = 0.25, while 60×40 gives 1 and stays 60×40.
        float ratio = Math.min(1f, (float) max / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // With ratio 0.25, a 400×200 image becomes 100×50; Math.max keeps a very thin side from
        // rounding down to 0.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)), Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
    }

    private static String toBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Fixed quality 70 keeps thumbnails small enough to store with messages and statuses.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        // NO_WRAP leaves out line breaks, so the text is one line.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
