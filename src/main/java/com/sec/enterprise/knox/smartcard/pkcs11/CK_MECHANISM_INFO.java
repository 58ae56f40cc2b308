/*
 * Stands for a mechanism's description, returned by a call Pkcs11 forwards. No caller reads it, so it carries no fields.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

import android.os.Parcel;
import android.os.Parcelable;

public class CK_MECHANISM_INFO implements Parcelable {

    private CK_MECHANISM_INFO() {
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CK_MECHANISM_INFO> CREATOR =
        new Parcelable.Creator<CK_MECHANISM_INFO>() {

        public CK_MECHANISM_INFO createFromParcel(Parcel in) {
            return new CK_MECHANISM_INFO();
        }

        public CK_MECHANISM_INFO[] newArray(int size) {
            return new CK_MECHANISM_INFO[size];
        }
    };

    public void writeToParcel(Parcel out, int flag) {
    }
}
