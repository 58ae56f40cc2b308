/*
 * Receives the reader connection's events from the card vendor's service. It is the callback's
 * binder stub itself, so it crosses the binder as it is.
 */
package com.sec.enterprise.knox.smartcard.connection;

public abstract class SmartCardConnectionCallback extends ISmartCardConnectionCallback.Stub {

    @Override
    public abstract void onSmartCardConnected(String deviceId);

    @Override
    public abstract void onSmartCardDisconnected(String deviceId, int errorCode);

    @Override
    public abstract void onSmartCardConnectionProgress(int progress);

    @Override
    public abstract void onSmartCardConnectionError(int errorCode);
}
