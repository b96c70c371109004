/*
 * A parcelable name and number pair, written and read back in that field order.
 */
package ixronix.incomingcalllock.contactpicker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picked contact, the element of the "SelectedContacts" lists that a picker result carries.
 */
public class Contact implements Parcelable {
    private final String name;
    private final String number;

    public Contact(String name, String number) {
        this.name = name;
        this.number = number;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(number);
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            // Arguments run left to right, so the first readString fills the name and the second
            // the number, matching writeToParcel.
            return new Contact(in.readString(), in.readString());
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
