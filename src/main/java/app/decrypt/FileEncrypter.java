/*
 * Encrypts files one at a time and sends each as a chat message, for a one-to-one chat or a group.
 * sendFiles queues the paths on a Handler; for each path, doSendFile reads the whole file into
 * memory, encrypts it with EThree.encryptShared into a byte buffer and gets back a per-file stream
 * key. That key is then encrypted for the recipient's card or for an EThree group, on short-lived
 * worker threads whose results are posted back to the main looper. saveKeyAndSend sends the
 * encrypted key as a tagged text message, writes the ciphertext to a temp file, sends that file
 * and advances the queue. Per-file state lives in instance fields that the next file overwrites,
 * so the next file must not start until the current chain reaches moveToNextFile.
 */
package app.decrypt;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.virgilsecurity.android.common.exception.GroupException;
import com.virgilsecurity.android.common.model.FindUsersResult;
import com.virgilsecurity.android.common.model.Group;
import com.virgilsecurity.android.ethree.interaction.EThree;
import com.virgilsecurity.common.model.Data;
import com.virgilsecurity.sdk.cards.Card;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.chat.BuildUtils;
import app.chat.MessageFactory;
import app.chat.RealmManager;
import nb.JobDispatcher;

import keybackup.EThreeProvider;

import app.observers.AppSession;

import xyz.garvira.vxm.activities.main.messaging.ChatActivity;
import xyz.garvira.vxm.model.realms.Message;
import xyz.garvira.vxm.model.realms.User;
import xyz.garvira.vxm.utils.MyApp;

//Groups Implementation compliant encryption for file sharing
public class  FileEncrypter {

    public String chatId;
    public ChatActivity chatActivity;

    /**
     * Set by sendFiles for the whole batch; the value 11 sends a file through the voice path, both
     * when reading the input and when notifying voiceActivity.
     */
    int messageType;
    User chatUser;
    Uri fileUri;
    /**
     * Filled in once, when the class is loaded, from MyApp.context(); it is used for the content
     * resolver, for network requests and as the context that saveKeyAndSend passes on.
     */
    public static Context appContext = MyApp.context();
    Activity activity;
    /**
     * Byte count of the current file as read into memory by setupAllFileStuff; encryptStream
     * passes it to encryptShared as the input length.
     */
    int inputStreamSize;
    Card recipientCard;
    EThree eThree;
    /**
     * Only stores references and starts no work; sending begins with sendFiles. The same
     * ChatActivity is kept both as chatActivity and as voiceActivity.
     */
    public FileEncrypter(User chatUser, Activity activity, List pathList, ChatActivity chatActivity, String chatId) {

        log("instance of Examplesoft_FileEncrypter made ["+chatId+"] with this user "+chatUser.getUid());
        this.chatUser = chatUser;
        this.activity = activity;
        this.chatActivity = chatActivity;
        this.voiceActivity = chatActivity;
        this.chatId = chatId;
    }
    // logging is a no-op
    private static void log(String string){
    }


    static  void logProgress(String message)
    {
        log(message);
    }
    /**
     * Base64 form of the current file's encrypted stream key; either the individual branch or the
     * group branch sets it before saveKeyAndSend reads it.
     */
    String streamKeyString = "";

    /**
     * Fetched again for every file; it must be set before encryptStream and before any card or
     * group lookup, since they all use eThree.
     */
    public void initEThree(){
        eThree = EThreeProvider.INSTANCE.getEThree();
    }
    /**
     * Recreated for every file in setupAllFileStuff and holds the whole ciphertext in memory until
     * writeEncryptedFileAndSend writes it out.
     */
    ByteArrayOutputStream encryptedBuffer;
    InputStream inputStream;
    /**
     * Plain stream key returned by encryptShared; only its encrypted, base64 form leaves this
     * class.
     */
    byte[] streamKey;




