/*
 * Asks the device's camera app to write straight into a chosen file, then turns the camera's
 * answer into this activity's result and closes. The target path survives recreation through the
 * saved state, so the result still checks the file the camera wrote.
 */
package xyz.garvira.vxm.activities

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import app.chat.MediaStorage
import java.io.File

/**
 * Takes a photo with the device's camera app into a new sent-image file: result 101 with its path
 * as "path_result", or 103 when no photo was taken.
 */
class CameraActivity : AppCompatActivity() {
    private lateinit var photo: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the path saved under PHOTO is reused; otherwise a fresh file comes from
        // getMediaFileForType(2).
        photo = savedInstanceState?.getString(PHOTO)?.let(::File) ?: MediaStorage.getMediaFileForType(2)
        // After recreation the camera request is already pending, and its answer still arrives in
        // onActivityResult, so launching again would start a second capture.
        if (savedInstanceState != null) return
        // The authority "<package>.provider" must match a FileProvider declared for this package,
        // or getUriForFile throws.
        val target = FileProvider.getUriForFile(this, "$packageName.provider", photo)
        // The write grant lets the camera app write into the content URI that EXTRA_OUTPUT names.
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, target)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), TAKE_PHOTO)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(PHOTO, photo.path)
    }

    @Deprecated("The camera app answers through onActivityResult.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A zero-length file, which File.length also reports for a missing file, counts as no
        // photo even when the camera answers RESULT_OK.
        if (resultCode == RESULT_OK && photo.length() > 0) setResult(101, Intent().putExtra("path_result", photo.path))
        else setResult(103)
        finish()
    }

    private companion object {
        const val PHOTO = "photo"
        const val TAKE_PHOTO = 1
    }
}
