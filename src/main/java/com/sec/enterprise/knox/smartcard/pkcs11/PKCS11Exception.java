/*
 * A failed PKCS#11 call. The message carries the PKCS#11 return value, e.g. "CKR_PIN_INCORRECT
 * 0xA0", and getErrorCode reads it back.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PKCS11Exception extends Exception {

    private static final Pattern NUMBER = Pattern.compile("0[xX][0-9a-fA-F]+|\\d+");

    public PKCS11Exception(String message) {
        super(message);
    }

    /**
     * Gives the first number in the message, "0x"-prefixed hex or decimal, or -1 when there is
     * none. "CKR_PIN_INCORRECT 0xA0" gives 160.
     */
    public long getErrorCode() {
        String message = getMessage();
        if (message != null) {
            Matcher m = NUMBER.matcher(message);
            if (m.find()) {
                try {
                    return Long.decode(m.group());
                } catch (NumberFormatException e) {
                    // too large for a long
                }
            }
        }
        return -1;
    }
}
