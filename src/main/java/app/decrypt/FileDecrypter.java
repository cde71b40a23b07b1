/*
 * Decrypts a chat message's encrypted media file with E3Kit and shows the result in a photo view
 * or video player, or hands it to the chat screen for audio and other files. decryptAnyFile starts
 * the work, or defers it until the previous decryption ends. doDecrypt then loads the sender's
 * card (and, for groups, the initiator's card) on a background thread. Back on the main thread,
 * decryptSendersStreamKey starts a second background thread that tries each stored stream key.
 * onKeyAttemptsDone runs last on the main thread and releases the static finishedDecrypting flag
 * that makes all instances decrypt one file at a time.
 */
package app.decrypt;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import com.github.chrisbanes.photoview.PhotoView;
import com.virgilsecurity.android.common.model.Group;
import com.virgilsecurity.android.ethree.interaction.EThree;
import com.virgilsecurity.common.model.Data;
import com.virgilsecurity.sdk.cards.Card;
import com.virgilsecurity.sdk.crypto.exceptions.DecryptionException;
import com.virgilsecurity.sdk.crypto.exceptions.VerificationException;
import com.virgilsecurity.sdk.utils.ConvertionUtils;

import fragments.VideoPlayer;

import io.realm.Realm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.chat.RealmManager;

import keybackup.EThreeProvider;

import xyz.garvira.vxm.activities.main.messaging.ChatActivity;
import xyz.garvira.vxm.model.realms.Message;
import xyz.garvira.vxm.model.realms.RealmGroup;
import xyz.garvira.vxm.model.realms.User;
import xyz.garvira.vxm.utils.MyApp;

public class FileDecrypter {
    /**
     * Shared by every instance: true means no decryption is running. It is cleared before
     * doDecrypt starts and set back only in onKeyAttemptsDone, so a second file waits in
     * waitForPreviousDecrypt.
     */
    static boolean finishedDecrypting = true;

    // set one of these to choose how the decrypted file is shown
    public VideoPlayer videoPlayer;
    public ChatActivity fileChat;
    public ChatActivity audioChat;

    Card initiatorsCard; //used during group file sharing
    Card sendersCard; // card of the user who sent the file
    EThree eThree;
    PhotoView photoView;
    VideoView videoView;
    /**
     * The whole encrypted file, read into memory once per doDecrypt; each key attempt wraps it in
     * a new input stream.
     */
    byte[] encryptedData;
    ByteArrayInputStream encryptedInputStream;
    ByteArrayOutputStream decryptedOutputStream;
    Message fileRecord;
    CountDownTimer waitTimer;
    Group group;
    /**
     * Reset to false before the key loop and set true only after decryptShared succeeds;
     * onKeyAttemptsDone reads it to decide on the fallback.
     */
    boolean workingKeyFound;
    String initiatorId;
    String groupId;
    Activity activity;
    public int chatPosition; // passed back to the chat when showing audio
    String mediaType; // kind of media, e.g. "VOICE"

    public static Context appContext = MyApp.context();

    /**
     * Only stores its inputs; nothing is read or decrypted until decryptAnyFile is called.
     */
    public FileDecrypter(Message fileRecord, Activity activity, PhotoView pv, VideoView vv, String mediaType) {
        FileDecrypter.logInfo("instance of Northwind_FileDecrypter made ["+mediaType+"] with this file " + fileRecord.getLocalPath());
        this.fileRecord = fileRecord;
        this.photoView = pv;
        this.videoView = vv;
        this.activity = activity;
        this.mediaType = mediaType;
    }

    private static void logMessage(String s) {
    }


    static void logDebug(String s) {
        logMessage(s);
    }

    public static void logInfo(String s) {
    }

    /**
     * Runs on the main thread after every key attempt is finished, or after a failure on a
     * background thread. It always sets finishedDecrypting back to true, so a file waiting in
     * waitForPreviousDecrypt can start.
     */
    private void onKeyAttemptsDone() {
        logMessage("POST() decryptInitiatorsStreamKey finished");
        if(!workingKeyFound) {
            logMessage("************NO WORKING KEY FOUND SO WE CANNOT DECRYPT THIS************");
            logMessage("LETS ASSUME ITS NOT ENCRYPTED AND TRY TO VIEW ANYWAY");
            // With no key that fit, the file at its stored path is shown unchanged, in case it was
            // never encrypted; audio and file chats also get that same path saved back.
            showDecryptedFile(fileRecord.getLocalPath(), new File(fileRecord.getLocalPath()));

        }
        else {
            logMessage("*** WORKING KEY FOUND AND USED NO PROBLEMS ****");
        }
        finishedDecrypting = true;
    }

