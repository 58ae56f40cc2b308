/*
 * Parcels one byte string used as key-derivation input. Only the private Parcel constructor is
 * declared, so Java generates no default constructor and the CREATOR is the only way to obtain an
 * instance. After that, pData is public and can be replaced directly.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Source C-syntax:
 *
 * typedef struct CK_KEY_DERIVATION_STRING_DATA {
 *   CK_BYTE_PTR pData;
 *   CK_ULONG ulLen;
 * } CK_KEY_DERIVATION_STRING_DATA;
 *
 */

public class CK_KEY_DERIVATION_STRING_DATA implements Parcelable {

   public int describeContents() {
      return 0;
   }

   /*
    * The following methods (and the private constructor) implement the
    * Parcelable mechanism. If one is changed, the others will probably need
    * changing as well.
    */

     private CK_KEY_DERIVATION_STRING_DATA(Parcel in) {
        readFromParcel(in);
    }

   public static final Parcelable.Creator<CK_KEY_DERIVATION_STRING_DATA> CREATOR = 
        new Parcelable.Creator<CK_KEY_DERIVATION_STRING_DATA>() {

        public CK_KEY_DERIVATION_STRING_DATA createFromParcel(Parcel in) { 
            return new CK_KEY_DERIVATION_STRING_DATA(in); 
        }

        public CK_KEY_DERIVATION_STRING_DATA[] newArray(int size) {
            return new CK_KEY_DERIVATION_STRING_DATA[size]; 
        }
   };
 
    /**
     * The length travels with the array: writeByteArray writes it before the bytes and
     * createByteArray reads it back. A null pData round-trips as null.
     */
    public byte[] pData;

   public void writeToParcel(Parcel out, int flag) {
        out.writeByteArray(pData);
    }

    public void readFromParcel(Parcel in) {
        pData = in.createByteArray();
    }
}
