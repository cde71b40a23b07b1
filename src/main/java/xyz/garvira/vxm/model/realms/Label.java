package xyz.garvira.vxm.model.realms;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.v1_2;

public class Label extends RealmObject implements v1_2 {
    private String text;

    public Label(String text) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Text is set through e so a proxy override receives it.
        e(text);
    }

    // Getter required by the generated Realm proxy interface
    @Override
    public String g() {
        return this.text;
    }

    // Setter required by the generated Realm proxy interface
    @Override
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
