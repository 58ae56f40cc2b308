/*
 * Carries a smart-card connection choice across a Parcel as an int type plus a Bundle of
 * type-specific parameters. Both constructors ensure the bundle is never null. The CREATOR
 * rebuilds through the two-argument constructor, so that holds after unparcelling too.
 * writeToParcel and createFromParcel must keep the int-then-bundle order or the fields shift.
 */
package com.sec.enterprise.knox.smartcard.connection;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class SmartCardConnectionData implements Parcelable {

	public static final int CONNECTION_TYPE_BLUETOOTH = 1; 
	public static final int CONNECTION_TYPE_USB = 2;
	
	/**
	 * Key for a Bluetooth device name inside the bundle; nothing in this class reads or writes
	 * this key.
	 */
	public static final String CONNECTION_PARAM_BLUETOOTH_DEVICE_NAME = "BLUETOOTH_DEVICE_NAME";

	private int type;
	private Bundle dataBundle; 
	
	/**
	 * Constructor. 
	 * Creates connection data with empty bundle. 
	 * 
	 * @param connectionType Type of connection to use with smart card.
	 */
	public SmartCardConnectionData(final int connectionType){
		this.type = connectionType;
		this.dataBundle = new Bundle();
	}
	
	/**
	 * Constructor. 
	 * 
	 * @param connectionType Type of connection to use with smart card.
	 * @param dataBundle Bundle with connection data.
	 */
	public SmartCardConnectionData(final int connectionType, final Bundle dataBundle){
		this.type = connectionType;
		this.dataBundle = dataBundle;
		
		/* Create bundle if null reference was passed. */
		if(this.dataBundle == null){
			this.dataBundle = new Bundle();
		}
	}
	
	/**
	 * Gets the type of connection to use.
	 * Can be one of the following:
	 * {@link #CONNECTION_TYPE_BLUETOOTH}, {@link #CONNECTION_TYPE_USB}
	 * 
	 * @return The type of connection to use with Smart Card. 
	 */
	public int getType(){
		return this.type;
	}

	/**
	 * Gets connection data bundle.
	 * 
	 * @return The connection data bundle.
	 */
	public Bundle getBundle(){
		// Returns the stored bundle itself, not a copy, so entries a caller puts into it are what
		// writeToParcel later sends.
		return this.dataBundle; 
	}
	
    public static final Parcelable.Creator<SmartCardConnectionData> CREATOR = new Parcelable.Creator<SmartCardConnectionData>() {
        public SmartCardConnectionData createFromParcel(Parcel in) {
        	
        	final int type = in.readInt();
        	final Bundle bundle = in.readBundle();
            // If the parcel held a null bundle, the constructor swaps in an empty one, so
            // getBundle never returns null.
            return new SmartCardConnectionData(type, bundle);
        }
        
        public SmartCardConnectionData[] newArray(int size) {
            return new SmartCardConnectionData[size];
        }
    }; 

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		
		parcel.writeInt(this.type);
		parcel.writeBundle(this.dataBundle);
		
	}
}
