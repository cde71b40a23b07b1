package xyz.garvira.vxm.model.realms;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

public class Label extends RealmObject {
    private String text;

    public Label(String text) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Text is set through e so a proxy override receives it.
        e(text);
    }

    // Getter of text
    public String g() {
        return this.text;
    }

    // Setter of text
    public void e(String text) {
        this.text = text;
    }

    /**
     * No-argument form for Realm proxy creation; text stays null until e is called.
     */
    public Label() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }
}