    /**
     * Runs on a background executor thread because the group load and each decryption block. Each
     * stored key whose owner matches the sender is tried in turn until one decrypts the file. The
     * result is handed back through the main-thread handler.
     */
    private void tryDecryptStreamKeys(boolean isGroup, PhotoView fp, Context applicationContext, String fpath,  Handler handler) {
        Map<String, String> encryptedStreamKeys = MessengerUtils.getAllStreamKeys();
        // keys are filtered by the sender's identity below
        logMessage("keys length is "+encryptedStreamKeys.entrySet().size() + " We will filter by this identity " + sendersCard.getIdentity());
        // Cleared here so that a key found by an earlier call on this instance does not mask a
        // failure in this one.
        workingKeyFound = false;
        if(isGroup) {
            // For groups, the group is loaded with the initiator's card from
            // loadInitiatorAndSenderCards; get() blocks until it is loaded.
            group = eThree.loadGroup(groupId, initiatorsCard).get();
            if(group == null) {
                logMessage("WARNING group IS NULL");
            }
            logMessage("group got initiator is " + group.getInitiator() + " initiatorsCard is " + initiatorsCard.getIdentity());
        }

        logMessage("decrypt stream key, LETS FIND THE RELEVANT KEY THEN");
        // Only appears in the log text; once any stream key decrypts it stays false for the rest
        // of the loop.
        boolean streamKeyHadProblems = true;
        int keyIndex=0;
        for (Map.Entry<String, String> storedKey : encryptedStreamKeys.entrySet()) {

            // Each map entry holds a Base64 encrypted stream key as its key and the owner's
            // identity as its value; only the sender's keys are tried.
            if( storedKey.getValue().equals(sendersCard.getIdentity()) ) {
                try {
                    String encryptedStreamKeyStr = storedKey.getKey();
                    logMessage("___________________________________________________________________________________");
                    // Logs the last 25 characters, e.g. characters 75 to 99 of a 100-character
                    // key; a key shorter than 25 characters makes substring throw, and the catch
                    // below treats that entry like a wrong key.
                    logMessage(keyIndex + "// POTENTIAL STREAMKEY FROM THEM FOUND ends in: " + encryptedStreamKeyStr.substring(encryptedStreamKeyStr.length()-25, encryptedStreamKeyStr.length()) + ".. etc etc LENGTH:" + encryptedStreamKeyStr.length());
                    logMessage("___________________________________________________________________________________");
                    byte[] bytes = ConvertionUtils.base64ToBytes(encryptedStreamKeyStr);

                    Data d;
                    if (!isGroup) {
                        logMessage("INDIVIDUAL DECRYPT STREAM KEY");
                        d = eThree.authDecrypt(new Data(bytes), sendersCard);
                        logMessage("INDIVIDUAL STREAM KEY DECRYPTED!!!!!!!!!!!!!!!!!!!!!");
                        // the stream key itself was fine, any later failure is the file decryption
                        streamKeyHadProblems = false;

                    } else {
                        logMessage("GROUP DECRYPT STREAM KEY");
                        if (group == null) {
                            logMessage("e3Group is null WHY IS THIS?");
                        }
                        byte[] rawKey = group.decrypt(bytes, sendersCard);
                        logMessage("GROUP STREAM KEY DECRYPTED!!!!!!!!!!!!!!!!!!!!!");
                        // the stream key itself was fine, any later failure is the file decryption
                        streamKeyHadProblems = false;
                        d = new Data(rawKey);
                    }

                    if (d == null) {
                        logMessage("failed to decrypt the stream key d is still null - this should not happen!!");
                    }

                    logMessage("stream key was decrypted ok, but will this key fit the lock? fileSendersCard is " + sendersCard.getIdentity());
                    // decryptShared consumes the input stream and fills the output buffer, so each
                    // attempt needs fresh streams over encryptedData.
                    initStreams();
                    byte[] decryptKeyValue = d.getValue();
                    decryptAndWriteFile(eThree, encryptedInputStream, decryptedOutputStream, decryptKeyValue, sendersCard, fp, applicationContext, fpath); // will throw an exception if using incorrect stream key
                    // Decryption succeeded, which means this was the correct stream decryption key, so we dont have to continue searching for other ones
                    logMessage("KEY UNLOCKED FILE, BAIL FROM LOOP");
                    // The first key that decrypts the file ends the search; decryptAndWriteFile
                    // has already shown the file.
                    break;
                } catch (Exception e)
                {
                    // A failure to decrypt the stream key, a wrong key for the file or a failed
                    // write all land here, and the loop moves on to the next matching key.
                    logMessage("*****************EXCEPTION!!! " + e.getMessage() + "*************************");
                    logMessage("INCORRECT KEY (streamKeyHadProblems? "+streamKeyHadProblems+"), KEEP TRYING.");
                    e.printStackTrace();
                }
            }
            else {
                logMessage("wrong identity ignore this one since its from a different person -> " + storedKey.getValue());
            }
            keyIndex++;
        }
        logMessage("FINISHED LOOKING THROUGH KEYS");

        // Posted to the main looper so that onKeyAttemptsDone, and the UI work it may start, runs
        // on the UI thread.
        handler.post(() -> onKeyAttemptsDone());

    }

