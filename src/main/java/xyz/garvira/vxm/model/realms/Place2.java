/*
 * A place stored in Realm, either as coordinates with an address and name or as an address, name,
 * phone number and website, depending on which constructor builds it. It can be passed between
 * Android components as a Parcelable, but the parcel carries only latitude, longitude, address and
 * name, so phone number and website are null after a round trip. toMap turns it into a map with
 * fixed keys, and getLatLng gives the coordinates as a maps LatLng.
 */
package xyz.garvira.vxm.model.realms;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import io.realm.RealmObject;

import java.util.HashMap;

public class Place2 extends RealmObject implements Parcelable {
    /**
     * Lets Android rebuild a Place2 from a Parcel through the protected Parcel constructor and
     * allocate arrays of Place2.
     */
    public static final Creator<Place2> CREATOR = new Creator<Place2>() {
        public Place2 createFromParcel(Parcel in) {
            return new Place2(in);
        }

        public Place2[] newArray(int size) {
            return new Place2[size];
        }
    };
    private String address;
    private double latitude;
    private double longitude;
    private String name;
    private String phoneNumber;
    private String website;

    public Place2() {
    }

    public Place2(double latitude, double longitude, String address, String name) {
        realmSet$latitude(latitude);
        realmSet$longitude(longitude);
        realmSet$address(address);
        realmSet$name(name);
    }

    /**
     * Leaves latitude and longitude at 0.0, so getLatLng on such a place returns the point (0, 0).
     */
    public Place2(String address, String name, String phoneNumber, String website) {
        realmSet$address(address);
        realmSet$name(name);
        realmSet$phoneNumber(phoneNumber);
        realmSet$website(website);
    }

    /**
     * Reads in the order writeToParcel writes: two doubles, then two strings. Changing the order
     * in one of the two methods and not the other swaps or corrupts the values.
     */
    protected Place2(Parcel in) {
        realmSet$latitude(in.readDouble());
        realmSet$longitude(in.readDouble());
        realmSet$address(in.readString());
        realmSet$name(in.readString());
    }

    public double realmGet$longitude() {
        return this.longitude;
    }

    public String realmGet$phoneNumber() {
        return this.phoneNumber;
    }

    public void realmSet$name(String str) {
        this.name = str;
    }

    public void realmSet$latitude(double d) {
        this.latitude = d;
    }

    public double realmGet$latitude() {
        return this.latitude;
    }

    public String realmGet$website() {
        return this.website;
    }

    public String realmGet$name() {
        return this.name;
    }

    public String realmGet$address() {
        return this.address;
    }

    public void realmSet$website(String str) {
        this.website = str;
    }

    public void realmSet$longitude(double d) {
        this.longitude = d;
    }

    public void realmSet$address(String str) {
        this.address = str;
    }

    public void realmSet$phoneNumber(String str) {
        this.phoneNumber = str;
    }

    public int describeContents() {
        return 0;
    }

    public String getAddress() {
        return realmGet$address();
    }

    public double getLatitude() {
        return realmGet$latitude();
    }

    public String getPhoneNumber() {
        return realmGet$phoneNumber();
    }

    /**
     * Creates a new LatLng on each call from the currently stored coordinates.
     */
    public LatLng getLatLng() {
        return new LatLng(realmGet$latitude(), realmGet$longitude());
    }

    public double getLongitude() {
        return realmGet$longitude();
    }

    public String getWebsite() {
        return realmGet$website();
    }

    public String getName() {
        return realmGet$name();
    }

    public void setAddress(String str) {
        realmSet$address(str);
    }

    public void setLatitude(double latitude) {
        realmSet$latitude(latitude);
    }

    public void setPhoneNumber(String phoneNumber) {
        realmSet$phoneNumber(phoneNumber);
    }

    public void setLongitude(double longitude) {
        realmSet$longitude(longitude);
    }

    public void setWebsite(String str) {
        realmSet$website(str);
    }

    public void setName(String str) {
        realmSet$name(str);
    }

    /**
     * Uses the "lat" and "lng" keys for two kinds of data. With isAddressBook true they hold the
     * phone number and website as Strings; otherwise they hold the latitude and longitude boxed as
     * Doubles. For example, a place at latitude 1.5 gives "lat" -> Double 1.5 when the flag is
     * false, but its phone number string when it is true, so callers must know which flag was used
     * before casting.
     */
    public HashMap toMap(boolean isAddressBook) {
        HashMap map = new HashMap();
        Object lat = isAddressBook ? realmGet$phoneNumber() : Double.valueOf(realmGet$latitude());
        Object lng = isAddressBook ? realmGet$website() : Double.valueOf(realmGet$longitude());
        map.put("lat", lat);
        map.put("lng", lng);
        map.put("address", realmGet$address());
        map.put("name", realmGet$name());
        return map;
    }

    /**
     * Writes latitude, longitude, address and name in the order the Parcel constructor reads them
     * back.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(realmGet$latitude());
        dest.writeDouble(realmGet$longitude());
        dest.writeString(realmGet$address());
        dest.writeString(realmGet$name());
    }
}
