package com.sec.smartcard.pinservice;

interface ISmartCardRegisterCallback {
    void onComplete(int status);
}
