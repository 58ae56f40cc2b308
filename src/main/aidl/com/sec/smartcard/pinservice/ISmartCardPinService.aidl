package com.sec.smartcard.pinservice;

import com.sec.smartcard.pinservice.ISmartCardGetPinCallback;
import com.sec.smartcard.pinservice.ISmartCardInfoCallback;
import com.sec.smartcard.pinservice.ISmartCardRegisterCallback;
import com.sec.smartcard.pinservice.ISmartCardVerifyCallback;

interface ISmartCardPinService {
    void getPin(ISmartCardGetPinCallback cb);
    void registerCard(in char[] pin, ISmartCardRegisterCallback cb);
    void unRegisterCard(in char[] pin, ISmartCardRegisterCallback cb);
    void verifyCard(in char[] pin, ISmartCardVerifyCallback cb);
    boolean isCardRegistered();
    boolean isDeviceConnectedWithCard();
    boolean isSmartCardAuthenticationAvailable();
    void getCardLoginAttemptRemain(ISmartCardInfoCallback callback);
}
