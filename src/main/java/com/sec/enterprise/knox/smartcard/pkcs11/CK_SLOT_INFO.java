/*
 * Stands for a slot's description, returned by a call Pkcs11 forwards. No caller reads it, so it carries no fields.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

import android.os.Parcel;
import android.os.Parcelable;

public class CK_SLOT_INFO implements Parcelable {

    private CK_SLOT_INFO() {
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CK_SLOT_INFO> CREATOR =
        new Parcelable.Creator<CK_SLOT_INFO>() {

        public CK_SLOT_INFO createFromParcel(Parcel in) {
            return new CK_SLOT_INFO();
        }

        public CK_SLOT_INFO[] newArray(int size) {
            return new CK_SLOT_INFO[size];
        }
    };

    public void writeToParcel(Parcel out, int flag) {
    }
}