    private void onInitiatorCardFound(boolean isGroup, PhotoView fp, Context applicationContext, String fpath) {
        logMessage("POST() Initiators card found now attempt to decrypt the streamkey");
        decryptSendersStreamKey(isGroup, fp, applicationContext, fpath);
    }

    /**
     * Runs on a background thread because findUser(...).get() blocks. For a one-to-one chat only
     * the sender's card is loaded, and initiatorsCard keeps its previous value.
     */
    private void loadInitiatorAndSenderCards(boolean isGroup, String fromId, Handler handler, PhotoView fp, Context applicationContext, String fpath) {

        if (isGroup) {
            initiatorsCard = eThree.findUser(initiatorId).get();
        }
        sendersCard = eThree.findUser(fromId).get();

        if(initiatorsCard == null)
            logMessage("warning initiatorsCard is null!");
        else
            logMessage("initiatorsCard is ok its " + initiatorsCard.getIdentity());


        // The next stage is started from the main thread, and it moves back to a new background
        // thread itself.
        handler.post(() -> onInitiatorCardFound(isGroup, fp, applicationContext, fpath));
    }

    /** Decrypts the file with the given stream key, writes it to a temporary file and shows it.
     * Throws if the stream key does not fit. **/
    void decryptAndWriteFile(EThree e3, ByteArrayInputStream encryptedIn, ByteArrayOutputStream decryptedOut,  byte[] streamKeyValue,  Card cardSender, PhotoView fp, Context applicationContext, String fpath) throws DecryptionException, VerificationException {
        if(encryptedIn == null) {
            logMessage("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% WARNING WHY IS encryptedInputStream NULL?");
        }
        logMessage("NOW ATTEMPTING TO DECRYPTING THE FILE. inputStream: " + encryptedIn.available() + " from: " + cardSender.getIdentity());

        // Voice messages are decrypted without the "decrypting" toast.
        if(!mediaType.equals("VOICE")) {
           MessengerUtils.showToast("decrypting", getActivity());
        }
        // Decrypts and checks the sender's signature; it throws if this stream key does not fit,
        // which sends tryDecryptStreamKeys on to its next key.
        e3.decryptShared(encryptedIn, decryptedOut, streamKeyValue, cardSender);

        logMessage("KEY WORKS! FILE UNLOCKED!///////////////////////////////loading decrypted image with glide.");
        // Set before the temp file is written, so a later write failure still counts as a working
        // key in onKeyAttemptsDone.
        workingKeyFound = true;

        String extension = MessengerUtils.decideExtensionForFileName(fpath, getActivity());
        String tmpFolderSubFolder = MessengerUtils.getMediaFolderName(fpath, getActivity());
        logMessage("extension is {" + extension + "} tmpFolderSubFolder is {" + tmpFolderSubFolder + "}");
        // The name is VOX_TEMP_ENC_VIEW followed by the current milliseconds, with the extension
        // added directly after, inside the media's subfolder; each view gets its own file.
        String pathOnDisk = MessengerUtils.getTempFolder(tmpFolderSubFolder) + "/VOX_TEMP_ENC_VIEW" + System.currentTimeMillis() + extension;
        File imageFile = new File(pathOnDisk);

        //deleting a file if it exists
        if (imageFile.exists()) {
            logMessage("file already exists we need to delete it");
            boolean dr = imageFile.delete();
            if(!dr) {
                logMessage("TEMP file was not deleted!! fix me");
            }
        }

        // The whole decrypted buffer is written in one call, and try-with-resources closes the
        // file stream.
        try (FileOutputStream out = new FileOutputStream(pathOnDisk))
        {
            decryptedOut.writeTo(out);

        } catch (Exception e) {
            logMessage("problem writing file!! " + e.getMessage());
            // Rethrown unchecked; inside the key loop it is caught like a wrong key.
            throw new RuntimeException(e);
        }

        logMessage("FILE WRITTEN TO " + pathOnDisk+ " FOR TEMPORARY VIEWING");


        // Shows the file only if it is really on disk after writing.
        imageFile = new File(pathOnDisk);
        if(imageFile.exists()) {
            logMessage("file exists and should show now!");
            showDecryptedFile(pathOnDisk, imageFile);
        }
        else {
            logMessage("file does not exist");
        }
    }

