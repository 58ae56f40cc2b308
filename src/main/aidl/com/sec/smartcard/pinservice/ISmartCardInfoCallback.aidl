package com.sec.smartcard.pinservice;

interface ISmartCardInfoCallback {
    void onRemaingLoginAttempt(int remainCount);
}
