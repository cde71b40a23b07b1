// Stand-in for Realm Java's io.realm.DynamicRealm, as handed to a RealmMigration.
package io.realm;

public class DynamicRealm {
    private final long version;

    DynamicRealm(long version) {
        this.version = version;
    }

    public long getVersion() {
        return version;
    }
}
