/*
 * Holds the text, colour and font of a text status as a Realm object linked from Status. The
 * constructor leaves statusId null, so it stays unset until setStatusId fills it in.
 */
package xyz.garvira.vxm.model.realms;

import io.realm.RealmObject;

/** The text, background colour ("#RRGGBB") and font asset of a text status. */
public class TextStatus extends RealmObject {
    private String statusId;
    private String text;
    private String backgroundColor;
    private String fontName;

    public TextStatus() {
    }

    public TextStatus(String text, String backgroundColor, String fontName) {
        this.text = text;
        this.backgroundColor = backgroundColor;
        this.fontName = fontName;
    }

    public String getStatusId() { return statusId; }
    public void setStatusId(String statusId) { this.statusId = statusId; }
    public String getText() { return text; }
    public String getBackgroundColor() { return backgroundColor; }
    public String getFontName() { return fontName; }
}
