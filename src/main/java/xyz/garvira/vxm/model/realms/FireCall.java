/*
 * Keeps one call-log entry as a Realm object, keyed by callId, that joins the other party's User
 * with the call's direction, time, phone number, media kind and length. Only isGroupCall reaches
 * into the linked User, and it treats the call as a group call when that User is flagged as a
 * group.
 */
package xyz.garvira.vxm.model.realms;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A call in the call log. direction: 1 made, 2 received (answered), 4 incoming not (yet) answered.
 * type is the call.CallType code; a call whose user is a group is a group call.
 */
public class FireCall extends RealmObject {
    /**
     * callId is the Realm primary key, so a second FireCall stored under the same id refers to the
     * same row.
     */
    @PrimaryKey
    private String callId;
    private String uid;
    private User user;
    private int direction;
    private long timestamp;
    private String phone;
    private boolean video;
    private int type;
    /**
     * The constructor does not set duration, so it stays 0 until setDuration is called, usually
     * once the call's length is known.
     */
    private int duration;

    public FireCall() {
    }

    public FireCall(String uid, User user, int direction, long timestamp, String phone, boolean video, int type, String callId) {
        this.uid = uid;
        this.user = user;
        this.direction = direction;
        this.timestamp = timestamp;
        this.phone = phone;
        this.video = video;
        this.type = type;
        this.callId = callId;
    }

    /**
     * The null check matters because a call may carry no User: such a call counts as a one-to-one
     * call rather than throwing.
     */
    public boolean isGroupCall() {
        return user != null && user.isGroupBool();
    }

    public String getCallId() { return callId; }
    public String getUid() { return uid; }
    public User getUser() { return user; }
    public void setUser(User user) { this.user = user; }
    public int getDirection() { return direction; }
    public void setDirection(int direction) { this.direction = direction; }
    public long getTimestamp() { return timestamp; }
    public String getPhone() { return phone; }
    public boolean isVideo() { return video; }
    public int getType() { return type; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
}
