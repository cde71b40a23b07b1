/*
 * Holds a group's owner, its member Users, its admin uids, an active flag and a link, stored as a
 * Realm object keyed by groupId. The lists start empty rather than null, so a new group's getters
 * return usable lists, and active starts true until setActive(false).
 */
package xyz.garvira.vxm.model.realms;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/** A group's members and admins, held by the group's User. */
public class RealmGroup extends RealmObject {
    /**
     * groupId is the primary key. According to User's own comment it matches the uid of the User
     * that represents the group.
     */
    @PrimaryKey
    private String groupId;
    private String ownerId;
    private RealmList<User> members = new RealmList<>();
    /**
     * Admins are kept as uid strings, while members are kept as User objects, so checking whether
     * a member is an admin means comparing that member's uid against this list.
     */
    private RealmList<String> adminsUids = new RealmList<>();
    private boolean active = true;
    private String link;

    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
    public String getOwnerId() { return ownerId; }
    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }
    public RealmList<User> getMembers() { return members; }
    public void setMembers(RealmList<User> members) { this.members = members; }
    public RealmList<String> getAdminsUids() { return adminsUids; }
    public void setAdminsUids(RealmList<String> adminsUids) { this.adminsUids = adminsUids; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
}
