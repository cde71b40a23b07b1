// Stand-in for MultiContactPicker's ContactResult: a picked contact's name and phone numbers.
package com.wafflecopter.multicontactpicker;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;
import java.util.List;

public class ContactResult implements Parcelable {
    public static class PhoneNumber {
        private final String number;

        public PhoneNumber(String number) { this.number = number; }

        public String getNumber() { return number; }
    }

    private final String displayName;
    private final List<String> numbers;

    ContactResult(String displayName, List<String> numbers) {
        this.displayName = displayName;
        this.numbers = numbers;
    }

    public String getDisplayName() { return displayName; }

    /**
     * A new list each call, so edits are lost; the library returns the list it holds.
     */
    public List<PhoneNumber> getPhoneNumbers() {
        List<PhoneNumber> list = new ArrayList<>();
        for (String n : numbers) list.add(new PhoneNumber(n));
        return list;
    }

    @Override public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayName);
        dest.writeStringList(numbers);
    }

    public static final Creator<ContactResult> CREATOR = new Creator<ContactResult>() {
        @Override public ContactResult createFromParcel(Parcel in) { return new ContactResult(in.readString(), in.createStringArrayList()); }
        @Override public ContactResult[] newArray(int size) { return new ContactResult[size]; }
    };
}
