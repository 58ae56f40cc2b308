/*
 * Carries one reader's state record through a Parcel: reader name, optional user data, two state
 * bit masks and the ATR bytes. writeToParcel and readFromParcel handle the fields in the same
 * fixed order, and the CREATOR builds through the Parcel constructor, which delegates to
 * readFromParcel. The two state fields are built from the SCARD_STATE_* flags defined below.
 */
package com.sec.enterprise.knox.smartcard.pcsc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class for the implementation of the Parcelable mechanism for a SCARD_READERSTATE
 * structure.
 * The Parcelable mechanism is needed to pass an SCARD_READERSTATE structure
 * using Android's IPC mechanism between the processes
 * This class provides this functionality. This also includes some mapping from the
 * structure's field names to Java conform names
 */

public class SCardReaderState implements Parcelable {
    
    public String readerName = "";
    public Parcelable userData = null;
    /**
     * Both currentState and eventState are OR-combinations of the SCARD_STATE_* flags below.
     */
    public long currentState = 0; // Note:
                                           // SCARD_STATE_UNAWARE
    public long eventState = 0;
    public byte[] rgbAtr = new byte[0];

    /**
     * UNAWARE is zero, not a bit, so (state & SCARD_STATE_UNAWARE) is always 0; test for it with
     * state == 0 instead.
     */
    public static final int SCARD_STATE_UNAWARE = 0x00000000;
    public static final int SCARD_STATE_IGNORE = 0x00000001;
    public static final int SCARD_STATE_CHANGED = 0x00000002;
    public static final int SCARD_STATE_UNKNOWN = 0x00000004;
    public static final int SCARD_STATE_UNAVAILABLE = 0x00000008;
    public static final int SCARD_STATE_EMPTY = 0x00000010;
    public static final int SCARD_STATE_PRESET = 0x00000020;
    /**
     * Each flag other than UNAWARE is a single bit, so masks combine with OR; for example CHANGED
     * | PRESET is 0x00000022.
     */
    public static final int SCARD_STATE_ATRMATCH = 0x00000040;
    public static final int SCARD_STATE_EXCLUSIVE = 0x00000080;
    public static final int SCARD_STATE_INUSE = 0x00000100;
    public static final int SCARD_STATE_MUTE = 0x00000200;
    public static final int SCARD_STATE_UNPOWERED = 0x00000400;

    public SCardReaderState() {
    }

    public SCardReaderState(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<SCardReaderState> CREATOR = 
        new Parcelable.Creator<SCardReaderState>() {
    
        public SCardReaderState createFromParcel(Parcel in) {
            return new SCardReaderState(in);
        }

        public SCardReaderState[] newArray(int size) {
            return new SCardReaderState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(readerName);
        // A null userData is written as a null marker so readFromParcel stays in step
        dest.writeParcelable(userData, 0);

        dest.writeLong(currentState);
        dest.writeLong(eventState);
        dest.writeByteArray(rgbAtr);
    }
    
    public void readFromParcel(Parcel in) {
        readerName = in.readString();
        // The class loader passed is null, so the userData class must be resolvable without a
        // loader from this code. A null written by writeParcelable reads back as null.
        userData = in.readParcelable(null);
        currentState = in.readLong();
        eventState = in.readLong();
        // If a null ATR was written, createByteArray returns null here, so rgbAtr can lose its
        // empty-array default after a round trip.
        rgbAtr = in.createByteArray();
    }
}