    /**
     * fileCount and fileIndex track the queue position; nextFileTask reads pathList at fileIndex
     * when it runs.
     */
    int fileCount ;
    Runnable nextFileTask;
    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that calls sendFiles, and every file starts on that thread.
     */
    Handler queueHandler;
    int fileIndex = 0;

    /**
     * Collects the uid of each group member in member order, keeping duplicates; user.getGroup()
     * must not be null.
     */
    public static List getMemberIds(User user)
    {
        String identity;
        List users = new ArrayList();

        for (int i = 0; i < user.getGroup().getMembers().size(); i++)
        {
            identity = user.getGroup().getMembers().get(i).getUid();
            log("adding person to group ("
                    + user.getGroup().getMembers().get(i).getUserName() + ") ====> " + identity);
            users.add(identity);

        }

        return users;
    }

    //SEND FILES TO A CONTACT OR A GROUP
    //takes a list of file paths and sends them one after another
    public void sendFiles(List pathList, int messageType)
    {
        log("sendAnyFileType (" + messageType + ") pathList "
                + pathList.toString());


        // These fields are reset before the first post, so a later call on the same instance
        // restarts the count from the first path.
        this.messageType = messageType;
        fileIndex = 0;
        // Example: three paths give fileCount 3, and the task runs with fileIndex 0, 1 and 2.
        fileCount = pathList.size();
        this.queueHandler = new Handler();

        nextFileTask = new Runnable() {
            @Override
            public void run() {
                logProgress("////////////////////" + fileIndex + " list size is "+ pathList.size());
                // fileIndex is read when the task runs, not when it is created, so posting the
                // same Runnable again after moveToNextFile picks up the next path.
                String fileToSend = (String) pathList.get(fileIndex);
                doSendFile( fileToSend);

            }
        };

        //start off
        queueHandler.post(nextFileTask);

    }




    //only gets called when a file has been sent, to continue down the list
    void moveToNextFile(){
        // This is called only from writeEncryptedFileAndSend, after a file's network request has
        // started or its write or message failed, so files go strictly one at a time. A file that
        // fails earlier leaves fileIndex unchanged and the rest of the list is not sent.
        log("moveOntoNextFileInQueue");
        // Trace with fileCount 3: the first completed file sets fileIndex to 1 and, since 1 < 3,
        // posts again; after the third, fileIndex is 3 and the queue stops.
        fileIndex++;

        if (fileIndex < fileCount) {
            log("//////////////////////////////////// do send file complete lets do next one " + fileIndex);

            //move on and set off the next one in the list
            queueHandler.post(nextFileTask);
        }
        else{
            log("No more files to process ALL DONE.");
        }
    }



    // Main entry point to kick off individual/group encrypted file sending.
    void doSendFile(String fileToSend)
    {
        log("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%"+
                "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% "+
                "doSendFile");
        log("file to send is -> " + fileToSend);
        // This flag chooses between the encrypted chain and sending the file as it is.
        if(MessengerUtils.fileEncryptionEnabled){
            log("%%%%%%%%%%%% EXAMPLESOFT ENCRYPTION STARTS %%%%%%%%%%%%");
            log("#########################setupAllFileStuff");
            // Order matters: setupAllFileStuff fills inputStream, inputStreamSize and
            // encryptedBuffer, and initEThree sets eThree, all before encryptStream uses them. The
            // encryption runs synchronously on the queue thread.
            setupAllFileStuff(fileToSend);
            log("#########################initE3");
            initEThree();
            log("#########################encryptStream");
            encryptStream();

            // Both branches end in saveKeyAndSend on the main looper, after one card lookup for a
            // single contact or three worker hops for a group.
            if (chatUser.isGroupBool())
            {
                // groupOwnerId is set to the group owner's uid before the group chain starts.
                // ensureGroup uses it to find the initiator card when the group has to be loaded.
                groupOwner = RealmManager.getInstance().getUser(chatUser.getGroup().getOwnerId());
                groupOwnerId = groupOwner.getUid();
                log("#########################encryptStreamKey FOR GROUP");
                encryptStreamKeyForGroup(fileToSend);
            }
            else
            {
                log("#########################encryptStreamKey FOR INDIVIDUAL");
                encryptStreamKeyForIndividual(fileToSend);
            }
        } else {
            // Encryption off: the file goes as it is.
            Message plain = new MessageFactory.Builder(chatUser, messageType).setContext(chatActivity.getMessageContext()).setPath(fileToSend).build();
            if (plain != null) {
                // For a voice message, voiceActivity is told the message id before the network
                // request starts.
                if (messageType == 11) voiceActivity.onVoiceMessageSent(plain.getMessageId());
                JobDispatcher.sendNetworkRequest(appContext, plain.getMessageId(), plain.getChatId());
                chatActivity.addMessage(plain);
                chatActivity.refreshMessages();
            }
            moveToNextFile();
        }
    }



