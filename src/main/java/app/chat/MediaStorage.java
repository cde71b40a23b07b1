/*
 * Builds the on-device paths for chat media, backups, statuses, wallpapers and databases under one
 * app root folder. Callers pass a numeric type code, and the file helpers map it to a sent or
 * received directory, an extension and a name prefix, then join that with a name from
 * generateFileName. Every directory getter goes through getRootDir first and creates its folder on
 * demand, and some also drop a .nomedia marker. All folder names embed appFolderName, read once
 * from a string resource when the class loads.
 */
package app.chat;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import xyz.garvira.vxm.R;
import xyz.garvira.vxm.utils.MyApp;

public abstract class MediaStorage {
    /**
     * Read through MyApp.context() during class initialisation, so that context must be ready
     * before any member of this class is first touched; an exception here surfaces as an
     * ExceptionInInitializerError.
     */
    public static final String appFolderName = MyApp.context().getString(R.string.app_folder_name);

    /**
     * Only type 9 goes to the sent-audio folder; every other value goes to the received audio
     * folder. The extension is added after a dot. Only the path is made; the file itself is
     * not created.
     */
    public static File createMediaFile(int type, String extension) {
        File file;
        if (type == 9) {
            file = new File(getSentAudioDir() + "/" + generateFileName(type) + "." + extension);
        } else {
            file = new File(getAudioDir() + "/" + generateFileName(type) + "." + extension);
        }
        // The directory getters above have already made the parent folder, so mkdirs here normally
        // finds it present and does nothing.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        }
        log("generateAudioFile ok? " + file.exists() + " path " + file.getPath());
        return file;
    }

    /**
     * Each pair of codes (2/4, 5/6, 11/12, 33/34) splits into a sent folder and a received folder.
     * Any other code falls back to sent images with a "FILE" prefix, so type 1 gives "FILE-….jpg".
     */
    public static File getMediaFileForType(int type) {
        File mediaFile;
        switch (type) {
            case 2:
                mediaFile = new File(getSentImagesDir() + "/" + generateFileName(type) + ".jpg");
                break;
            case 4:
                mediaFile = new File(getImagesDir() + "/" + generateFileName(type) + ".jpg");
                break;
            case 5:
                mediaFile = new File(getSentVideoDir() + "/" + generateFileName(type) + ".mp4");
                break;
            case 6:
                mediaFile = new File(getVideoDir() + "/" + generateFileName(type) + ".mp4");
                break;
            case 11:
                mediaFile = new File(getSentVoiceDir() + "/" + generateFileName(type) + ".wav");
                break;
            case 12:
                mediaFile = new File(getVoiceMessageDir() + "/" + generateFileName(type) + ".wav");
                break;
            case 33:
                mediaFile = new File(getSentStickersDir() + "/" + generateFileName(type) + ".png");
                break;
            case 34:
                mediaFile = new File(getStickersDir() + "/" + generateFileName(type) + ".png");
                break;
            default:
                mediaFile = new File(getSentImagesDir() + "/" + generateFileName(type) + ".jpg");
                break;
        }
        if (!mediaFile.exists()) {
            mediaFile.getParentFile().mkdirs();
        }
        return mediaFile;
    }

    public static File getWallpaperFile() {
        // A random UUID names each wallpaper, so repeated calls get distinct names;
        // getWallpaperDir has already created the folder.
        return new File(getWallpaperDir() + "/" + UUID.randomUUID().toString() + ".jpg");
    }

    /**
     * Returns a relative path, not a File, and joins the app name to the type word without a
     * space, e.g. type 6 gives "<app>/<app>Video"; only 4, 6 and 10 have their own folders and
     * every other code gets Files.
     */
    public static String getTypeFolderPath(int type) {
        if (type == 6) {
            return appFolderName + "/" + appFolderName + "Video";
        }
        if (type == 4) {
            return appFolderName + "/" + appFolderName + "Images";
        }
        if (type == 10) {
            return appFolderName + "/" + appFolderName + "Audio";
        }
        return appFolderName + "/" + appFolderName + "Files";
    }

