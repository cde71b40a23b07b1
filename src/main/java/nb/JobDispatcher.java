/*
 * Sends chat, call, audio and push-token work to background components through static methods that
 * hold no state. Most network actions have two paths chosen by BuildUtils.isOreoOrAbove(): when it
 * is true, the arguments go into a PersistableBundle, built by ActionPayload.Builder or by hand,
 * and are handed to NetworkJobService.scheduleJob with an id as the job key. Otherwise the same
 * action string and values go as extras on an explicit Intent to NetworkService, started with
 * startService. The audio methods always send intents to AudioService instead.
 */
package nb;

import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import app.chat.*;

import xyz.garvira.vxm.job.NetworkJobService;
import xyz.garvira.vxm.job.SaveTokenJob;
import xyz.garvira.vxm.model.realms.GroupEvent;
import xyz.garvira.vxm.model.realms.Message;
import xyz.garvira.vxm.model.realms.User;
import xyz.garvira.vxm.services.AudioService;
import xyz.garvira.vxm.services.FCMRegistrationService;
import xyz.garvira.vxm.services.NetworkService;

/**
 * Declared abstract with only static members, so it cannot be instantiated directly and serves as
 * a call point for its methods.
 */
public abstract class JobDispatcher{

    /**
     * Package-private extra keys for the legacy Intent path, so the action's receiver can read
     * values with the same names. The other extras use string literals written inline.
     */
    final static String MESSAGE_ID = "messageId";
    final static String MY_UID = "my_uid";
    final static String MESSAGE_STAT = "stat";

    // Tracing hook; does nothing.
    private static void trace(String message){
    }


    /**
     * groupId is both the job key and the group id carried in the payload.
     */
    public static void startFetchAndCreateGroup(Context context, String groupId) {

        if (BuildUtils.isOreoOrAbove()){

            PersistableBundle persistableBundle = new ActionPayload.Builder(groupId)
                    .setActionType("intent-action-fetch-and-create-group")
                    .setGroupId(groupId)
                    .build()
                    .toBundle();

            NetworkJobService.scheduleJob(context,groupId, persistableBundle);

        }else{

            Intent intent = new Intent(context, NetworkService.class);
            intent.setAction("intent-action-fetch-and-create-group");
            // The legacy path writes the id under "extra-group-id", the same literal updateGroup
            // and declineGroupCall use.
            intent.putExtra("extra-group-id",groupId);
            context.startService(intent);

        }
    }

    /**
     * Builds a text message for receiver from caption, then dispatches it by the new message's id.
     * It returns silently, scheduling nothing, if RealmManager has no such user or the builder
     * yields null.
     */
    public static void handleReply(Context context,String receiver, String chatId, String caption) {

        User user = RealmManager.getInstance().getUser(receiver);

        if (user == null) {
            return;
        }

        MessageFactory.Builder messageBuilder = new MessageFactory.Builder(user, 1);
        Message reply = messageBuilder.setText(caption).build();

        if (reply == null) {
            return;
        }

        // The job key and MESSAGE_ID extra come from the newly built message rather than from
        // chatId, so two replies in one chat get distinct keys.
        String uid = reply.getMessageId();

        if (BuildUtils.isOreoOrAbove()) {

            PersistableBundle persistableBundle = new ActionPayload.Builder(uid)
                    .setActionType("intent-action-handle-reply")
                    .setMessageId(uid)
                    .setChatId(chatId)
                    .build()
                    .toBundle();

            NetworkJobService.scheduleJob(context, uid, persistableBundle);
        } else {

            Intent intent = new Intent(context, NetworkService.class);
            intent.setAction("intent-action-handle-reply");
            intent.putExtra(MESSAGE_ID, uid);
            intent.putExtra("extra-chat-id", chatId);
            context.startService(intent);
        }
    }

