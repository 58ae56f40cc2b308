/*
 * Holds the names of this package's two custom permissions, for PIN access and crypto, as
 * constants for permission checks.
 */
package com.sec.smartcard.pinservice;

public final class Manifest {

    public static final class permission {

        public final static String SMARTCARD_PIN_ACCESS = "com.sec.smartcard.pinservice.permission.SMARTCARD_PIN_ACCESS";

        public final static String SMARTCARD_CRYPTO = "com.sec.smartcard.pinservice.permission.SMARTCARD_CRYPTO";
    }
}
