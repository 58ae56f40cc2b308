/*
 * Holds one long in a mutable Parcelable object whose parcel form is exactly one 64-bit value.
 */
package com.sec.enterprise.knox.smartcard.pcsc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class for the implementation of the Parcelable mechanism for a long datatype.
 * The Parcelable mechanism is needed to pass long values using Android's IPC
 * mechanism between the processes
 */

public class MutableLong implements Parcelable {
    
    public long value = 0;
    
    public MutableLong() {
    }

    public MutableLong(long value) {
        this.value = value;
    }

    public static final Parcelable.Creator<MutableLong> CREATOR = 
        new Parcelable.Creator<MutableLong>() {
        
        public MutableLong createFromParcel(Parcel in) {
            // The CREATOR reads the long directly instead of going through readFromParcel, so both
            // must be changed together if the parcel format grows.
            return new MutableLong(in.readLong());
        }

        public MutableLong[] newArray(int size) {
            return new MutableLong[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(value);
    }
    
    public void readFromParcel(Parcel in) {
        // Overwrites value in place, so an existing instance can be refilled from a parcel instead
        // of creating a new one.
        value = in.readLong();
    }
}
