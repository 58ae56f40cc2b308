/*
 * The part of a token's description that callers read: its flags, carried through a Parcel.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

import android.os.Parcel;
import android.os.Parcelable;

public class CK_TOKEN_INFO implements Parcelable {

    /**
     * CKF_ bits; 0x10000 PIN count low, 0x20000 PIN final try, 0x40000 PIN locked.
     */
    public long flags;

    public CK_TOKEN_INFO() {
    }

    public int describeContents() {
        return 0;
    }

   /*
    * The following methods (and the private constructor) implement the
    * Parcelable mechanism. If one is changed, the others will probably need
    * changing as well.
    */

    private CK_TOKEN_INFO(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<CK_TOKEN_INFO> CREATOR =
        new Parcelable.Creator<CK_TOKEN_INFO>() {

        public CK_TOKEN_INFO createFromParcel(Parcel in) {
            return new CK_TOKEN_INFO(in);
        }

        public CK_TOKEN_INFO[] newArray(int size) {
            return new CK_TOKEN_INFO[size];
        }
    };

    public void writeToParcel(Parcel out, int flag) {
        out.writeLong(flags);
    }

    public void readFromParcel(Parcel in) {
        flags = in.readLong();
    }
}