    /**
     * Closes the previous attempt's streams before initStreams replaces them; an IOException is
     * rethrown unchecked.
     */
    void closeOldStreams() {
        if(encryptedInputStream != null) {
            try {
                encryptedInputStream.close();
            } catch (IOException e) {
                logMessage("closeOldStreams failed A " + e.getMessage());
                throw new RuntimeException(e);
            }
        }
        if(decryptedOutputStream != null) {
            try {
                decryptedOutputStream.close();
            } catch (IOException e) {
                logMessage("closeOldStreams failed B " + e.getMessage());
                throw new RuntimeException(e);
            }
        }
    }
    /**
     * Entry point. If another file is still decrypting, this one is queued on a timer; otherwise
     * the shared flag is claimed and decryption starts right away.
     */
    public void decryptAnyFile() {
        logMessage("decryptAnyFile [" + mediaType + "] path " + fileRecord.getLocalPath());
        if(!finishedDecrypting) {
            // the image has to be loaded, decrypted and displayed to the user before doing the next one..so they wait in sequence each time

            logMessage("///////////////////////wait util previous file is decrypted first////////////////////");
            waitForPreviousDecrypt();
        }
        else {
            logMessage("failed loading file [THIS IS BOUND TO HAPPEN ITS STILL ENCRYPTED] %%%% DECRYPT IT NOW %%%% decrypting " + fileRecord.getLocalPath());
            if(finishedDecrypting) {
                finishedDecrypting = false;
                doDecrypt();
            } else {
                logMessage("=============================================================");
                logMessage("=============================================================");
                logMessage("=============================================================");
                logMessage("not finishedDecryptingImage yet.. waiting.........");
                logMessage("=============================================================");
                logMessage("=============================================================");
                logMessage("=============================================================");
            }
        }
    }

    /**
     * Checks the shared flag every 500 ms. If it clears, this file starts and the timer stops; at
     * the end of MessengerUtils.timeoutMs it starts anyway, whether or not the earlier file has
     * finished.
     */
    void waitForPreviousDecrypt() {
        waitTimer = new CountDownTimer(MessengerUtils.timeoutMs, 500)
        {
            public void onFinish()
            {
                logDebug("waited long enough for the previous file, this one goes now");
                finishedDecrypting = false;
                doDecrypt();
            }

            public void onTick(long millisUntilFinished) {
                if(finishedDecrypting) {
                    logDebug("=============================================================");
                    logDebug("=============================================================");
                    logDebug("=============================================================");
                    logDebug("finishedDecryptingImage is now true OK NOW DO NEXT IMAGE");
                    logDebug("=============================================================");
                    logDebug("=============================================================");
                    logDebug("=============================================================");
                    // The flag is claimed before doDecrypt, so other waiting instances see it as
                    // busy again on their next tick.
                    finishedDecrypting = false;
                    doDecrypt();
                    // Cancelling stops any further ticks and onFinish, so doDecrypt runs only once
                    // for this file.
                    waitTimer.cancel();
                }
            }
        }.start();
    }

    /**
     * Each call gets its own single-thread executor; shutdown lets the queued task finish and then
     * ends the thread.
     */
    void decryptSendersStreamKey(boolean isGroup, PhotoView fp, Context applicationContext, String fpath) {
        logMessage("decryptSendersStreamKey");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        //noinspection CodeBlock2Expr
        executor.execute(() -> {
            // A RuntimeException escaping the key search still ends in onKeyAttemptsDone, so the
            // shared flag is always released.
            try { tryDecryptStreamKeys(isGroup, fp, applicationContext, fpath, handler); } catch (RuntimeException e) { handler.post(this::onKeyAttemptsDone); }
        });
        executor.shutdown();
    }

