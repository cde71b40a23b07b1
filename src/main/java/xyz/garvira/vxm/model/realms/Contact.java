/*
 * Contact stores a user id and a phone number as a Realm object; both constructors inject the
 * proxy context first, and the two-argument one then writes the values through the realmSet$
 * accessors so a proxy override receives them.
 */
package xyz.garvira.vxm.model.realms;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

public class Contact extends RealmObject {
    private String uid;
    private String phone;

    public Contact() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public Contact(String uid, String phone) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$uid(uid);
        realmSet$phone(phone);
    }

    public String getUid() {
        return realmGet$uid();
    }

    /**
     * Phone has no public getter; it is read only through this accessor.
     */
    public String realmGet$phone() {
        return this.phone;
    }

    public String realmGet$uid() {
        return this.uid;
    }

    public void realmSet$phone(String phone) {
        this.phone = phone;
    }

    public void realmSet$uid(String uid) {
        this.uid = uid;
    }
}
