// Stand-in for Realm Java's io.realm.RealmMigration: run when a stored copy has an older schema version.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
