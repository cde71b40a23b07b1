/*
 * Realm record that pairs a title and an int type with a GroupEvent object. The three-argument
 * constructor stores each value through its realmSet$ accessor, and the public getters read them
 * back through realmGet$; the class has no public setters.
 */
package xyz.garvira.vxm.model.realms;

import io.realm.RealmObject;

public class EventRecord extends RealmObject {
    private GroupEvent event;
    private String title;

    public int getType() {
        return realmGet$type();
    }

    private int type;

    public EventRecord() {
    }

    /**
     * Keeps the given GroupEvent reference itself, not a copy.
     */
    public EventRecord(String title, int type, GroupEvent event) {
        realmSet$title(title);
        realmSet$type(type);
        realmSet$event(event);
    }

    public GroupEvent getEvent() {
        return realmGet$event();
    }

    public String getTitle() {
        return realmGet$title();
    }

    public void realmSet$title(String title) {
        this.title = title;
    }

    public GroupEvent realmGet$event() {
        return this.event;
    }

    public String realmGet$title() {
        return this.title;
    }

    public void realmSet$event(GroupEvent event) {
        this.event = event;
    }

    public int realmGet$type() {
        return this.type;
    }

    public void realmSet$type(int type) {
        this.type = type;
    }
}
