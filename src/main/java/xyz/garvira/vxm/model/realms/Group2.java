/*
 * Group2 is a Realm object describing a group by name, subtitle, a long timestamp and a list of
 * users. Setters go through realmSet$ accessors, and the read side offers the user list, a
 * timestamp formatted by DateFormatter and the users' uids built by getUserIds.
 */
package xyz.garvira.vxm.model.realms;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.chat.DateFormatter;

public class Group2 extends RealmObject {
    private String name;
    private String subtitle;
    private long timestamp;
    private RealmList users;

    public Group2() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getFormattedTimestamp() {
        return DateFormatter.formatTimestamp(realmGet$timestamp());
    }

    public RealmList getUsers() {
        return realmGet$users();
    }

    /**
     * Walks the user list in order and collects each User's uid into a new ArrayList, so changing
     * the result leaves the RealmList untouched; an empty list gives an empty result, and a null
     * list from realmGet$users throws NullPointerException.
     */
    public List getUserIds() {
        List ids = new ArrayList();
        // The raw RealmList is treated as Iterable<User>; an element that is not a User fails with
        // ClassCastException at the cast below.
        Iterator it = ((Iterable<User>) realmGet$users()).iterator();
        while (it.hasNext()) {
            ids.add(((User) it.next()).getUid());
        }
        return ids;
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public void setSubtitle(String subtitle) {
        realmSet$subtitle(subtitle);
    }

    public void setTimestamp(long timestamp) {
        realmSet$timestamp(timestamp);
    }

    public void setUsers(RealmList users) {
        realmSet$users(users);
    }

    // Field accessors
    public String realmGet$name() {
        return this.name;
    }

    public String realmGet$subtitle() {
        return this.subtitle;
    }

    public long realmGet$timestamp() {
        return this.timestamp;
    }

    public RealmList realmGet$users() {
        return this.users;
    }

    public void realmSet$name(String name) {
        this.name = name;
    }

    public void realmSet$subtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void realmSet$timestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void realmSet$users(RealmList users) {
        this.users = users;
    }
}