    File sourceFile;
    //prepare to read the file we want to send.


    void setupAllFileStuff(String fileToEncryptAndSend)
    {
        log("setupAllFileStuff -> " + fileToEncryptAndSend);

        // sourceFile is read by every FileInputStream branch; the Uri.fromFile value below is only
        // logged.
        this.sourceFile = new File(fileToEncryptAndSend);

        log("get uri from file returns: " + Uri.fromFile(sourceFile));




        // A plain filesystem path parses to a Uri whose string holds no "content:", and that
        // decides which reader is used below.
        fileUri = Uri.parse(fileToEncryptAndSend);
        log("uriOfFile grabbed its toString: " + fileUri.toString());
        log("uriOfFile grabbed its getPath: " + fileUri.getPath());


        try {
            log("opening inputstream now Build.VERSION.SDK_INT is " + Build.VERSION.SDK_INT);

           boolean foundNoContentProvider = false;
             // On API 29 and above, the content resolver is used only for a "content:" Uri that is
             // not a voice message; every other case reads the file directly. Example:
             // "/storage/x/a.jpg" on API 30 has no "content:", so it is read with FileInputStream.
             if (BuildUtils.isApi29OrAbove()){
                 log("isApi29OrAbove USE getContentResolver");


                 // This checks for "content:" anywhere in the string, not only as a prefix.
                 if (!fileUri.toString().contains("content:"))
                 {
                   log("** WARNING** no content provider was found so we need to treat this differently");
                    foundNoContentProvider = true;
                }

                // 11 is a voice message, read straight from the file
                if (( messageType!= 11) && (foundNoContentProvider == false))
                {
                    inputStream   = appContext.getContentResolver().openInputStream(fileUri);
                }
                    else
                    {
                        log("SENT_VOICE_MESSAGE (or foundNoContentProvider) will use FileInputStream not content resolver!");
                        inputStream  =  new FileInputStream(sourceFile);

                    }

            }
            else{
                log("NOT isApi29OrAbove USE FileInputStream");
                inputStream   =  new FileInputStream(sourceFile);
            }

            try {
                // This value is what encryptShared receives as the input length. available() may
                // be short of it (a provider's stream may report 0), so the whole stream is read
                // and closed here, and encryptShared reads the bytes read.
                byte[] content = kotlin.io.ByteStreamsKt.readBytes(inputStream);
                inputStream.close();
                inputStream = new ByteArrayInputStream(content);
                inputStreamSize  = content.length;
                log("inputStreamSize is " + inputStreamSize);
                //the encrypted output is collected here
                encryptedBuffer = new ByteArrayOutputStream();
            } catch (IOException e) {
                log("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% prepareStreams exception B " + e.getMessage());
                // Both read failures are rethrown unchecked, so doSendFile stops before encryption
                // begins.
                throw new RuntimeException(e);
            }
        } catch (FileNotFoundException e) {
            log("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% prepareStreams exception A " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs on the main looper after findRecipientCard has stored recipientCard; it encrypts the
     * stream key for that card and converts the result to base64.
     */
    private void onIndividualCardFound(String fileToSend) {
        log("post() GOT INDIVIDUAL'S RECIPIENT CARD FOR ID: "
                + recipientCard.getIdentity());
        Data streamKeyData = new Data(streamKey);
        streamKeyString = eThree.authEncrypt(streamKeyData, recipientCard).toBase64String();
        // An empty key is only logged; the send goes ahead with it.
        if (streamKeyString.length() == 0)
        {
            log("warning stream key is empty!");
        }
        saveKeyAndSend(fileToSend);

    }
    /**
     * Runs on a worker thread because get() blocks until the card lookup finishes; only the
     * continuation is posted to the handler.
     */
    private void findRecipientCard(String recipientId, android.os.Handler handler, String fileToSend)
    {
        recipientCard = eThree.findUser(recipientId).get();
        handler.post(() -> onIndividualCardFound(fileToSend));
    }

    /**
     * Writes the whole ciphertext buffer to a new temp file, builds a message for that path with
     * the copy-local flag set to false, starts the network request, shows the message in the chat
     * and then advances the queue.
     */
    void writeEncryptedFileAndSend(Context context, String fileToSend) {
        try {
            log("write encrypted file");
            try {
                String extension = MessengerUtils.decideExtensionForFileName(fileToSend, activity);
                //could be .mp3 or .jpg whatever
                String subFolder = MessengerUtils.getMediaFolderName(fileToSend, activity);
                log("extension is "+extension+" tmpFolderSubFolder is "+subFolder);
                // Example: subfolder "images" and extension ".jpg" give <temp folder for
                // images>/VOX_TEMP_ENC_VIEW<current millis>.jpg, so each file gets a distinct
                // name.
                String tmpFileFullPath = MessengerUtils.getTempFolder(subFolder)+"/VOX_TEMP_ENC_VIEW"+ System.currentTimeMillis()+extension;

                // try-with-resources closes the stream before the existence check and before the
                // message is built from this path.
                try (FileOutputStream outputStream = new FileOutputStream(tmpFileFullPath)) {
                    //write the raw file as result of encryption, whole buffer in the file
                    encryptedBuffer.writeTo(outputStream);
                }
                log("ENCRYPTED FILE WRITTEN TO "+tmpFileFullPath);
                log("messageType is "+messageType);

                // This check only logs; a missing file does not stop the message from being built.
                if(new File(tmpFileFullPath).exists() == false)
                {
                    log("WARNING, after writing file does not exist!!!");
                } else
                {
                    log("file exists OK");
                }


              Message  messageToSend
                        = new MessageFactory.Builder(chatUser, messageType)
                        .setContext(chatActivity.getMessageContext())
                        .setPath(tmpFileFullPath)
                        .setCopyLocal(false)
                        .build();





                log("%%%%%%%%%%%% EXAMPLESOFT ENCRYPTION ENDS %%%%%%%%%%%%");
                log("SPECIFICS BEFORE SEND");
                if (messageType == 11) {
                    log("SENT_VOICE_MESSAGE");
                    voiceActivity.onVoiceMessageSent(messageToSend.getMessageId());
                }

                log("/////////////////////start network request now///////////////////////");

                if (messageToSend == null)
                {
                    log("!!!!!!!messageENCRYPTED is null cannot start network request!!!!!!!!!");
                } else
                {
                    //the encrypted file is stored in the tmp folder, start storage and networking.
                    log("sending encrypted message messageENCRYPTED FILE -> " + messageToSend.getLocalPath() + " uri " + messageToSend.getLocalUri());
                    // The context comes from saveKeyAndSend, which passes appContext.
                    JobDispatcher.sendNetworkRequest(context,
                            messageToSend.getMessageId(),
                            messageToSend.getChatId());


                    chatActivity.addMessage(messageToSend);

                     chatActivity.refreshMessages();

                    moveToNextFile();
                }
                } catch (Exception e) {
                    log("failed to write encrypted file "+e.getMessage());
                    // this file is lost, the rest of the list still goes
                    moveToNextFile();
                }

        } catch (Exception e) {
            log("///////////////////failed to send message because "+e.getMessage());
        }

    }





    /**
     * Runs on the main looper in both branches. The key text message goes out first, then the key
     * is saved under the session uid, and only then is the file written and sent, so the key
     * message comes before the file message.
     */
    void saveKeyAndSend(String fileToSend) {

        chatActivity.sendTextMessage(MessengerUtils.streamKeyTag + streamKeyString);
        MessengerUtils.saveStreamKey(streamKeyString, AppSession.getUid());
        //prepare the destination for actual writing of the encrypted file to begin
        writeEncryptedFileAndSend(appContext, fileToSend);
    }
    /**
     * Requires setupAllFileStuff and initEThree to have run for this file; encryptShared reads
     * inputStreamSize bytes from inputStream, writes the ciphertext into encryptedBuffer and
     * returns the stream key.
     */
    void encryptStream() {
        log("encryptStream");

        // encrypts the whole input into encryptedBuffer and returns the stream key
        streamKey = eThree.encryptShared(
                inputStream,
                inputStreamSize,
                encryptedBuffer

        );

        log("file was ENCRYPTED, got back streamkey of length "+streamKey.length);
        log("encrypted file size is "+encryptedBuffer.size());


    }

    /**
     * Each call creates its own single-thread executor; shutdown lets the one submitted task
     * finish, after which the thread ends.
     */
    void startGroupKeyEncryption(String fileToSend)
    {
        log("encryptStreamKeyForGroup");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {


            encryptKeyForGroup(handler, fileToSend);


        });
        executor.shutdown();

    }
    /**
     * Runs on the worker thread and needs the group field that ensureGroup filled in; the
     * encrypted key is turned into base64 before the continuation is posted.
     */
    private void encryptKeyForGroup(android.os.Handler handler, String fileToSend)
    {
        log("will encrypt stream key for group..  initiator -> "+ group.getInitiator());
        byte[] encryptedStreamKey = group.encrypt(streamKey);
        streamKeyString = new Data(encryptedStreamKey).toBase64String();
        log("streamKeyString AS BASE64 becomes {"+streamKeyString+"}");

        if (streamKeyString.length() == 0)
        {
            log("warning stream key is empty!");
        }

        handler.post(() -> onGroupKeyEncrypted(fileToSend));

    }
    private void onGroupKeyEncrypted(String fileToSend) {
        log("POST() Group Encrypted Steam Key OK");

        saveKeyAndSend(fileToSend);

    }

    /**
     * Moves group creation or lookup off the main looper, the same way startGroupKeyEncryption
     * does.
     */
    void getGroupAsync (String fileToSend)
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {


            ensureGroup(handler, fileToSend);


        });
        executor.shutdown();



    }

