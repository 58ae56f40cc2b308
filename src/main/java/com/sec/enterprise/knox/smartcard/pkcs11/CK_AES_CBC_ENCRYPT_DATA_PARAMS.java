/*
 * Carries the AES-CBC encrypt-data parameters, an IV and a data buffer, through a Parcel, and
 * renders them as hex in toString. Only a private Parcel constructor is declared, so Java
 * generates no default constructor and the CREATOR is the only way to get an instance. Both arrays
 * are written and read in iv-then-pData order.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Source C-syntax:
 * 
 * typedef struct CK_AES_CBC_ENCRYPT_DATA_PARAMS
 * {
 *     CK_BYTE iv[16];
 *     CK_BYTE_PTR pData;
 *     CK_ULONG length;
 * } CK_AES_CBC_ENCRYPT_DATA_PARAMS;
 */

public class CK_AES_CBC_ENCRYPT_DATA_PARAMS implements Parcelable {

    /**
     * Nothing here checks that iv has 16 bytes as in the C struct; the parcel carries whatever
     * length the array has.
     */
    public byte[] iv;
    public byte[] pData;

    public String toString() {
        // Produces two lines, each indented two spaces, "iv: <hex>" and "pData: <hex>", joined by
        // Constants.NEWLINE with no trailing newline.
        StringBuffer sb = new StringBuffer();
               
        sb.append("  ");
        sb.append("iv: ");
        sb.append(Functions.toHexString(iv));
        sb.append(Constants.NEWLINE);
        sb.append("  ");
        sb.append("pData: ");
        sb.append(Functions.toHexString(pData));

        return sb.toString();
    }
    
    public void writeToParcel(Parcel out, int flag) {
        out.writeByteArray(iv);
        // No separate length member is parcelled: writeByteArray sends pData's own length ahead of
        // the bytes, and createByteArray uses it when reading.
        out.writeByteArray(pData);
    }
    
    public void readFromParcel(Parcel in) {
        iv = in.createByteArray();
        pData = in.createByteArray();
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CK_AES_CBC_ENCRYPT_DATA_PARAMS> CREATOR = 
        new Parcelable.Creator<CK_AES_CBC_ENCRYPT_DATA_PARAMS>() {
        
        public CK_AES_CBC_ENCRYPT_DATA_PARAMS createFromParcel(Parcel in) { return new CK_AES_CBC_ENCRYPT_DATA_PARAMS(in); }
        public CK_AES_CBC_ENCRYPT_DATA_PARAMS[] newArray(int size) { return new CK_AES_CBC_ENCRYPT_DATA_PARAMS[size]; }
    };

    private CK_AES_CBC_ENCRYPT_DATA_PARAMS(Parcel in) {
        readFromParcel(in);
    }
}
