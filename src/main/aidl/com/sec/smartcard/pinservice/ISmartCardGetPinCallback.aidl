package com.sec.smartcard.pinservice;

interface ISmartCardGetPinCallback {
    void onUserEnteredPin(in char[] pin);
    void onUserCancelled();
    void onUserPinError(int error);
}