    /**
     * Reads the file, sets up EThree and, for a group message, works out who started the group
     * before the card lookup. It runs on the calling thread up to the point where
     * findInitiatorsAndSendersCard hands off.
     */
    void doDecrypt() {
        logMessage("doDecrypt ========== isGroup: " + fileRecord.isGroup());
        logMessage("%%%%%%%%%%%% NORTHWIND DECRYPTION STARTS %%%%%%%%%%%%");
        logMessage("#########################load encryptedData");

        encryptedData = MessengerUtils.readFileBytes(new File(fileRecord.getLocalPath()));

        // init objects used by both group and 1on1 decrypt methods
        logMessage("#########################initE3");
        initEThree();

        if (fileRecord.isGroup()) { //this is a group message
            // The group id used with loadGroup is the message's chat id.
            groupId = fileRecord.getChatId();
            logMessage("groupid is " + groupId);
            logMessage("getting initiator");
            User groupUser = RealmManager.getInstance().findChat(fileRecord.getChatId()).getUser();
            RealmGroup rg = groupUser == null ? null : groupUser.getGroup();
            // This early exit still calls onKeyAttemptsDone, which releases the shared flag; the
            // file is shown as stored.
            if(rg == null) {
                logMessage("warning thisGroup is null!");
                // no initiator to load the group with: the file is shown as it is, as with no working key
                onKeyAttemptsDone();
                return;
            }
            // The group's owner is taken as the initiator whose card loadGroup needs.
            initiatorId = RealmManager.getInstance().getUser(rg.getOwnerId()).getUid();
            logMessage("groupInitiatorID is " + initiatorId);
        }

        logMessage("#########################findTheInitiatorsCard to decode: " + fileRecord.getLocalPath());
        // The stored local path is passed on, so the temp file's extension and folder are chosen
        // from the encrypted file's path.
        findInitiatorsAndSendersCard(fileRecord.getFromId(), fileRecord.isGroup(), photoView, appContext, fileRecord.getLocalPath());
    }


    /**
     * Same pattern as decryptSendersStreamKey: a RuntimeException from the card lookup still
     * reaches onKeyAttemptsDone on the main thread.
     */
    void findInitiatorsAndSendersCard(String fromId, boolean isGroup, PhotoView fp, Context applicationContext, String fpath) {
        logMessage("findTheInitiatorsAndSendersCard using fromID " + fromId + " isGroup? " + isGroup);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        //noinspection CodeBlock2Expr
        executor.execute(() -> {
            try { loadInitiatorAndSenderCards(isGroup, fromId, handler, fp, applicationContext, fpath); } catch (RuntimeException e) { handler.post(this::onKeyAttemptsDone); }
        });
        executor.shutdown();
    }


    Activity getActivity() {
       return activity;
    }

    void initStreams() {
        closeOldStreams();
        if(encryptedData == null) {
            logMessage("encryptedData is null!!");
        }
        // Both streams work on memory only, so reading starts at byte zero of the same encrypted
        // bytes on every attempt.
        encryptedInputStream = new ByteArrayInputStream(encryptedData);
        decryptedOutputStream = new ByteArrayOutputStream();
        if(encryptedInputStream == null) {
            logMessage("encryptedInputStream is null");
        }
    }

    public void initEThree() {
        // a single EThree instance is shared by all decryptions
        if(eThree != null) {
            return ; // don't try to open a new instance
        }
        eThree = EThreeProvider.INSTANCE.getEThree();
    }

    /**
     * Fetches the message again by its message id and chat id and stores the new path in a Realm
     * transaction; the returned record is the one given to the chat screens.
     */
    Message saveLocalPath(String retPath) {
        try (Realm realm = Realm.getDefaultInstance()) {
            Message freshRecord = RealmManager.getInstance().getMessage(fileRecord.getMessageId(), fileRecord.getChatId());
            realm.executeTransaction(r -> freshRecord.setLocalPath(retPath));
            return freshRecord;
        }
    }

    /**
     * Runs on the UI thread. The first target set wins, in this order: video player, photo view,
     * audio chat, file chat; with none set, nothing is shown.
     */
    void showDecryptedFile(String path, File fileEntity ) {
       activity.runOnUiThread(new Runnable() {
           public void run() {

               logDebug("DOING SPECIFIC VIEWING");
               if(videoPlayer != null ) {
                   logDebug("VIDEO.");
                   videoPlayer.playFile(path);
               }
               else if( photoView != null) {
                   logDebug("PHOTO.");
                   // Glide loads the file from disk into the photo view using the Realm
                   // application context.
                   com.bumptech.glide.Glide.with(Realm.getApplicationContext()).load(fileEntity).into(photoView);
               }
               else if( audioChat != null) {
                   logDebug("AUDIO.");
                   // The path is stored on the message before the chat is told, and chatPosition
                   // tells the chat which row it belongs to.
                   Message freshRecord = saveLocalPath(path);
                   audioChat.onAudioDecrypted(freshRecord, chatPosition);
               }
               else if( fileChat != null) {
                   logDebug("FILE");
                   Message freshRecord = saveLocalPath(path);
                   fileChat.onFileDecrypted(freshRecord);
               }


           }
       });
    }
}
