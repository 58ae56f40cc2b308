/*
 * Produces random bytes from the token's PKCS#11 generator. Each request borrows a session, seeds
 * the generator with the stored seed, asks for as many bytes as the caller's array holds, copies
 * them in and returns the session.
 */
package com.sec.enterprise.jce.provider.pkcs11;

import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Exception;

import java.security.ProviderException;
import java.security.SecureRandomSpi;

final class SecPkcs11SecureRandom extends SecureRandomSpi {

    private static final long serialVersionUID = 8206826930478075216L;
    private final SecPkcs11Token token;
    /**
     * Stays null until a seed is set or the first request runs. In that case the decimal digits of
     * the current time in milliseconds, as bytes, are stored and reused by later requests.
     */
    private byte[] localSeed;

    public SecPkcs11SecureRandom(SecPkcs11Token token) {

        this.token = token;
        localSeed = null;
    }

    @Override
    public synchronized void engineSetSeed(byte[] seed) {

        if (seed == null)
            throw (new NullPointerException("cannot have null seed"));

        // A copy is kept, so later changes to the caller's array do not alter the seed.
        localSeed = new byte[seed.length];
        for (int i = 0; i < seed.length; i++)
            localSeed[i] = seed[i];
    }

    @Override
    public void engineNextBytes(byte[] bytes) {

        // Null or empty arrays return without touching the token.
        if (bytes == null || bytes.length == 0)
            return;

        generateRandomByte(bytes);
    }

    @Override
    public byte[] engineGenerateSeed(int numBytes) {

        // A numBytes of 0 returns an empty array with no token call; a negative value throws
        // NegativeArraySizeException.
        byte[] b = new byte[numBytes];

        engineNextBytes(b);

        return b;
    }

    private void generateRandomByte(byte[] bytes) {

        SecPkcs11Session session = null;
        if (localSeed == null) {
            long currentTimeSeed = System.currentTimeMillis();
            String currentTimeSeedString = String.valueOf(currentTimeSeed);
            localSeed = currentTimeSeedString.getBytes();
        }
        try {
            session = token.getOpSession();
            token.pkcs11.C_SeedRandom(session.id(), localSeed);
            byte[] bytesTemp = token.pkcs11.C_GenerateRandom(session.id(),
                    bytes.length);

            for (int i = 0; i < bytesTemp.length; i++) {
                bytes[i] = bytesTemp[i];
            }
        } catch (PKCS11Exception e) {
            throw new ProviderException("generateRandomByte() failed", e);
        } finally {
            // The session is returned even when seeding or generation fails.
            token.releaseSession(session);
        }
    }
}
