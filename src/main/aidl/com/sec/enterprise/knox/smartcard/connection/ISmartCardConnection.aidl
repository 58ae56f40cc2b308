/*
 * The card vendor's reader connection as a binder service, reached through SmartCardAdapter.
 * getState gives 0 when not connected and 4 when connected; open answers 0 while it connects and
 * reports the outcome to the registered callback; getPkcs11 gives the vendor's IPkcs11 binder.
 */
package com.sec.enterprise.knox.smartcard.connection;

import com.sec.enterprise.knox.smartcard.connection.ISmartCardConnectionCallback;
import com.sec.enterprise.knox.smartcard.connection.SmartCardConnectionData;

interface ISmartCardConnection {
    int getState();
    int open(in SmartCardConnectionData data);
    void registerCallback(ISmartCardConnectionCallback callback);
    boolean isDeviceConnectedWithCard();
    Map getSmartCardDependency();
    IBinder getPkcs11();
}
