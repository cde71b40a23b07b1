// Stand-in for Android-Image-Cropper's CropImageActivity: picks an image (unless given one), crops its centre to the
// aspect ratio asked for and returns the cropped JPEG's Uri.
package com.canhub.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CropImageActivity extends Activity {
    private static final int PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        Uri source = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        if (source != null) crop(source);
        else startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            crop(data.getData());
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Cuts the largest centred region of the asked aspect ratio at once, with no crop window
     * shown, unlike the library's activity, where the user moves and resizes the crop window
     * before the result is saved.
     */
    private void crop(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Bitmap image = BitmapFactory.decodeStream(in);
            if (image == null) throw new IllegalArgumentException("not an image: " + uri);
            int w = image.getWidth(), h = image.getHeight();
            int[] aspect = getIntent().getIntArrayExtra(CropImage.EXTRA_ASPECT);
            if (aspect != null && aspect[0] > 0 && aspect[1] > 0) {
                if ((long) w * aspect[1] > (long) h * aspect[0]) w = h * aspect[0] / aspect[1];
                else h = w * aspect[1] / aspect[0];
            }
            Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - w) / 2, (image.getHeight() - h) / 2, w, h);
            File out = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (FileOutputStream os = new FileOutputStream(out)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, Uri.fromFile(out)));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE);
        }
        finish();
    }
}
