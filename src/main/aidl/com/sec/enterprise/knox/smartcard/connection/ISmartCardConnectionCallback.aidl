package com.sec.enterprise.knox.smartcard.connection;

oneway interface ISmartCardConnectionCallback {
    void onSmartCardConnected(String deviceId);
    void onSmartCardDisconnected(String deviceId, int errorCode);
    void onSmartCardConnectionProgress(int progress);
    void onSmartCardConnectionError(int errorCode);
}