    /**
     * No action is set, and startService is used whatever the platform level, unlike startPlay.
     */
    public static void sendHeadsetState(Context context,int state){
        context.startService(new Intent(context, AudioService.class).putExtra("headsetstate_changed", state));
    }

    public static void startPlay(Context context, String id, String url, int duration, int position){
        Intent intent = new Intent(context, AudioService.class);
        intent.setAction("start_play");
        // AudioService gets duration under "pos" and position under "progress". A receiver that
        // reads these keys must follow that pairing.
        intent.putExtra("id",id).putExtra("url",url).putExtra("pos",duration).putExtra("progress",position);
        // The playback intent uses startForegroundService on the isOreoOrAbove path and plain
        // startService otherwise.
        if (BuildUtils.isOreoOrAbove())
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    /**
     * The token goes through SaveTokenJob.schedule on the isOreoOrAbove path, or as the
     * "fcm-token" extra to FCMRegistrationService otherwise.
     */
    public static void sendFcmToken(Context context,String fcm_token){
        if (BuildUtils.isOreoOrAbove()) {
            SaveTokenJob.schedule(context, fcm_token);
        }else{
            Intent intent = new Intent(context, FCMRegistrationService.class);
            intent.putExtra("fcm-token", fcm_token);
            context.startService(intent);
        }
    }

    public static void seekTo(Context context, String id, int progress) {
        Intent intent = new Intent(context, AudioService.class);
        intent.setAction("seek_to");
        intent.putExtra("id",id);
        intent.putExtra("progress",progress);
        context.startService(intent);
    }

    /**
     * Declines a group call. The bundle here is filled by hand, not through ActionPayload.
     */
    public static void declineGroupCall(Context context,String peerId, String groupId) {

        if (BuildUtils.isOreoOrAbove()){

            PersistableBundle persistableBundle = new PersistableBundle();
            // peerId is stored under both "call-id" and "id" and is also the job key. The legacy
            // intent carries only "call-id".
            persistableBundle.putString("call-id",peerId);
            persistableBundle.putString("id", peerId);
            persistableBundle.putString("action-type","intent-action-sect-call-declined-group");
            persistableBundle.putString("extra-group-id",groupId);

            NetworkJobService.scheduleJob(context, peerId, persistableBundle);
        }else{

            Intent intent = new Intent(context, NetworkService.class);
            intent.setAction("intent-action-sect-call-declined-group");
            intent.putExtra("call-id", peerId);
            intent.putExtra("extra-group-id", groupId);
            context.startService(intent);

        }

    }

    /**
     * Reports a call ending, with the same hand-built bundle layout and key use as
     * declineGroupCall.
     */
    public static void endCall(Context context, String peerId, String otherId, Boolean isIncoming) {

        if (BuildUtils.isOreoOrAbove()){

            PersistableBundle persistableBundle = new PersistableBundle();
            persistableBundle.putString("call-id",peerId);
            persistableBundle.putString("id", peerId);
            persistableBundle.putString("action-type","intent-action-sect-call-ended");
            persistableBundle.putString("other-id", otherId);
            // putBoolean takes a primitive, so a null isIncoming throws NullPointerException when
            // it is unboxed on this path.
            persistableBundle.putBoolean( "is-incoming", isIncoming);

            NetworkJobService.scheduleJob(context,peerId, persistableBundle);
        }else{
            Intent intent = new Intent(context, NetworkService.class);
            intent.setAction("intent-action-sect-call-ended");
            intent.putExtra("call-id", peerId);
            intent.putExtra("other-id", otherId);
            // With a Boolean argument, Java resolves this putExtra call to the Serializable
            // overload, since it needs no unboxing, so the value is passed as an object here.
            intent.putExtra("is-incoming", isIncoming);
            context.startService(intent);
        }
    }

    /**
     * messageId is the job key, so requests for different messages use separate keys.
     */
    public static void sendNetworkRequest(Context context, String messageId, String chatId) {

        trace("startNetworkRequest");

        if (BuildUtils.isOreoOrAbove()) {
            trace("isOreoOrAbove is true");
            PersistableBundle persistableBundle = new ActionPayload.Builder(messageId).setActionType("intent-action-network-request").setMessageId(messageId).setChatId(chatId).build().toBundle();
            trace("NetworkJobService schedule");
            NetworkJobService.scheduleJob(context, messageId, persistableBundle);
        } else {
            trace("isOreoOrAbove is false");
            Intent intent = new Intent(context, NetworkService.class);
            intent.setAction("intent-action-network-request");
            intent.putExtra(MESSAGE_ID, messageId);
            intent.putExtra("extra-chat-id", chatId);
            context.startService(intent);
        }

    }

    /**
     * Carries stat to the receiver on both paths. On the legacy path the keys MY_UID and
     * MESSAGE_STAT are shared with updateVoiceMessageState.
     */
    public static void updateMessageState(Context context,String messageId, String myUid, String chatId, int stat) {

        if (BuildUtils.isOreoOrAbove()) {

            PersistableBundle persistableBundle = new ActionPayload.Builder(messageId)
                    .setActionType("intent-action-update-message-state")
                    .setMessageId(messageId)
                    .setMyUid(myUid)
                    .setChatId(chatId)
                    .setStat(stat)
                    .build()
                    .toBundle();

            NetworkJobService.scheduleJob(context, messageId, persistableBundle);
        } else {
            Intent intent = new Intent(context, NetworkService.class);
            intent.setAction("intent-action-update-message-state");
            intent.putExtra(MESSAGE_ID, messageId);
            intent.putExtra("extra-chat-id", chatId);
            intent.putExtra(MY_UID, myUid);
            intent.putExtra(MESSAGE_STAT, stat);
            context.startService(intent);
        }
    }

    /**
     * Same as updateMessageState but with no stat value. The parameter order here is chatId before
     * myUid, which is the reverse of updateMessageState.
     */
    public static void updateVoiceMessageState(Context context, String messageId, String chatId, String myUid) {

        if (BuildUtils.isOreoOrAbove()) {

            PersistableBundle persistableBundle = new ActionPayload.Builder(messageId)
                    .setActionType("intent-action-update-voice-message-state")
                    .setMessageId(messageId)
                    .setMyUid(myUid)
                    .setChatId(chatId)
                    .build()
                    .toBundle();

            NetworkJobService.scheduleJob(context,messageId, persistableBundle);
        }else {

            Intent intent = new Intent(context, NetworkService.class);
            intent.setAction("intent-action-update-voice-message-state");
            intent.putExtra(MESSAGE_ID, messageId);
            intent.putExtra(MY_UID, myUid);
            intent.putExtra("extra-chat-id", chatId);
            context.startService(intent);
        }
    }

    /**
     * Sends only the "stop_audio" action, with no extras.
     */
    public static void stopAudio(Context context) {
        Intent intent = new Intent(context, AudioService.class);
        intent.setAction("stop_audio");
        context.startService(intent);
    }

    /**
     * uid is the group id, and it is also the job key. groupEvent goes through setGroupEvent on
     * the job path and as the "extra-group-event" extra on the legacy path.
     */
    public static void updateGroup(Context context, String uid, GroupEvent groupEvent) {
        if (BuildUtils.isOreoOrAbove()) {

            PersistableBundle persistableBundle = new ActionPayload.Builder(uid)
                    .setActionType("intent-action-update-group")
                    .setGroupId(uid)
                    .setGroupEvent(groupEvent)
                    .build()
                    .toBundle();

            NetworkJobService.scheduleJob(context, uid, persistableBundle);
        } else {

            Intent intent = new Intent(context, NetworkService.class);
            intent.setAction("intent-action-update-group");
            intent.putExtra("extra-group-id", uid);
            intent.putExtra("extra-group-event", groupEvent);
            context.startService(intent);
        }
    }

}
