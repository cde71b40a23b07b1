package xyz.garvira.vxm.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import app.activity.BaseActivity
import app.chat.MediaStorage
import app.chat.PreferenceUtils
import app.chat.ProfileEditorLauncher
import app.chat.RealmManager
import app.chat.TextFormatter
import app.decrypt.MessengerUtils
import app.media.UriCopier
import app.observers.AppSession
import app.observers.GroupRepository
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.canhub.cropper.CropImage
import androidx.appcompat.content.res.AppCompatResources
import io.reactivex.disposables.CompositeDisposable
import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.realms.GroupEvent
import xyz.garvira.vxm.model.realms.User
import java.io.File

/**
 * Shows one user's photo, or a local image when no "uid" extra is given, and lets the user pick
 * and upload a new cropped photo.
 */
class ProfilePhotoActivity : BaseActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var profileFullScreen: ImageView
    private var user: User? = null
    private var userLocalPhoto: String? = null

    private var isGroup = false
    private var isBroadcast = false
    /**
     * Passed to TextFormatter.saveBitmap when the cropped image is written to the profile photo
     * file.
     */
    private val compressQuality = 30
    private val photoUploader = GroupRepository()
    /** The photo fetch alone, apart from BaseActivity's queue listeners. */
    private val photoFetch = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_photo)
        MessengerUtils.applyScreenshotProtection(window)
        toolbar = findViewById(R.id.toolbar_profile)
        profileFullScreen = findViewById(R.id.profile_full_screen)

        setSupportActionBar(toolbar)

        val actionBar = getSupportActionBar()!!
        actionBar.setDisplayHomeAsUpEnabled(true)

        // With a "uid" extra the photo is loaded in onStart; otherwise the path from
        // "extra_profile_path" is loaded once here, and no user is set.
        if (intent.hasExtra("uid")) {
            val contactUid = intent.getStringExtra("uid")
            user = RealmManager.getInstance().getUser(contactUid)

            if (user != null) {
                isBroadcast = user!!.isBroadcastBool()
                isGroup = user!!.isGroupBool()
                userLocalPhoto = user!!.userLocalPhoto

                val actionBar = getSupportActionBar()!!
                actionBar.setTitle(user!!.userName)
            }
        } else {
            val profilePath = intent.getStringExtra("extra_profile_path")
            val actionBar = getSupportActionBar()!!
            actionBar.setTitle(R.string.profile_photo)
            Glide.with(this)
                .load(profilePath)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(profileFullScreen)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_profile_photo, menu)

        if (isGroup) {
            // isGroup only becomes true when the user was found, so user is non-null here.
            if (AppSession.isAdmin(user!!.group.adminsUids)) {
                menu.findItem(R.id.edit_profile_item).setVisible(true)
                return super.onCreateOptionsMenu(menu)
            }
        }

        // Without a "uid" extra the screen shows the current user's own photo, so editing is
        // always offered.
        if (!intent.hasExtra("uid")) {
            menu.findItem(R.id.edit_profile_item).setVisible(true)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId

        if (itemId == android.R.id.home) {
            onBackPressed()
        } else if (itemId == R.id.edit_profile_item) {
            editProfile()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun editProfile() {
        showProfileEditor()
    }

    override fun onStart() {
        super.onStart()
        // Reloads on every start because onStop clears the pending fetch.
        loadProfilePhoto(userLocalPhoto)
    }

    override fun onStop() {
        super.onStop()
        // Drops the profile photo fetch so its callback cannot reach the view after the activity
        // stops.
        photoFetch.clear()
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)

            if (resultCode == Activity.RESULT_OK) {
                // A missing crop result or URI ends handling with no message.
                val imageUri = result?.uriContent ?: return
                val photoFile = MediaStorage.getProfilePhotoFile()

                val bitmap = UriCopier.toBitmap(this, imageUri)

                if (bitmap == null) {
                    Toast.makeText(this, "could not get file", Toast.LENGTH_SHORT).show()
                    return
                }
                TextFormatter.saveBitmap(bitmap, photoFile, compressQuality)

                // Groups upload through GroupRepository and record a group event on success; other
                // users upload through session. A failed upload shows an error.
                if (isGroup) {
                    val uploader = photoUploader.uploadPhoto(photoFile.path, user!!.uid)

                    uploader.subscribe(
                        { applyPhotoFile(photoFile) },
                        { _ -> Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show() }
                    )
                } else {
                    val uploadSubscriber = session.uploadFile(photoFile.path)

                    uploadSubscriber.subscribe(
                        { _ ->
                            try {
                                Glide.with(this)
                                    .load(photoFile)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(true)
                                    .into(profileFullScreen)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            Toast.makeText(this, R.string.image_changed, Toast.LENGTH_SHORT).show()
                        },
                        { _ -> Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show() }
                    )
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, R.string.could_not_get_this_image, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun requiresLockscreen(): Boolean {
        return false
    }

    private fun applyPhotoFile(photoFile: File) {
        try {
            Glide.with(this)
                .load(photoFile)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(profileFullScreen)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The event is only recorded after the group upload succeeds.
        val groupEvent = GroupEvent(AppSession.uid, GroupEvent.PHOTO_CHANGED, null)
        groupEvent.createGroupEvent(user, null)

        Toast.makeText(this, R.string.image_changed, Toast.LENGTH_SHORT).show()
    }

    private fun showProfileEditor() {
        ProfileEditorLauncher.getInstance().show(this)
    }

    private fun loadProfilePhoto(photoUrl: String?) {
        // Without a user, only the image loaded in onCreate is shown.
        if (user == null) return

        // Broadcasts always show the fixed drawable and never fetch a photo.
        if (isBroadcast) {
            val placeholder = AppCompatResources.getDrawable(this, R.drawable.ic_broadcast_with_bg)
            profileFullScreen.setImageDrawable(placeholder)
            return
        }

        // The thumbnail is shown first with no return, so the fetch below can replace it with the
        // full photo. A local path is final and skips the fetch.
        if (photoUrl == null && user!!.thumbImg != null) {
            Glide.with(this).load(user!!.thumbImg).into(profileFullScreen)
        } else if (photoUrl != null && MediaStorage.isLocalPath(photoUrl)) {
            Glide.with(this).load(photoUrl).into(profileFullScreen)
            return
        }

        val disposable = session.fetchProfilePhoto(user!!.uid, user!!.userLocalPhoto, isGroup)
            .subscribe(
                { loadPhotoFromUrl(it) },
                { this.ignoreError(it) }
            )
        // Tracked so onStop can cancel it.
        photoFetch.add(disposable)
    }

    /**
     * Caching is off, so every load reads the current URL instead of an earlier copy.
     */
    private fun loadPhotoFromUrl(photoUrl: String) {
        Glide.with(this)
            .load(photoUrl)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .into(profileFullScreen)
    }

    private fun ignoreError(throwable: Throwable) {
        // No-op
    }
}
