/*
 * One instance, created when the class loads, serves every caller; show fixes the cropper's aspect
 * ratio at 1:1 before starting it from the given activity.
 */
package app.chat;

import android.app.Activity;

import com.canhub.cropper.CropImage;

/** Lets the user pick a new photo and crop it square; the activity gets the crop as its result. */
public class ProfileEditorLauncher {
    private static final ProfileEditorLauncher instance = new ProfileEditorLauncher();

    public static ProfileEditorLauncher getInstance() {
        return instance;
    }

    public void show(Activity activity) {
        CropImage.activity().setAspectRatio(1, 1).start(activity);
    }
}
