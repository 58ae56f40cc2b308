/*
 * Holds a date as three char arrays for year, month and day. clone makes deep copies of them, and
 * toString formats them as day.month.year. The parcel order is year, month, day on both write and
 * read, so the three methods must change together.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <code>CK_DATE</code> is a structure to describe a date, e.g. in X.509 certificates.
 */

public class CK_DATE implements Cloneable, Parcelable {

    public char year[];
    public char month[];
    public char day[];

    public Object clone() {
        CK_DATE d = new CK_DATE();
        // Each array is copied, so changes to the clone leave the original untouched. All three
        // arrays must be non-null, or this throws NullPointerException.
        d.year = year.clone();
        d.month = month.clone();
        d.day = day.clone();
        return d;
    }

    public String toString() {

        StringBuffer sb = new StringBuffer();

        // Prints the characters exactly as stored, with no padding or validation, in day, month,
        // year order followed by the fixed format label.
        sb.append(new String(day));
        sb.append('.');
        sb.append(new String(month));
        sb.append('.');
        sb.append(new String(year));
        sb.append(" (DD.MM.YYYY)");

        return sb.toString();
    }

    public int describeContents() {
        return 0;
    }

   /*
    * The following methods (and the private constructor) implement the
    * Parcelable mechanism. If one is changed, the others will probably need
    * changing as well.
    */

   private CK_DATE(Parcel in) {
      readFromParcel(in);
   }

   public static final Parcelable.Creator<CK_DATE> CREATOR = 
        new Parcelable.Creator<CK_DATE>() {

      public CK_DATE createFromParcel(Parcel in) { 
          return new CK_DATE(in); 
      }

      public CK_DATE[] newArray(int size) {
         return new CK_DATE[size]; 
      }
   };

    /**
     * Leaves all three arrays null; set them before calling clone or toString, since both
     * dereference every array.
     */
    public CK_DATE() {
    }
 
   public void writeToParcel(Parcel out, int flag) {
        out.writeCharArray(year);
        out.writeCharArray(month);
        out.writeCharArray(day);
    }

    public void readFromParcel(Parcel in) {
        year = in.createCharArray();
        month = in.createCharArray();
        day = in.createCharArray();
    }
}