    /**
     * Tries three ways to get the group for groupId: create it with foundUsers as participants; if
     * that throws any GroupException, take the local copy; if that is null, load it with the
     * owner's card. Example: a group already made on an earlier send makes createGroup throw, and
     * getGroup then returns it.
     */
    private void ensureGroup(Handler handler, String fileToSend) {
        log("create the group");

        try
        {
            group = eThree.createGroup(groupId, foundUsers).get();
            log("group created");
        }
        catch (GroupException err)
        {
            if (group == null)
            {
                log("group still null here we will try getgroup");
            }
            log("group actually exists already so we get it instead");
            group = eThree.getGroup(groupId);
        }

        if (group == null)
        {
            log("WARNING group IS NULL, we shall now try loadgroup as a final way to get it");
            // If there is no local copy, the group is loaded using the owner's card, found through
            // the groupOwnerId set in doSendFile.
            Card initiator = eThree.findUser(groupOwnerId).get();
            group = eThree.loadGroup(groupId, initiator).get();
            log("loadgroup done");
        }
        else
        {
            log("group OK");
        }

        // A null group is only logged; onGroupReady is posted anyway.
        if (group == null)
        {
            log("WARNING group IS STILL NULL, this will crash");
        }

        handler.post(() -> onGroupReady(fileToSend));
    }

