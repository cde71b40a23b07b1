/*
 * Stores a single phone number of a shared contact as a Realm object that can also travel in a
 * Parcel as one string. Equality and hashing depend only on the number.
 */
package xyz.garvira.vxm.model.realms;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;

/** One phone number of a shared contact; equal when the numbers are. */
public class PhoneNumber extends RealmObject implements Parcelable {
    /**
     * Reads back the one string that writeToParcel writes.
     */
    public static final Creator<PhoneNumber> CREATOR = new Creator<PhoneNumber>() {
        public PhoneNumber createFromParcel(Parcel in) {
            return new PhoneNumber(in.readString());
        }

        public PhoneNumber[] newArray(int size) {
            return new PhoneNumber[size];
        }
    };

    private String number;

    public PhoneNumber() {
    }

    public PhoneNumber(String number) {
        this.number = number;
    }

    public String getNumber() { return number; }

    @Override
    public boolean equals(Object o) {
        // A PhoneNumber with a null number equals nothing, not even itself, although its hashCode
        // is 0.
        return o instanceof PhoneNumber && number != null && number.equals(((PhoneNumber) o).number);
    }

    @Override
    public int hashCode() {
        return number == null ? 0 : number.hashCode();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(number);
    }
}
