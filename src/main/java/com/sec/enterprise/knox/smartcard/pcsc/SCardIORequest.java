/*
 * Holds a PC/SC I/O request header as two public longs, protocol and PCI length, and parcels them
 * as two consecutive longs. writeToParcel and readFromParcel must keep the protocol-then-length
 * order. The CREATOR builds through the Parcel constructor, which fills both fields through
 * readFromParcel.
 */
package com.sec.enterprise.knox.smartcard.pcsc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Parcelable mechanism is needed to pass an SCARD_IO_REQUEST structure
 * using Android's IPC mechanism between the processes
 * This class provides this functionality.
 */

public class SCardIORequest implements Parcelable {

    public long mProtocol = 0;
    public long mPCILength = 0;
    
    public SCardIORequest() {
    }

    public SCardIORequest(long protocol) {
        this.mProtocol = protocol;
        // Leaves the length at zero, the same as the field default, so only the protocol differs
        // from a no-argument instance.
        this.mPCILength = 0;
    }

    public SCardIORequest(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<SCardIORequest> CREATOR = 
        new Parcelable.Creator<SCardIORequest>() {
        
        public SCardIORequest createFromParcel(Parcel in) {
            return new SCardIORequest(in);
        }

        public SCardIORequest[] newArray(int size) {
            return new SCardIORequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mProtocol);
        dest.writeLong(mPCILength);
    }
    
    public void readFromParcel(Parcel in) {
        mProtocol = in.readLong();
        mPCILength = in.readLong();
    }
}
