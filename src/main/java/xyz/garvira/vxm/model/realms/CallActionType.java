/*
 * Holds one uid as a Realm row, readable through its getter.
 */
package xyz.garvira.vxm.model.realms;

import io.realm.RealmObject;

/** One recipient of a message to many (a group or broadcast member), by uid. */
public class CallActionType extends RealmObject {
    private String uid;

    /**
     * Realm needs this no-argument constructor to build objects when it reads them.
     */
    public CallActionType() {
    }

    public CallActionType(String uid) {
        this.uid = uid;
    }

    public String getUid() { return uid; }
}
