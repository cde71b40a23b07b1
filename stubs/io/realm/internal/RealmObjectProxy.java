// Stand-in for Realm Java's io.realm.internal.RealmObjectProxy; the stand-in makes no proxies.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
