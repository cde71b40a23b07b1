// Stand-in for Realm Java's io.realm.RealmObject: a kept object is the instance itself.
package io.realm;

import java.util.Collections;

public abstract class RealmObject implements RealmModel {
    transient RealmStore store;
    transient boolean deleted;

    public final boolean isValid() {
        return !deleted;
    }

    public boolean isManaged() {
        return store != null;
    }

    public final void deleteFromRealm() {
        if (store == null) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        store.checkWrite();
        store.delete(Collections.singletonList(this));
    }
}
