/*
 * Groups the statuses of one user under that user's id, along with the newest status time and
 * whether all of them were seen. getFilteredStatuses queries Status rows by userId, keeping only
 * those younger than STATUS_LIFETIME_MS.
 */
package xyz.garvira.vxm.model.realms;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

/** The statuses of one user, with whether all of them were seen. */
public class UserStatuses extends RealmObject {
    /** A status shows for a day. */
    public static final long STATUS_LIFETIME_MS = 24 * 60 * 60 * 1000L;

    @PrimaryKey
    private String userId;
    private User user;
    private long lastStatusTimestamp;
    private boolean areAllSeen;

    public UserStatuses() {
    }

    public UserStatuses(String userId, User user) {
        this.userId = userId;
        this.user = user;
    }

    /** The user's statuses of the last day, oldest first. */
    public RealmResults<Status> getFilteredStatuses() {
        // The cutoff is strict: with now at 100,000,000 the cutoff is 13,600,000, so a status
        // stamped exactly 13,600,000 is left out. The result is a Realm query over the default
        // instance, computed against the time at which it is called.
        return Realm.getDefaultInstance().where(Status.class).equalTo("userId", userId)
                .greaterThan("timestamp", System.currentTimeMillis() - STATUS_LIFETIME_MS)
                .sort("timestamp", Sort.ASCENDING).findAll();
    }

    public String getUserId() { return userId; }
    public User getUser() { return user; }
    public long getLastStatusTimestamp() { return lastStatusTimestamp; }
    public void setLastStatusTimestamp(long lastStatusTimestamp) { this.lastStatusTimestamp = lastStatusTimestamp; }
    public boolean isAreAllSeen() { return areAllSeen; }
    public void setAreAllSeen(boolean areAllSeen) { this.areAllSeen = areAllSeen; }
}
