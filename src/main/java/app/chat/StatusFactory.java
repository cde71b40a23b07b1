/*
 * Builds a new Status of one of three kinds for the current user, stamped with the current time
 * and given an id from a Firebase push key. Each method saves the Status through RealmManager and
 * returns it.
 */
package app.chat;

import java.util.Date;

import app.observers.AppSession;
import xyz.garvira.vxm.model.realms.Status;
import xyz.garvira.vxm.model.realms.TextStatus;
import xyz.garvira.vxm.utils.MyApp;

public abstract class StatusFactory {

    public static Status createMediaStatus(String photoPath){
        // The kind number passed to getStatusRef is the same one passed to the Status constructor:
        // 1 here, 3 and 2 below.
        String id = FirebaseRefs.getStatusRef(1).push().getKey();
        String userId = AppSession.getUid();
        long currentTime = new Date().getTime();
        String thumb = BitmapUtils.fromImagePath(photoPath,false);
        Status status = new Status(id, userId, currentTime,
                thumb, null, photoPath,1);
        RealmManager.getInstance().saveStatus(status);
        return status;
    }
    public static Status createTextStatus(TextStatus textStatus){
        String id = FirebaseRefs.getStatusRef(3).push().getKey();
        String userId = AppSession.getUid();
        long currentTime = new Date().getTime();
        Status status = new Status(id,userId,currentTime,textStatus,3);
        // The text status gets its id only after the Status wrapping it is built, but before the
        // save.
        textStatus.setStatusId(id);
        RealmManager.getInstance().saveStatus(status);
        return status;
    }

    public static Status createAudioStatus(String audio) {
        String id = FirebaseRefs.getStatusRef(2).push().getKey();
        String userId = AppSession.getUid();
        long currentTime = new Date().getTime();
        String thumb = BitmapUtils.fromAudioPath(audio);
        // getMediaDuration returns 0 when the file can't be read, so the status is still created.
        long duration = StringUtils.getMediaDuration(MyApp.context(),audio);
        Status status = new Status(id,userId,currentTime,thumb,null,audio,
                2,duration);
        RealmManager.getInstance().saveStatus(status);
        return status;
    }
}
