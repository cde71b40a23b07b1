/*
 * Realm migration hook and the schema version the database is written at; a file at an older
 * version passes through migrate unchanged.
 */
package app.chat;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

/**
 * Opens databases and backups written at an older schema version. Objects are kept whole, as
 * instances of the current model classes, so older copies need no change.
 */
public class DbMigration implements RealmMigration {

    /**
     * Realm calls migrate when a file's stored version is lower than the version it is opened
     * with.
     */
    public static final long SCHEMA_VERSION = 10;

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
    }
}
