/*
 * Realm record of a key, a string value and an int sort order. It has only a no-argument
 * constructor and no public setters, so its fields are filled through the realmSet$ accessors,
 * while the public getters read them back through realmGet$.
 */
package xyz.garvira.vxm.model.realms;

import io.realm.RealmObject;

//Settings Record is for Realm
public class Setting extends RealmObject {

    private String key;
    private String value;
    private int sortOrder;

   public int realmGet$sortOrder() {
        return sortOrder;
    }

    public void realmSet$value(String str) { value = str; }

    public String realmGet$value() {
        return value;
    }

    public void realmSet$key(String str) { key = str; }

    public Setting() {

    }

    public String getKey() {
        return realmGet$key();
    }

    public String getValue() {
        return realmGet$value();
    }

    public String realmGet$key() {
        return key;
    }

    public int getSortOrder() {
        return realmGet$sortOrder();
    }

    public void realmSet$sortOrder(int i)       { sortOrder = i; }
}
