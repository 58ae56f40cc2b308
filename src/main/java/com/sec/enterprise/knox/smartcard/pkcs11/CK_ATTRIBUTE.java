/*
 * One PKCS#11 attribute, a type code and its value, carried through a Parcel. The value is a Long
 * or a byte[] and travels with writeValue, so its kind survives the trip.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Source C-syntax:
 *
 * typedef struct CK_ATTRIBUTE {
 *   CK_ATTRIBUTE_TYPE type;
 *   CK_VOID_PTR pValue;
 *   CK_ULONG ulValueLen;
 * } CK_ATTRIBUTE;
 */

public class CK_ATTRIBUTE implements Parcelable {

    public long type;
    public Object pValue;

    public CK_ATTRIBUTE(long type, long value) {
        this.type = type;
        pValue = Long.valueOf(value);
    }

    public CK_ATTRIBUTE(long type, byte[] value) {
        this.type = type;
        pValue = value;
    }

    /**
     * Gives pValue as a byte array; throws ClassCastException when it holds a Long.
     */
    public byte[] getByteArray() {
        return (byte[]) pValue;
    }

    public int describeContents() {
        return 0;
    }

   /*
    * The following methods (and the private constructor) implement the
    * Parcelable mechanism. If one is changed, the others will probably need
    * changing as well.
    */

    private CK_ATTRIBUTE(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<CK_ATTRIBUTE> CREATOR =
        new Parcelable.Creator<CK_ATTRIBUTE>() {

        public CK_ATTRIBUTE createFromParcel(Parcel in) {
            return new CK_ATTRIBUTE(in);
        }

        public CK_ATTRIBUTE[] newArray(int size) {
            return new CK_ATTRIBUTE[size];
        }
    };

    public void writeToParcel(Parcel out, int flag) {
        out.writeLong(type);
        out.writeValue(pValue);
    }

    public void readFromParcel(Parcel in) {
        type = in.readLong();
        pValue = in.readValue(CK_ATTRIBUTE.class.getClassLoader());
    }
}
