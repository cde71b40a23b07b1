// Stand-in for Realm Java's io.realm.RealmList: a plain list kept in a model's field.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {
    public RealmList() {
    }

    public E first() {
        return get(0);
    }

    public E last() {
        return get(size() - 1);
    }
}