    User groupOwner;
    String groupOwnerId;
    /**
     * Map from identity to Card returned by findUsersAsync; ensureGroup uses it as the participant
     * set for createGroup.
     */
    FindUsersResult foundUsers;
    /**
     * Runs on the main looper; after logging each identity and card, it hands group resolution to
     * another worker.
     */
    private void onGroupMembersFound(String fileToSend)
    {
        log("post() GOT USERS IN GROUP! usersInGroup->" + foundUsers.toString());

        for (Map.Entry<String, Card> pair : foundUsers.entrySet())
        {
            String key = pair.getKey();
            Card value = pair.getValue();

            log(key + " = " + value);
        }

        log("#########################getTheGroupFromE3");
        getGroupAsync(fileToSend);
    }

    Group group;
    String groupId;

    /**
     * Runs on the main looper once ensureGroup has set group; it reads the group's initiator and
     * participants for the log, then starts key encryption on a third worker.
     */
    private void onGroupReady(String fileToSend) {
        log("POST() got group! initiator "

                + group.getInitiator()

                + " num of particpants: "

                + group.getParticipants().size() + " --> " + group.getParticipants().toString());

        startGroupKeyEncryption(fileToSend);

    }

    /**
     * The uid is read on the calling thread and captured by the lambda, so the worker only does
     * the blocking lookup.
     */
    void encryptStreamKeyForIndividual(String fileToSend)
    {
        try {

            if (!chatUser.isGroupBool()) {
                log("encryptStreamKey FOR INDIVIDUAL");
                ExecutorService executor = Executors.newSingleThreadExecutor();
                Handler handler = new Handler(Looper.getMainLooper());

                // In a one-to-one chat the card looked up is the one for the User passed in as
                // chatUser.
                String identity = chatUser.getUid();
                log("finding the card for this guy " + identity + " aka " + chatUser.getPhone());

                executor.execute(() -> {

                    findRecipientCard(identity, handler, fileToSend);

                });
                executor.shutdown();

            } else {
                log("THIS IS NOT AN INDIVIDUAL DONT CALL ME ON GROUPS PLEASE!");
            }
        } catch (Exception e) {

            log("EXCEPTION IN encryptStreamKey "+e.getMessage());
            // This catch covers only the work on the calling thread; anything thrown inside the
            // worker's lookup is not caught here.
            throw new RuntimeException(e);
        }

    }
    /**
     * Starts the group chain: findUsersAsync, ensureGroup and encryptKeyForGroup each run on their
     * own worker, and each result is posted to the main looper, which starts the next step.
     */
    void encryptStreamKeyForGroup(String fileToSend)
    {
        try
        {

            if (chatUser.isGroupBool())
            {
                log("encryptStreamKey FOR GROUP");
                groupId = chatUser.getGroup().getGroupId();
                log("groupId will be " + groupId);
                // chatUser.getGroup() must be non-null here. The member ids are collected on this
                // thread before the lookup moves to the worker.
                List members = getMemberIds(chatUser);

                ExecutorService executor = Executors.newSingleThreadExecutor();
                Handler handler = new Handler(Looper.getMainLooper());
                executor.execute(() -> {


                        findUsersAsync(members, handler, fileToSend);


                });
                executor.shutdown();

            } else
            {
                log("THIS IS NOT A GROUP DONT CALL ME ON INDIVIDUALS PLEASE!");
            }

        } catch (Exception e)
        {

            log("******************EXCEPTION IN encryptStreamKey "+e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * get() blocks the worker until all member cards are found; the result is cast to
     * FindUsersResult and stored for ensureGroup.
     */
    private void findUsersAsync(List idList, android.os.Handler handler, String fileToSend)
    {
        foundUsers = (FindUsersResult) eThree.findUsers(idList).get();
        handler.post(() -> onGroupMembersFound(fileToSend));
    }
    /**
     * Set in the constructor to the same ChatActivity as chatActivity; only the voice message
     * callbacks use it.
     */
    public ChatActivity voiceActivity;

}
