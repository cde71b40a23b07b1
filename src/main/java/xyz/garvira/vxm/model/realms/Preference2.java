/*
 * Realm record holding a key, a string value and an enabled flag, set together by the
 * three-argument constructor. getKey and getValue read through their realmGet$ accessors. The flag
 * has no public getter and is read only through realmGet$enabled, and all changes go through the
 * realmSet$ accessors.
 */
package xyz.garvira.vxm.model.realms;

import io.realm.RealmObject;

public class Preference2 extends RealmObject {
    private String key;
    private String value;
    private boolean enabled;

    public Preference2() {
    }

    public Preference2(String key, String value, boolean enabled) {
        realmSet$key(key);
        realmSet$value(value);
        realmSet$enabled(enabled);
    }

    public void realmSet$enabled(boolean enabled) { this.enabled = enabled;}

    public boolean realmGet$enabled() {
        return this.enabled;
    }

    public void realmSet$value(String value) { this.value = value;}

    public String realmGet$value() {
        return this.value;
    }

    public void realmSet$key(String key) { this.key = key;}

    public String getKey() {return realmGet$key();
    }

    public String getValue() {return realmGet$value();
    }

    public String realmGet$key() {return this.key;}
}
