/*
 * Static helpers and shared settings for the messaging screens. They read and write preferences
 * stored as strings in the default SharedPreferences, and stream keys in a separate private
 * preferences file. They schedule auto-deletion of messages through Firebase and Realm on the main
 * looper, remove media from Firebase Storage, show short toasts, and derive file extensions and
 * folder names from paths. prefs is created lazily only by loadEncryptionPreference and
 * applyScreenshotProtection, and the other preference getters and savers use it directly. So
 * appContext must be set and one of those two must run before any of the others. log has an empty
 * body, so every log call here has no effect beyond building its argument.
 */
package app.decrypt;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.StorageReference;

import types.MessageTypes;

import io.realm.Realm;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.chat.FirebaseRefs;
import app.chat.MediaStorage;
import app.chat.RealmManager;
import app.chat.StringUtils;

import app.observers.AppSession;

import media.ExtensionResolver;

import xyz.garvira.vxm.model.realms.Message;
import xyz.garvira.vxm.model.realms.User;
import xyz.garvira.vxm.utils.MessageMediaManager;
import xyz.garvira.vxm.utils.MyApp;

public abstract class MessengerUtils {
    public static boolean debugLogging;
    public static boolean hiddenNumberEnabled;
    /**
     * 60 * 30 = 1800 seconds.
     */
    public static int sessionSeconds = 60 * 30;
    public static int timeoutMs = 10000;
    public static String nudgeTag = "*nudge*";
    public static String wipeKeysTag = "*wipekeys*";
    /**
     * Prefix that marks a stream-key message. saveReceivedStreamKey checks for it, and
     * saveStreamKey strips every occurrence before storing the key.
     */
    public static String streamKeyTag = "*streamkey*";
    /**
     * Name of the private SharedPreferences file for stream keys. Each entry maps a stripped key
     * to the source it came from.
     */
    public static String streamKeyListName = "STREAM KEY LIST";
    public static boolean screenshotProtected = false;
    /**
     * Recomputed by each loadEncryptionPreference call, so its initial true holds only until that
     * first call.
     */
    public static boolean fileEncryptionEnabled = true;
    public static boolean groupHiddenEnabled;
    public static boolean featureEnabled = true;
    /**
     * Default SharedPreferences for appContext. It is null until loadEncryptionPreference or
     * applyScreenshotProtection creates it.
     */
    private static SharedPreferences prefs;
    /**
     * Must be set before any preference or stream-key method runs, because each one reaches
     * SharedPreferences through it.
     */
    public static Context appContext;
    /**
     * Last toast shown by showToast. It is read and replaced only inside the runnable that
     * showToast posts to the main looper.
     */
    static Toast currentToast;

    public MessengerUtils() {
    }

    public static String getPhoneMask() {
        return "+XXXXXXXXXXX";
    }

    /**
     * Only a stored "0" disables file encryption. getFileEncryptionPreference maps "-1" to -1, "1"
     * to 1, "0" to 0 and anything else to 99, and every non-zero result enables it. So an unset
     * preference (default "1") or an unknown string such as "yes" (99) both leave encryption on.
     */
    public static void loadEncryptionPreference() {

        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        }


        fileEncryptionEnabled = true;

        int savedPreference = MessengerUtils.getFileEncryptionPreference();
        if (savedPreference != 0) {
            fileEncryptionEnabled = true;
        } else {
            fileEncryptionEnabled = false;
        }

