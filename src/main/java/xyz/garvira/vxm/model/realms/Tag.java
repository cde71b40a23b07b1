/*
 * A single string label stored in Realm and passed between Android components as a Parcelable by
 * writing and reading that one string. Equality and hash code both depend only on the label, so
 * tags with the same label count as one value in hash-based sets and maps.
 */
package xyz.garvira.vxm.model.realms;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;

import java.util.Objects;

public class Tag extends RealmObject implements Parcelable {
    public static final Creator<Tag> CREATOR = new Creator<Tag>() {
        public Tag createFromParcel(Parcel in) {
            return new Tag(in);
        }

        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };
    private String label;

    public Tag() {
    }

    public Tag(String label) {
        realmSet$label(label);
    }

    /**
     * Reads back the single string that writeToParcel writes.
     */
    protected Tag(Parcel in) {
        realmSet$label(in.readString());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(realmGet$label());
    }

    public String getLabel() {
        return realmGet$label();
    }

    public void realmSet$label(String label) {
        this.label = label;
    }

    public String realmGet$label() {
        return this.label;
    }

    /**
     * Two tags are equal only when their labels are equal; a null label equals only a null label.
     */
    public boolean equals(Object obj) {
        if (obj instanceof Tag) {
            Tag tag = (Tag) obj;
            if (Objects.equals(realmGet$label(), tag.getLabel())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal labels give equal hashes, and a null label hashes to 0 through
        // Objects.hashCode.
        return Objects.hashCode(realmGet$label());
    }
}
