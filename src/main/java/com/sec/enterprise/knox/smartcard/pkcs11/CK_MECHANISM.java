/*
 * Names a PKCS#11 mechanism and its parameter for the crypto calls, carried through a Parcel as
 * mechanism then pParameter.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Source C-syntax:
 *
 * typedef struct CK_MECHANISM {
 *   CK_MECHANISM_TYPE mechanism;
 *   CK_VOID_PTR pParameter;
 *   CK_ULONG ulParameterLen;
 * } CK_MECHANISM;
 */

public class CK_MECHANISM implements Parcelable {

    public long mechanism;
    public int pParameter;

    public CK_MECHANISM(long mechanism, int parameter) {
        this.mechanism = mechanism;
        pParameter = parameter;
    }

    public int describeContents() {
        return 0;
    }

   /*
    * The following methods (and the private constructor) implement the
    * Parcelable mechanism. If one is changed, the others will probably need
    * changing as well.
    */

    private CK_MECHANISM(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<CK_MECHANISM> CREATOR =
        new Parcelable.Creator<CK_MECHANISM>() {

        public CK_MECHANISM createFromParcel(Parcel in) {
            return new CK_MECHANISM(in);
        }

        public CK_MECHANISM[] newArray(int size) {
            return new CK_MECHANISM[size];
        }
    };

    public void writeToParcel(Parcel out, int flag) {
        out.writeLong(mechanism);
        out.writeInt(pParameter);
    }

    public void readFromParcel(Parcel in) {
        mechanism = in.readLong();
        pParameter = in.readInt();
    }
}
