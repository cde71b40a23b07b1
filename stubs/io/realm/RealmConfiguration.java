// Stand-in for Realm Java's io.realm.RealmConfiguration: a Realm file in the app's files folder.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    private final File file;
    private final long schemaVersion;
    private final RealmMigration migration;

    private RealmConfiguration(Builder b) {
        file = new File(b.dir, b.name);
        schemaVersion = b.schemaVersion;
        migration = b.migration;
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    public long getSchemaVersion() {
        return schemaVersion;
    }

    public RealmMigration getMigration() {
        return migration;
    }

    public static class Builder {
        private final File dir;
        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;

        public Builder() {
            if (Realm.getApplicationContext() == null) throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            dir = Realm.getApplicationContext().getFilesDir();
        }

        /**
         * A null or empty name is kept here, while Realm's builder throws IllegalArgumentException
         * for it.
         */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * A negative version is accepted here; Realm's builder rejects it with
         * IllegalArgumentException.
         */
        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
