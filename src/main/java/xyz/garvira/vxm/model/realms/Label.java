package xyz.garvira.vxm.model.realms;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

public class Label extends RealmObject {
    private String text;

    public Label(String text) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Text is set through realmSet$text so a proxy override receives it.
        realmSet$text(text);
    }

    // Getter of text
    public String realmGet$text() {
        return this.text;
    }

    // Setter of text
    public void realmSet$text(String text) {
        this.text = text;
    }

    /**
     * No-argument form for Realm proxy creation; text stays null until realmSet$text is called.
     */
    public Label() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }
}
