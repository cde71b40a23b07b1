// Stand-in for Realm Java's io.realm.OrderedRealmCollection: RealmResults and RealmList.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
    E first();

    E last();
}
