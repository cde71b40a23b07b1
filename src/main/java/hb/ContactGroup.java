/*
 * An expandable group whose children are PhoneNumber items, with checked state handled by
 * CheckedExpandableGroup. CREATOR and the Parcel constructor let Android rebuild a group from a
 * Parcel, and the superclass does the reading.
 */
package hb;

import android.os.Parcel;

import com.thoughtbot.expandablecheckrecyclerview.models.CheckedExpandableGroup;

import java.util.List;

import xyz.garvira.vxm.model.realms.PhoneNumber;

/** A shared contact: its name and its phone numbers, those chosen to send checked. */
public class ContactGroup extends CheckedExpandableGroup<PhoneNumber> {
    public static final Creator<ContactGroup> CREATOR = new Creator<ContactGroup>() {
        public ContactGroup createFromParcel(Parcel in) {
            return new ContactGroup(in);
        }

        public ContactGroup[] newArray(int size) {
            // The array's slots start null, and Android fills them.
            return new ContactGroup[size];
        }
    };

    public ContactGroup(String name, List<PhoneNumber> numbers) {
        super(name, numbers);
    }

    protected ContactGroup(Parcel in) {
        super(in);
    }
}
