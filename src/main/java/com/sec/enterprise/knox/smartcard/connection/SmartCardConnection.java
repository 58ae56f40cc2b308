/*
 * The reader connection of the card vendor's service. Every call goes to the bound service; while
 * none is bound, or when the call fails, the answer is the not-connected one.
 */
package com.sec.enterprise.knox.smartcard.connection;

import android.os.RemoteException;
import android.util.Log;

import com.sec.enterprise.knox.smartcard.SmartCardAdapter;

import java.util.Map;

public class SmartCardConnection {
    private static final String TAG = "SmartCardConnection";

    public static final int STATE_NOT_CONNECTED = 0;
    public static final int STATE_CONNECTED = 4;

    private final SmartCardAdapter mAdapter;

    public SmartCardConnection(SmartCardAdapter adapter) {
        mAdapter = adapter;
    }

    /** 0 when not connected, 4 when the card is connected. */
    public int getState() {
        ISmartCardConnection service = mAdapter.getService();
        try {
            return (service == null) ? STATE_NOT_CONNECTED : service.getState();
        } catch (RemoteException e) {
            Log.e(TAG, "getState: " + e);
            return STATE_NOT_CONNECTED;
        }
    }

    /** 0 while the connection is being opened; the outcome arrives through the callback. */
    public int open(SmartCardConnectionData data) {
        ISmartCardConnection service = mAdapter.getService();
        try {
            return (service == null) ? -1 : service.open(data);
        } catch (RemoteException e) {
            Log.e(TAG, "open: " + e);
            return -1;
        }
    }

    /** Replaces the callback registered before. */
    public void registerCallback(SmartCardConnectionCallback callback) {
        ISmartCardConnection service = mAdapter.getService();
        try {
            if (service != null) {
                service.registerCallback(callback);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "registerCallback: " + e);
        }
    }

    public boolean isDeviceConnectedWithCard() {
        ISmartCardConnection service = mAdapter.getService();
        try {
            return service != null && service.isDeviceConnectedWithCard();
        } catch (RemoteException e) {
            Log.e(TAG, "isDeviceConnectedWithCard: " + e);
            return false;
        }
    }

    /** Package name to APK path of each app that the vendor's middleware needs. */
    @SuppressWarnings("unchecked")
    public Map<String, String> getSmartCardDependency() {
        ISmartCardConnection service = mAdapter.getService();
        try {
            return (service == null) ? null : service.getSmartCardDependency();
        } catch (RemoteException e) {
            Log.e(TAG, "getSmartCardDependency: " + e);
            return null;
        }
    }
}
