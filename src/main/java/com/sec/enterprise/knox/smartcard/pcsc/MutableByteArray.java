/*
 * Wraps one byte array in a Parcelable object. The array is written with its length, and the
 * Parcel constructor used by the CREATOR refills it through readFromParcel.
 */
package com.sec.enterprise.knox.smartcard.pcsc;

import android.os.Parcel;
import android.os.Parcelable;

public class MutableByteArray implements Parcelable {

    /**
     * May be null: Parcel writes a null array as a marker and createByteArray returns null again,
     * so null survives a round trip.
     */
    public byte[] bytes = null;

    public MutableByteArray() {
    }
    
    public MutableByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public MutableByteArray(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<MutableByteArray> CREATOR = 
        new Parcelable.Creator<MutableByteArray>() {
        
        public MutableByteArray createFromParcel(Parcel in) {
            return new MutableByteArray(in);
        }

        public MutableByteArray[] newArray(int size) {
            return new MutableByteArray[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(bytes);
    }
    
    public void readFromParcel(Parcel in) {
        bytes = in.createByteArray();
    }
}