    public static File getProfilePhotoFile() {
        // Type 2 is passed only to get the IMG prefix; the file goes in the hidden profile-photos
        // folder, not in sent images.
        return new File(getProfilePhotosDir() + "/" + generateFileName(2) + ".jpg");
    }

    public static File getUserImageFile() {
        // Fixed name in the root folder; any earlier file there is deleted first, and a failed
        // delete is not reported.
        File file = new File(getRootDir(), "user-img.jpg");
        file.delete();
        return file;
    }

    public static File getDocumentFile(int type, String name) {
        // Type 13 selects the sent-files folder and every other code the received-files folder;
        // the name is checked by resolveInside, which can throw IllegalArgumentException.
        return type == 13 ? resolveInside(getSentFilesDir(), name) : resolveInside(getFilesDir(), name);
    }

    private static File resolveInside(String dir, String name) {
        File base = new File(dir);
        File file = new File(base, name);
        try {
            // The trailing separator makes the prefix test match whole folder names, so a sibling
            // such as "<app> Files2" fails, and a name like "../x" or "." that canonicalises
            // outside or onto the base itself is rejected.
            String basePath = base.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new IllegalArgumentException("Invalid file name: " + name);
            }
        } catch (IOException e) {
            // A path that cannot be canonicalised is rejected the same way as one that leaves the
            // folder.
            throw new IllegalArgumentException("Invalid file name: " + name, e);
        }
        return file;
    }

    public static String getBackupDir() {
        File file = new File(getRootDir() + "/Backup");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static File getStatusFile(String statusId, int type) {
        // Here type 2 means a video status (.mp4) and any other code a .jpg, unlike the image
        // meaning of 2 in getMediaFileForType; statusId is used unchanged as the file name.
        return type == 2 ? new File(getStatusesDir() + "/" + statusId + ".mp4") : new File(getStatusesDir() + "/" + statusId + ".jpg");
    }

    /**
     * Sent and received codes of a pair share one prefix, so only the folder tells their files
     * apart.
     */
    private static String getFileTypePrefix(int type) {
        switch (type) {
            case 2:
            case 4:
                return "IMG";
            case 9:
            case 10:
                return "AUD";
            case 5:
            case 6:
                return "VID";
            case 11:
            case 12:
                return "PTT";
            case 33:
            case 34:
                return "STI";
            default:
                return "FILE";
        }
    }

    public static void createNoMediaFile(File folder) {
        // .nomedia is the Android marker that tells the media scanner to skip this folder; the
        // exists check stops repeated getter calls from recreating it, and an IOException is only
        // printed.
        File file = new File(folder + "/.nomedia");
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String generateFileName(int type) {
        Date date = new Date();
        // The pattern is year, month and day followed by the millisecond field zero-padded to four
        // digits, e.g. 37 ms gives "0037", so a type 4 name reads "IMG-" plus eight date digits
        // and "0037".
        DateFormat format = new SimpleDateFormat("yyyyMMddSSSS", Locale.US);
        return getFileTypePrefix(type) + "-" + format.format(date);
    }

    public static String getStatusesDir() {
        // The leading dot hides the folder from listings that skip dot-names; getPath equals the
        // absolute path because getRootDir returns one.
        File file = new File(getRootDir() + "/.Statuses");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getPath();
    }

    private static void log(String log) {
    }

    public static String getRootDir() {
        File file;
        // When BuildUtils.isMarshmallow() holds the root is the app-specific external files
        // folder; otherwise it sits at the top of shared external storage.
        if (BuildUtils.isMarshmallow()) {
            file = new File(MyApp.context().getExternalFilesDir(null) + "/" + appFolderName + "/");
        } else {
            file = new File(Environment.getExternalStorageDirectory() + "/" + appFolderName + "/");
        }
        if (!file.exists()) {
            // mkdir creates only this one level, and its result is not checked; every other getter
            // builds on this folder.
            file.mkdir();
        }
        return file.getAbsolutePath();
    }

    public static String getImagesDir() {
        // The received images, video, audio and files folders get no .nomedia marker, unlike the
        // profile, sticker, voice and sent folders, so their contents stay visible to the media
        // scanner.
        File file = new File(getRootDir() + "/" + appFolderName + " Images/");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static String getVideoDir() {
        File file;
        file = new File(getRootDir() + "/" + appFolderName + " Video/");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static String getAudioDir() {
        File file = new File(getRootDir() + "/" + appFolderName + " Audio");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static String getFilesDir() {
        File file;
        file = new File(getRootDir() + "/" + appFolderName + " Files");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    private static String getWallpaperDir() {
        File file = new File(getRootDir() + "/Wallpaper");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static String getProfilePhotosDir() {
        File file = new File(getRootDir() + "/" + appFolderName + " Profile Photos");
        if (!file.exists()) {
            file.mkdirs();
        }
        // Runs on every call of the getter; the marker is created only when missing.
        createNoMediaFile(file);
        return file.getAbsolutePath();
    }

    public static String getStickersDir() {
        File file = new File(getRootDir() + "/" + appFolderName + " Stickers/");
        if (!file.exists()) {
            file.mkdirs();
        }
        createNoMediaFile(file);
        return file.getAbsolutePath();
    }

    public static String getVoiceMessageDir() {
        File file;
        file = new File(getRootDir() + "/" + appFolderName + " VoiceMessage");
        if (!file.exists()) {
            file.mkdirs();
        }
        createNoMediaFile(file);
        return file.getPath();
    }

    public static String getSentVideoDir() {
        File file;
        // Sent folders nest inside their received folder, so mkdirs here also creates the received
        // folder if it is missing.
        file = new File(getRootDir() + "/" + appFolderName + " Video/Sent");
        if (!file.exists()) {
            file.mkdirs();
        }
        createNoMediaFile(file);
        return file.getPath();
    }

    public static String getSentVoiceDir() {
        File file;
        file = new File(getRootDir() + "/" + appFolderName + " VoiceMessage/Sent/");
        if (!file.exists()) {
            file.mkdirs();
        }
        createNoMediaFile(file);
        return file.getAbsolutePath();
    }

    public static String getSentAudioDir() {
        File file;
        file = new File(getRootDir() + "/" + appFolderName + " Audio/Sent");
        if (!file.exists()) {
            file.mkdirs();
        }
        createNoMediaFile(file);
        return file.getAbsolutePath();
    }

    public static String getSentFilesDir() {
        File file;
        file = new File(getRootDir() + "/" + appFolderName + " Files/Sent");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static String getSentImagesDir() {
        File file = new File(getRootDir() + "/" + appFolderName + " Images/Sent");
        if (!file.exists()) {
            file.mkdirs();
        }
        createNoMediaFile(file);
        return file.getAbsolutePath();
    }

    public static String getSentStickersDir() {
        File file = new File(getRootDir() + "/" + appFolderName + " Stickers/Sent");
        if (!file.exists()) {
            file.mkdirs();
        }
        createNoMediaFile(file);
        return file.getAbsolutePath();
    }

    public static File getDatabasesDir() {
        // Unlike the other getters, this returns the File itself rather than a path string.
        File file = new File(getRootDir() + "/Databases");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static boolean fileExists(String path) {
        // A null path gives false instead of throwing.
        return path != null && new File(path).exists();
    }

    public static boolean isVideo(String path) {
        String mime = StringUtils.getMimeType(path);
        // A null MIME type gives false.
        return mime != null && mime.startsWith("video");
    }

    /** A path on this device, not a remote URL. */
    public static boolean isLocalPath(String path) {
        return !path.startsWith("http://") && !path.startsWith("https://");
    }

    public static void deleteFile(String path) {
        // Null is ignored, and the false result of a missing or undeletable file is dropped.
        if (path != null) new File(path).delete();
    }
}
