/*
 * A named group of Tag objects with a description, stored in Realm with the tags held in a
 * RealmList. Both constructors and setTags copy the incoming tags into a new RealmList rather than
 * keeping the caller's list. As a Parcelable it carries only the group name and the tags, so
 * description is null in a group rebuilt from a parcel.
 */
package xyz.garvira.vxm.model.realms;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.List;

public class TagGroup extends RealmObject implements Parcelable {
    public static final Creator<TagGroup> CREATOR = new Creator<TagGroup>() {
        public TagGroup createFromParcel(Parcel in) {
            return new TagGroup(in);
        }

        public TagGroup[] newArray(int size) {
            return new TagGroup[size];
        }
    };
    private String groupName;
    private RealmList<Tag> tags;
    private String description;

    /**
     * Leaves tags null, so getTags returns null until setTags or realmSet$tags assigns a list.
     */
    public TagGroup() {
    }

    public TagGroup(String groupName, ArrayList<Tag> tags, String description) {
        realmSet$groupName(groupName);
        realmSet$tags(new RealmList<Tag>());
        realmGet$tags().addAll(tags);
        realmSet$description(description);
    }

    protected TagGroup(Parcel in) {
        realmSet$groupName(in.readString());
        realmSet$tags(new RealmList<Tag>());
        // Uses Tag.CREATOR to rebuild the list that writeToParcel stored with writeTypedList after
        // the name string.
        realmGet$tags().addAll(in.createTypedArrayList(Tag.CREATOR));
    }

    public String realmGet$description() {
        return this.description;
    }

    public void realmSet$groupName(String str) {
        this.groupName = str;
    }

    public void realmSet$tags(RealmList<Tag> realmList) {
        this.tags = realmList;
    }

    public void realmSet$description(String str) {
        this.description = str;
    }

    public String realmGet$groupName() {
        return this.groupName;
    }

    public RealmList<Tag> realmGet$tags() {
        return this.tags;
    }

    public int describeContents() {
        return 0;
    }

    public String getDescription() {
        return realmGet$description();
    }

    public String getGroupName() {
        return realmGet$groupName();
    }

    /**
     * Returns the stored list itself, so adding to it or removing from it changes this group's
     * tags.
     */
    public RealmList<Tag> getTags() {
        return realmGet$tags();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(realmGet$groupName());
        dest.writeTypedList(realmGet$tags());
    }

    public void setDescription(String str) {
        realmSet$description(str);
    }

    public void setGroupName(String str) {
        realmSet$groupName(str);
    }

    /**
     * Replaces the whole list; later changes to the passed list do not reach this group.
     */
    public void setTags(List<Tag> list) {
        RealmList<Tag> results = new RealmList<Tag>();
        results.addAll(list);
        realmSet$tags(results);
    }
}
