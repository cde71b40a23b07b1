/*
 * Represents a contact, a group or a broadcast list as a Realm object keyed by uid, which can also
 * be passed in a Parcel. Equality and hashing depend on uid alone. getProperUserName picks the
 * display name used elsewhere, for example by GroupEvent.nameOf. For a group, groupBool is set and
 * the members sit in the linked RealmGroup, which is what FireCall.isGroupCall checks.
 */
package xyz.garvira.vxm.model.realms;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A contact, a group or a broadcast list, each under its uid (a group's uid is its group id and
 * its members are in getGroup()). Two users are equal when their uids are.
 */
public class User extends RealmObject implements Parcelable {
    /**
     * Rebuilds a User through the protected Parcel constructor, which reads in writeToParcel's
     * order.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @PrimaryKey
    private String uid;
    private String userName;
    private String phone;
    private String status;
    private String photo;
    private String thumbImg;
    private String userLocalPhoto;
    private long lastTimeFetchedImage;
    private int appVer;
    private boolean groupBool;
    private boolean broadcastBool;
    private boolean blocked;
    private boolean storedInContacts;
    private boolean userDeleted;
    private RealmGroup group;

    public User() {
    }

    /**
     * lastTimeFetchedImage, userDeleted and group are not parcelled, so a rebuilt User has 0,
     * false and null for them.
     */
    protected User(Parcel in) {
        uid = in.readString(); userName = in.readString(); phone = in.readString(); status = in.readString();
        photo = in.readString(); thumbImg = in.readString(); userLocalPhoto = in.readString(); appVer = in.readInt();
        // Four flags travel as one array in the order groupBool, broadcastBool, blocked,
        // storedInContacts. Changing the order on one side only would swap the flags.
        boolean[] flags = in.createBooleanArray();
        groupBool = flags[0]; broadcastBool = flags[1]; blocked = flags[2]; storedInContacts = flags[3];
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid); dest.writeString(userName); dest.writeString(phone); dest.writeString(status);
        dest.writeString(photo); dest.writeString(thumbImg); dest.writeString(userLocalPhoto); dest.writeInt(appVer);
        dest.writeBooleanArray(new boolean[]{groupBool, broadcastBool, blocked, storedInContacts});
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // A User with a null uid equals nothing, not even itself.
        return o instanceof User && uid != null && uid.equals(((User) o).uid);
    }

    @Override
    public int hashCode() {
        return uid == null ? 0 : uid.hashCode();
    }

    /** The name to show: the saved name, else the phone number. */
    public String getProperUserName() {
        // Both null and empty names fall back to the phone number, which may itself be null. For
        // example, userName "" with phone "+100" gives "+100".
        return userName != null && !userName.isEmpty() ? userName : phone;
    }

    /** The same name; tag only marks the calling screen. */
    public String getProperUserName(String tag) {
        // tag does not affect the result.
        return getProperUserName();
    }

    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getPhoto() { return photo; }
    public void setPhoto(String photo) { this.photo = photo; }
    public String getThumbImg() { return thumbImg; }
    public void setThumbImg(String thumbImg) { this.thumbImg = thumbImg; }
    public String getUserLocalPhoto() { return userLocalPhoto; }
    public void setUserLocalPhoto(String userLocalPhoto) { this.userLocalPhoto = userLocalPhoto; }
    public long getLastTimeFetchedImage() { return lastTimeFetchedImage; }
    public void setLastTimeFetchedImage(long lastTimeFetchedImage) { this.lastTimeFetchedImage = lastTimeFetchedImage; }
    public int getAppVer() { return appVer; }
    public void setAppVer(int appVer) { this.appVer = appVer; }
    public boolean isGroupBool() { return groupBool; }
    public void setGroupBool(boolean groupBool) { this.groupBool = groupBool; }
    public boolean isBroadcastBool() { return broadcastBool; }
    public void setBroadcastBool(boolean broadcastBool) { this.broadcastBool = broadcastBool; }
    public boolean isBlocked() { return blocked; }
    public void setBlocked(boolean blocked) { this.blocked = blocked; }
    public boolean isStoredInContacts() { return storedInContacts; }
    public void setStoredInContacts(boolean storedInContacts) { this.storedInContacts = storedInContacts; }
    public boolean isUserDeleted() { return userDeleted; }
    public void setUserDeleted(boolean userDeleted) { this.userDeleted = userDeleted; }
    public RealmGroup getGroup() { return group; }
    public void setGroup(RealmGroup group) { this.group = group; }
}
