/*
 * Stores a picked place, made of its name, address, icon URL and LatLng, as an immutable value
 * that can travel in a Parcel. The LatLng is split into two doubles when written and rebuilt from
 * them when read.
 */
package xyz.garvira.vxm.placespicker;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/** A place picked on the map: its name, address, category icon URL and position. */
public class Place implements Parcelable {
    public static final Creator<Place> CREATOR = new Creator<Place>() {
        public Place createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four strings and doubles are read in
            // the same order writeToParcel writes them.
            return new Place(in.readString(), in.readString(), in.readString(), new LatLng(in.readDouble(), in.readDouble()));
        }

        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    private final String name;
    private final String address;
    private final String icon;
    private final LatLng latLng;

    public Place(String name, String address, String icon, LatLng latLng) {
        this.name = name;
        this.address = address;
        this.icon = icon;
        this.latLng = latLng;
    }

    public String getName() { return name; }
    public String getAddress() { return address; }
    public String getIcon() { return icon; }
    public LatLng getLatLng() { return latLng; }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(icon);
        // latLng must not be null here, since both of its coordinates are read directly.
        dest.writeDouble(latLng.latitude);
        dest.writeDouble(latLng.longitude);
    }
}