        if (fileEncryptionEnabled) {
            MessengerUtils.log("USE KRYOTECH_ENCRYPT_FILES");
        }


    }

    /**
     * Sets or clears FLAG_SECURE on the given window from the stored "screenshotPref" value. As
     * with file encryption, only "0" turns the protection off, and an unset value (default "1")
     * turns it on.
     */
    public static void applyScreenshotProtection(Window window) {


        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        }

        screenshotProtected = true;

        int savedPreference = MessengerUtils.getScreenshotPreference();

        if (savedPreference != 0) {
            screenshotProtected = true;
        } else {
            screenshotProtected = false;
        }

        // MyApp applies this to each screen as it resumes, so a change reaches the open screens too.
        if (screenshotProtected) {

            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Posts two delayed tasks on the main looper. At delayInMs, the message's Firebase node is set
     * to TRUE; only once that write succeeds is any transfer cancelled and the message deleted
     * from Realm. At delayInMs + 5000, the Realm delete runs again whether or not the Firebase
     * write succeeded. For example, a 10000 ms delay gives the Firebase step at 10 s and the local
     * delete at 15 s. message and user are read when each task runs, not when it is scheduled.
     */
    private static void scheduleDelete(long delayInMs, Message message, User user) {

        Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable() {
            public void run() {


                MessengerUtils.log("AUTO DELETE MESSAGE DUE TO USER PREFS");

                FirebaseRefs
                        .getMessageRef(message.getMessageId(), user.isGroupBool(), user.isBroadcastBool(), user.getUid())
                        .setValue(Boolean.TRUE).addOnSuccessListener(new OnSuccessListener() {
                            public void onSuccess(Object obj) {
                                // With download state 1, the message's in-progress transfer is
                                // cancelled before the local delete: an upload when the type is an
                                // upload type, otherwise a download.
                                if (message.getDownloadState() == 1) {
                                    if (MessageTypes.isUploadType(message.getType())) {
                                        MessageMediaManager.cancelUpload(message.getMessageId());
                                    } else {
                                        MessageMediaManager.cancelDownload(message.getMessageId());
                                    }
                                }
                                RealmManager.getInstance().deleteMessage(message.getChatId(), message.getMessageId(), true);
                            }
                        });


            }
        }, delayInMs);

        Handler localDeleteHandler = new Handler(Looper.getMainLooper());
        localDeleteHandler.postDelayed(new Runnable() {
            public void run() {
                MessengerUtils.log("Will now delete form realm using our fixed up method");

                RealmManager.getInstance().deleteMessage(message.getChatId(), message.getMessageId(), true);

            }
        }, delayInMs + 5000);

    }

    /**
     * Takes the storage path from the message content, picks the Storage folder from the message
     * type, and strips that folder's prefix to get the child name. For example, an image with
     * content "image/abc.jpg" deletes imageRef.child("abc.jpg"). The checks are not exclusive, so
     * a later match replaces an earlier one. replace removes the folder text wherever it appears
     * in the name, not only at the start. delete() starts an asynchronous Storage task whose
     * outcome is not observed here.
     */
    public static void wipeMediaFromFirebase(final Message message) {

        MessengerUtils.log("gazWipeMediaFromFireBase");
        MessengerUtils.log("this is a MEDIA message we need to also wipe the MEDIA file from firebase.");

        String mediaFileName = message.getContent();
        MessengerUtils.log("MEDIANAME is " + mediaFileName + " DELETING FROM FIREBASE NOW");


        StorageReference storageRef = null;

        // With no content there is no child name to delete, so nothing is removed.
        if (mediaFileName == null) {

            MessengerUtils.log("WARNING MEDIAFILENAME WAS NULL SO WE CANT DELETE!... BUT IT SEEMS TO WORK ANYWAY SO LETS GO WITH IT :-)");
            return;
        }


        if (message.isImage()) {
            MessengerUtils.log("imageRef");
            storageRef = FirebaseRefs.imageRef;
            mediaFileName = mediaFileName.replace("image/", "");
        }
        if (message.isVideo()) {
            MessengerUtils.log("videoRef");
            storageRef = FirebaseRefs.videoRef;
            mediaFileName = mediaFileName.replace("video/", "");
        }
        if (message.isVoice()) {
            MessengerUtils.log("voiceRef");
            storageRef = FirebaseRefs.voiceRef;
            mediaFileName = mediaFileName.replace("voice/", "");
        }
        if (message.getType() == 13 || message.getType() == 14) {
            MessengerUtils.log("fileRef");
            storageRef = FirebaseRefs.fileRef;
            mediaFileName = mediaFileName.replace("file/", "");
        }
        if (message.getType() == 9 || message.getType() == 10) {
            MessengerUtils.log("audioRef");
            storageRef = FirebaseRefs.audioRef;
            mediaFileName = mediaFileName.replace("audio/", "");
        }

        // When no check matched, storageRef stays null and the media is left in Storage.
        if (storageRef == null) {
            MessengerUtils.log("warning st is null, COULD NOT DETERMIN WHAT TYPE OF MEDIA THIS IS, its not been wiped from firebase storage");
        } else {
            MessengerUtils.log("DELETE from firebase ---> " + mediaFileName + " ");
            storageRef.child(mediaFileName).delete();
            MessengerUtils.log("WIPED.");
        }
    }

    /**
     * Schedules deletion only when the message is due and the stored choice maps to a real delay.
     * getAutoDeleteMillis returns 9999 when no delay applies, so this check skips scheduling. For
     * example, pref "10" gives 10000 ms and schedules the delete, while pref "1" gives 9999 and
     * schedules nothing.
     */
    public static void scheduleAutoDelete(Message message, User user) {

        // check if autodelete should be scheduled
        if (!MessengerUtils.isAutoDeleteDue(message)) {
            return;
        }

        long delayMs = getAutoDeleteMillis();
        if (delayMs != 9999) scheduleDelete(delayMs, message, user);
    }

    /**
     * new Handler() binds to the calling thread's looper, so this must be called from a thread
     * that has one, and the Realm instance must belong to that thread. After 3000 ms it removes
     * the message's node: under groups/<chatId> for a group, otherwise under messages. It also
     * removes the matching requests entry. Both removals are asynchronous Firebase writes wrapped
     * in a Realm transaction.
     */
    static public void incinerateMessage(final Message message, final Realm realm) {
        MessengerUtils.log("/////////////////INCINER8 MESSAGE///////////////////////////////////////////isGroup? " + message.isGroup());
        new Handler().postDelayed(new Runnable() {
            public void run() {
                realm.beginTransaction();
                DatabaseReference dbref = (message.isGroup() ? FirebaseRefs.groups.child(message.getChatId()) : FirebaseRefs.messages).child(message.getMessageId());
                MessengerUtils.log("dbref " + dbref.toString());
                dbref.removeValue();

                DatabaseReference dbrefREQ = FirebaseRefs.requests.child(message.getMessageId());
                MessengerUtils.log("dbrefREQ " + dbrefREQ.toString());
                dbrefREQ.removeValue();
                realm.commitTransaction();
            }
        }, 3000);
    }

    /**
     * Posts to the main looper because toasts must be created on the UI thread. Cancelling
     * currentToast first replaces any toast still visible, so rapid calls don't queue up behind
     * one another.
     */
    public static void showToast(final String text, final Activity activity) {

        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {

                    if (currentToast != null) {
                        currentToast.cancel();
                    }

                    currentToast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);

                    currentToast.show();
                    MessengerUtils.log("toasting ----->> " + text);
                    // Hides this toast after 500 ms, sooner than LENGTH_SHORT would. Each call
                    // starts a new Timer thread, which ends with its task.
                    final Toast shown = currentToast;
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            shown.cancel();
                            timer.cancel();
                        }
                    }, 500);

                }
            });

        } catch (Exception e) {
            MessengerUtils.log("toast failed!!!! (" + text + ") " + e.getMessage());
        }
    }

    public static long getAutoDeleteTimeSet() {
        // -1 when auto-delete has never been given a start time.
        return prefs.getLong("autoDeletePrefTIMESET", -1);
    }


    /**
     * A message is due when its timestamp is at or after the stored start time. Both are compared
     * as plain longs, so they must use the same unit. With the default -1, every non-negative
     * timestamp is due. For example, start time 1000 with timestamp 999 gives false. A null or
     * non-numeric timestamp makes Long.parseLong throw NumberFormatException.
     */
    public static boolean isAutoDeleteDue(Message message) {

        long timeSet = getAutoDeleteTimeSet();
        if (timeSet <= Long.parseLong(message.getTimestamp())) {
            return true;
        } else {
            return false;
        }

    }


    /**
     * Maps the stored choice to a delay: 5 gives 5000, 10 gives 10000 and 30 gives 30000 ms. Every
     * other value (-1, 1 or 99) returns 9999, which scheduleAutoDelete treats as no auto-delete.
     */
    public static long getAutoDeleteMillis() {

        int autoDeletePreference = getAutoDeletePreference();
        if (autoDeletePreference > -1) {
            if (autoDeletePreference == 5) {
                return 5000;
            }
            if (autoDeletePreference == 10) {
                return 10000;
            }
            if (autoDeletePreference == 30) {
                return 30000;
            }
        }

        return 9999;
    }

    /**
     * Stores source under the key with streamKeyTag removed. For example, "*streamkey*k1" is
     * stored as "k1". Saving the same key again overwrites its source. An empty key is still
     * stored, and a null appContext still reaches getSharedPreferences after the log call.
     */
    public static void saveStreamKey(String key, String source) {
        MessengerUtils.log("saveStreamKey ->" + key);
        if (key.length() == 0) {
            MessengerUtils.log("WARNING SAVING AN EMPTY KEY FIX ME");
        }
        if (appContext == null) {
            MessengerUtils.log("c is null");
        }
        // commit() below writes synchronously.
        SharedPreferences.Editor editor = appContext.getSharedPreferences(streamKeyListName, Context.MODE_PRIVATE).edit();
        String strippedKey = key.replace(streamKeyTag, "");
        editor.putString(strippedKey, source);
        editor.commit();
        MessengerUtils.log("STREAM KEY SAVED FOR LATER IT WAS FROM " + source);
        MessengerUtils.log("THE KEY WAS " + strippedKey);
    }

    /**
     * A received stream-key message (its text starts with streamKeyTag): the key is kept under its
     * sender's uid, the identity FileDecrypter matches keys against. False for any other message.
     */
    public static boolean saveReceivedStreamKey(Message message) {
        if (message.getContent() == null || !message.getContent().startsWith(streamKeyTag)) return false;
        // The full content, tag included, is passed on; saveStreamKey strips the tag.
        saveStreamKey(message.getContent(), message.getFromId());
        return true;
    }

    /**
     * Clears every entry in the stream-key file. Because commit writes synchronously, the re-read
     * through getAllStreamKeys reflects the wipe; its size only decides which message is logged.
     */
    public static void wipeStreamKeys() {

        SharedPreferences streamKeys = appContext.getSharedPreferences(streamKeyListName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = streamKeys.edit();

        log("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
        log("WARNING WIPING PREVIOUS STREAM KEYS");
        log("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");


        editor.clear();
        editor.commit();

        Map keyList = MessengerUtils.getAllStreamKeys();
        log(keyList.size() == 0 ? "wiped" : "not wiped");

    }


    public static void savePrivacyPreferences(String option) {
        MessengerUtils.log("savePrivacyPreferences ->" + option);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // The getters read the value back as a string and match it exactly.
        prefs.edit().putString("groupPrivacyPref", option).apply();
    }

    public static void saveAutoDeletePreference(String option) {
        MessengerUtils.log("saveAutoDeletePreferences ->" + option);
        prefs.edit().putString("autoDeletePref", option).apply();
    }

    public static void saveAutoDeleteTimeSet(long timeNowInMs) {
        MessengerUtils.log("saveAutoDeletePreferencesTIMESET ->" + timeNowInMs);
        // Stored as a long, the same type getAutoDeleteTimeSet reads back.
        prefs.edit().putLong("autoDeletePrefTIMESET", timeNowInMs).apply();
    }

    public static void saveHiddenNumberPreference(String option) {
        MessengerUtils.log("saveHiddenNumberPreferences ->" + option);
        prefs.edit().putString("groupNumberHiddenPref", option).apply();
    }

    /**
     * Every line goes through log, so this produces no output while log's body is empty.
     */
    public static void printBanner() {

        MessengerUtils.log("onCreate//////////////////VOX IS BORN/////////////////////");

        String line = "                   ___           ___     \n      ___         /  /\\         /__/|    \n     /__/\\       /  /::\\       |  |:|    \n     \\  \\:\\     /  /:/\\:\\      |  |:|    \n      \\  \\:\\   /  /:/  \\:\\   __|__|:|    \n  ___  \\__\\:\\ /__/:/ \\__\\:\\ /__/::::\\____\n /__/\\ |  |:| \\  \\:\\ /  /:/    ~\\~~\\::::/\n \\  \\:\\|  |:|  \\  \\:\\  /:/      |~~|:|~~ \n  \\  \\:\\__|:|   \\  \\:\\/:/       |  |:|   \n   \\__\\::::/     \\  \\::/        |  |:|   \n       ~~~~       \\__\\/         |__|/    \n                                           \n";
        MessengerUtils.log("\n" + line + "\n");

        MessengerUtils.log(" ** SECURE MESSENGER **v2.4.2 (08 Jan 2024)");
        MessengerUtils.log(" ");
    }

    public static void saveScreenshotProtectionPreferences(String option) {
        MessengerUtils.log("saveScreenshotProtectionPreferences ->" + option);
        prefs.edit().putString("screenshotPref", option).apply();
    }

    public static void saveFileEncryptionPreference(String option) {
        MessengerUtils.log("saveFileEncryptionPreferences ->" + option);
        prefs.edit().putString("fileencryptionPref", option).apply();
        // apply() has already updated the in-memory value, so the reload picks up the new choice
        // immediately.
        loadEncryptionPreference();
    }


    /**
     * Exact-match parse of the stored string. An unset value gives -1, and any string other than
     * "-1", "1", "5", "10" or "30" gives 99.
     */
    public static int getAutoDeletePreference() {
        String saved = prefs.getString("autoDeletePref", "-1");
        if (saved.equals("-1")) {
            return -1;
        } else if (saved.equals("1")) {
            return 1;
        } else if (saved.equals("5")) {
            return 5;
        } else if (saved.equals("10")) {
            return 10;
        } else if (saved.equals("30")) {
            return 30;
        } else {
            return 99;
        }
    }


    /**
     * The unset default is "1", so privacy reads as 1 until it is saved. Unknown strings give 99.
     * The two getters that follow use the same mapping with their own keys.
     */
    public static int getGroupPrivacyPreference() {
        String saved = prefs.getString("groupPrivacyPref", "1");
        if (saved.equals("-1")) {
            return -1;
        } else if (saved.equals("1")) {
            return 1;
        } else if (saved.equals("0")) {
            return 0;
        } else {
            return 99;
        }
    }

    public static int getGroupNumberHiddenPreference() {
        String saved = prefs.getString("groupNumberHiddenPref", "1");
        if (saved.equals("-1")) {
            return -1;
        } else if (saved.equals("1")) {
            return 1;
        } else if (saved.equals("0")) {
            return 0;
        } else {
            return 99;
        }
    }

    public static int getScreenshotPreference() {
        String saved = prefs.getString("screenshotPref", "1");
        if (saved.equals("-1")) {
            return -1;
        } else if (saved.equals("1")) {
            return 1;
        } else if (saved.equals("0")) {
            return 0;
        } else {
            return 99;
        }
    }

    /**
     * Same mapping as the other getters: "-1", "1" and "0" map to themselves, unset reads as 1,
     * and anything else gives 99.
     */
    public static int getFileEncryptionPreference() {
        MessengerUtils.log("getFileEncryptionPreferences");
        String saved = prefs.getString("fileencryptionPref", "1");
        MessengerUtils.log("fileencryptionPref retrived as " + saved);
        if (saved.equals("-1")) {
            MessengerUtils.log("fileencryptionPref-> -1");
            return -1;
        } else if (saved.equals("1")) {
            MessengerUtils.log("fileencryptionPref-> 1");
            return 1;
        } else if (saved.equals("0")) {
            MessengerUtils.log("fileencryptionPref-> 0");
            return 0;
        } else {
            return 99;
        }
    }


    public static String getTempFolder(String appName) {
        // Path is root dir + "/" + appFolderName + " " + appName + "/E3TMP_GAZ". mkdirs runs only
        // when the folder is missing, so repeated calls reuse the same folder, and its boolean
        // result is not checked.
        File tmpImg = new File(MediaStorage.getRootDir() + "/" + MediaStorage.appFolderName + " " + appName + "/" + "E3TMP_GAZ");
        MessengerUtils.log("TEMP FOLDER WILL BE " + tmpImg.getPath());

        if (!tmpImg.exists()) {
            tmpImg.mkdirs();
        }

        MediaStorage.createNoMediaFile(tmpImg);

        return tmpImg.getAbsolutePath();
    }

    /**
     * Base64.DEFAULT breaks the output into lines.
     */
    public static String getDrawableAsBase64(int r) {
        MessengerUtils.log("getDrawableFromRes");
        // Converts the drawable into JPEG bytes through decodeResourceToBytes before encoding.
        byte[] thumb = decodeResourceToBytes(appContext, r);
        MessengerUtils.log("thumb got its " + thumb.length);
        return Base64.encodeToString(thumb, Base64.DEFAULT);
    }

    /** Whether text is Base64, as the image thumbnails are (line breaks allowed, '=' padding only at the end). */
    public static boolean isBase64(String text) {
        // Whitespace is removed first, so line-broken output passes; null becomes "" and returns
        // false. For example, "abcd" (length 4, all allowed characters) is true, and "abcde"
        // (length 5) is false.
        String s = text == null ? "" : text.replaceAll("\\s", "");
        return !s.isEmpty() && s.length() % 4 == 0 && s.matches("[A-Za-z0-9+/]+={0,2}");
    }

    /**
     * Decodes the resource into a Bitmap and re-encodes it as JPEG at quality 100. So the resource
     * must decode to a bitmap, and context is used even after the null warning.
     */
    public static byte[] decodeResourceToBytes(Context context, int mediaId) {
        if (context == null) {
            MessengerUtils.log("warning context is null");
        }
        MessengerUtils.log("decode resource");
        Bitmap image = BitmapFactory.decodeResource(context.getResources(), mediaId);
        MessengerUtils.log("ok");

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Empty body: every log call in this class is a no-op.
     */
    public static void log(String s) {
    }

    /**
     * Copies the file through a 100-byte buffer into memory. For example, a 250-byte file is read
     * as 100, 100 and 50 bytes before read returns -1. Any exception, such as a missing file,
     * returns null instead of bytes.
     */
    public static byte[] readFileBytes(File file) {
        byte[] array = new byte[100];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            int bytesRead;
            while ((bytesRead = bis.read(array)) != -1) {
                baos.write(array, 0, bytesRead);
            }
            bis.close();

            return baos.toByteArray();

        } catch (Exception e) {
            MessengerUtils.log("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%problem reading this file!! " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Map from each stripped stream key to the source it was saved with; empty after
     * wipeStreamKeys.
     */
    public static Map getAllStreamKeys() {
        MessengerUtils.log("getAllStreamKeys");
        SharedPreferences keyList = appContext.getSharedPreferences(streamKeyListName, Context.MODE_PRIVATE);
        Map<String, ?> keys = keyList.getAll();
        MessengerUtils.log("returning stream keys of size " + keys.size());
        return keys;
    }

    /**
     * Returns an extension with a leading dot. The resolver's result is used first. If it is null,
     * the text from StringUtils.getFileExtension is used, and when that text has no dot a fixed
     * extension is picked by keyword in the path. The keywords are checked in order (image, video,
     * voice, audio), so a path containing both "image" and "video" gives ".jpg". For example, with
     * the resolver returning null and a path containing "video" whose extension text has no dot,
     * the result is ".mp4". When the extension text already contains a dot, another dot is still
     * prepended.
     */
    public static String decideExtensionForFileName(String filePath, Activity mActivity) {

        MessengerUtils.log("decideExtensionForFileName receives -> " + filePath);

        String extension = null;

        Uri u = Uri.parse(filePath);
        extension = ExtensionResolver.Companion.resolveExtension(MyApp.context(), u);

        if (extension == null) {

            extension = StringUtils.getFileExtension(filePath);
            MessengerUtils.log("extension from getFileExtensionFromPath is " + extension);

            if (extension.contains(".") == false) {
                // if the extension is not found natively, maybe we received a fully qualified path!
                // so try a looser search method based on filepath
                if (filePath.toLowerCase().contains("image")) {
                    extension = ".jpg";
                } else if (filePath.toLowerCase().contains("video")) {
                    extension = ".mp4";
                } else if (filePath.toLowerCase().contains("voice")) {
                    extension = ".wav";
                } else if (filePath.toLowerCase().contains("audio")) {
                    ExtensionResolver.Companion.resolveExtension(MyApp.context(), u);
                    extension = ".mp3";
                } else {
                    MessengerUtils.log("WARNING unknown extension! will use ->>>> " + extension);
                    extension = "." + extension;
                }
            } else {
                extension = "." + extension;
            }
        } else {
            extension = "." + extension;
        }

        return extension;
    }

    /**
     * Case-insensitive substring match, first hit wins, in the order image, video, voice, files,
     * audio. For example, "/x/VideoFiles/a" gives "Videos" because video is checked before files.
     * When nothing matches, the result is lower-case "files", unlike the capitalised "Files"
     * returned on a match.
     */
    public static String getMediaFolderName(String filePath, Activity a) {


        String folderName = "files";

        if (filePath.toLowerCase().contains("image")) {
            folderName = "Images";
        } else if (filePath.toLowerCase().contains("video")) {
            folderName = "Videos";
        } else if (filePath.toLowerCase().contains("voice")) {
            folderName = "VoiceMessage";
        } else if (filePath.toLowerCase().contains("files")) {
            folderName = "Files";
        } else if (filePath.toLowerCase().contains("audio")) {
            folderName = "Audio";
        }

        return folderName;
    }

    /**
     * True only when the session's own uid appears in users and is also listed in admins; an empty
     * users list returns false.
     */
    public static boolean isCurrentUserInList(List<User> users, List<String> admins) {
        for (int i = 0; i < users.size(); i++) {

            User user = users.get(i);
            if (user.getUid().equals(AppSession.getUid()) && admins.contains(user.getUid())) {
                return true;
            }
        }
        return false;
    }
}
