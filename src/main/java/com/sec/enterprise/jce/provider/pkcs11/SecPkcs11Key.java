/*
 * Represents keys that stay on a PKCS#11 token and are reached only through a handle plus the
 * token they came from. No encoding or format is exposed. The RSA subclasses read their numeric
 * components with C_GetAttributeValue the first time a getter asks, then cache them. privateKey is
 * the factory for private keys: it probes one attribute to choose between a CRT and a non-CRT RSA
 * wrapper. When the token is still present, finalization of a key that is not a token object
 * borrows an operation session and destroys the handle on the token.
 */
package com.sec.enterprise.jce.provider.pkcs11;

import com.sec.enterprise.knox.smartcard.pkcs11.CK_ATTRIBUTE;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Exception;
import com.sec.generic.util.log.Log;

import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class SecPkcs11Key implements Key {
    private static final String TAG = "SecPkcs11Key";
    /**
     * Private Key Type
     **/
    private final static int KEY_TYPE_PRIVATE = 2;
    /**
     * Public Key Type
     **/
    private final static int KEY_TYPE_PUBLIC = 1;
    /**
     * Algorithm name of this key
     **/
    final String algorithm;
    /**
     * Key length
     **/
    final int keyLen;
    /**
     * PKCS#11 key handle
     **/
    final long keyHandle;
    /**
     * Handle to the Token instance that this key was created from
     **/
    final SecPkcs11Token pkcs11Token;
    /**
     * Boolean value to indicate whether this key is a Token object
     **/
    final boolean isTokenObject;
    /**
     * Boolean value to indicate whether this key is a sensitive key
     **/
    final boolean isSensitive;
    /**
     * Boolean value to indicate whether this key is extractable
     **/
    final boolean isExtractable;
    /**
     * Key is Public/Private key
     **/
    final int keyType;

    /**
     * Only the token is taken from the session, and the session itself is not kept. The three
     * flags start as not a token object, not sensitive and extractable, and only attributes
     * present in attrs change them. A null attrs keeps the defaults, and if a type repeats, the
     * last one wins. For example, {CKA_SENSITIVE=true} gives isSensitive true and isExtractable
     * true.
     */
    SecPkcs11Key(int keyTypeParam, SecPkcs11Session session, long keyHandleParam,
               String algorithmParam, int keyLenParam, CK_ATTRIBUTE[] attrs) {

        keyType = keyTypeParam;
        keyHandle = keyHandleParam;
        algorithm = algorithmParam;
        keyLen = keyLenParam;
        pkcs11Token = session.token;

        //Set default values
        boolean tokenObject = false;
        boolean sensitive = false;
        boolean extractable = true;

        if (attrs != null) {
            int numAttrs = attrs.length;
            for (int i = 0; i < numAttrs; i++) {
                CK_ATTRIBUTE attr = attrs[i];
                // Attribute types not listed here are ignored.
                if (attr.type == 1L) { // CKA_TOKEN
                    tokenObject = attr.getBoolean();
                } else if (attr.type == 259L) { // CKA_SENSITIVE
                    sensitive = attr.getBoolean();
                } else if (attr.type == 354L) { // CKA_EXTRACTABLE
                    extractable = attr.getBoolean();
                }
            }
        }
        isTokenObject = tokenObject;
        isSensitive = sensitive;
        isExtractable = extractable;

    }

    /**
     * Runs the superclass finalizer first, then destroys a session (non-token) object through a
     * freshly borrowed session. That session is handed back in finally even if C_DestroyObject
     * fails. With the token absent, only a log line is written; a persistent token object is kept.
     */
    protected void finalize() {
        Log.d(TAG, "finalize");

        try {
            super.finalize();
        } catch (Throwable e) {
            throw new ProviderException(e);
        }
        if (!this.pkcs11Token.isPresent()) {
            Log.d(TAG, "finalize - token NOT present");
        } else if (!this.isTokenObject) {
            SecPkcs11Session currentSession = null;
            try {
                Log.d(TAG, "finalize - Opening session to release handle");
                currentSession = this.pkcs11Token.getOpSession();
                currentSession.token.pkcs11.C_DestroyObject(currentSession.id(), this.keyHandle);
            } catch (PKCS11Exception e) {
                throw new ProviderException(e);
            } finally {
                if (currentSession != null) {
                    pkcs11Token.releaseSession(currentSession);
                }
            }
        }
    }

    /**
     * Checks the token on every call, while getKeyLength does not.
     */
    public String getAlgorithm() {
        pkcs11Token.ensureValid();
        return this.algorithm;
    }

    /**
     * Key material is not exported through this class.
     */
    public byte[] getEncoded() {

        return null;
    }

    public String getFormat() {

        return null;
    }

    public long getKeyLength() {
        return this.keyLen;
    }

    /**
     * A key built with neither type constant reports false from both isPrivate and isPublic.
     */
    public boolean isPrivate() {
        return (this.keyType == KEY_TYPE_PRIVATE);
    }

    public boolean isPublic() {
        return (this.keyType == KEY_TYPE_PUBLIC);
    }

    /**
     * Query the size and value of the given attributes.
     *
     * @param attrs Template for attributes to query
     */
    public void queryAttributes(CK_ATTRIBUTE[] attrs) {
        // Fills the caller's template in place using a borrowed operation session. The session is
        // always returned in finally, also when the query fails.
        SecPkcs11Session currentSession = null;
        try {
            currentSession = pkcs11Token.getOpSession();
            pkcs11Token.pkcs11.C_GetAttributeValue(currentSession.id(), this.keyHandle, attrs);
        } catch (PKCS11Exception pe) {
            throw new ProviderException(pe);
        } finally {
            pkcs11Token.releaseSession(currentSession);
        }
    }

    /**
     * Releases the session it was given, even when the query throws, so the caller must not use
     * that session afterwards.
     */
    private static void getAttributes(SecPkcs11Session session,
            long keyHandle, CK_ATTRIBUTE[] attrs) throws PKCS11Exception {
        try {
            session.token.pkcs11.C_GetAttributeValue(session.id(),
                    keyHandle, attrs);
        } finally {
            session.token.releaseSession(session);
        }
    }

    /**
     * Create the specified private key.
     *
     * @param session    Session to use
     * @param keyID      Key ID
     * @param algo       Algorithm name
     * @param keyLen     Length of the key
     */
    static PrivateKey privateKey(SecPkcs11Session session, long keyID,
                                 String algo, int keyLen, CK_ATTRIBUTE[] attrs) {
        // The probe runs on the caller's session and does not release it. A byte[] public exponent
        // yields the class implementing RSAPrivateCrtKey; any other pValue, including null, yields
        // the non-CRT wrapper. Only the exact, case-sensitive name "RSA" is accepted.
        if (algo.equals("RSA")) {
            CK_ATTRIBUTE tempAttr = new CK_ATTRIBUTE(290L); // CKA_PUBLIC_EXPONENT
            CK_ATTRIBUTE[] tempAttrs = {tempAttr};
            try {
                session.token.pkcs11.C_GetAttributeValue(session.id(), keyID, tempAttrs);
            } catch (PKCS11Exception e) {
                throw new ProviderException(e.getMessage());
            }
            boolean isRSAPrivateKey = (tempAttrs[0].pValue instanceof byte[]);
            if (isRSAPrivateKey) {
                return new SecPkcs11RSAPrivateKey(session, keyID, algo, keyLen, attrs);
            } else {
                return new SecPkcs11RSAPrivateNonCRTKey(session, keyID, algo, keyLen, attrs);
            }
        } else {
            throw new ProviderException("Unsupported private key algorithm" + algo);
        }
    }


    /**
     * An RSA public key whose modulus and exponent come from the token on the first getter call.
     */
    private static class SecPkcs11RSAPublicKey extends SecPkcs11Key implements
            RSAPublicKey {
        SecPkcs11RSAPublicKey(SecPkcs11Session session, long keyID,
                              String algo, int keyLen, CK_ATTRIBUTE[] attrs) {
            super(SecPkcs11Key.KEY_TYPE_PUBLIC, session, keyID, algo, keyLen, attrs);
        }

        public BigInteger getModulus() {
            queryKeyComponents();
            return this.modulus;
        }

        public BigInteger getPublicExponent() {
            queryKeyComponents();
            return this.pubExp;
        }

        /**
         * Synchronized, so concurrent getters issue at most one query. ensureValid runs even after
         * caching. attributesQueried is set only after both values are read, so a failed query
         * leaves it false and the next getter retries.
         */
        private synchronized void queryKeyComponents() {
            pkcs11Token.ensureValid();
            if (attributesQueried == false) {
                // CKA_MODULUS, CKA_PUBLIC_EXPONENT
                CK_ATTRIBUTE[] attrs = { new CK_ATTRIBUTE(288L),
                        new CK_ATTRIBUTE(290L) };
                queryAttributes(attrs);
                modulus = attrs[0].getBigInteger();
                pubExp = attrs[1].getBigInteger();
                attributesQueried = true;
            }
        }

        public String toString() {
            return null;
        }

        private boolean attributesQueried = false;
        private BigInteger modulus, pubExp;
    }


    /**
     * An RSA private key in which every RSAPrivateCrtKey getter shares one lazy query of all eight
     * components.
     */
    private static class SecPkcs11RSAPrivateKey extends SecPkcs11Key implements
            RSAPrivateCrtKey {
        SecPkcs11RSAPrivateKey(SecPkcs11Session session, long keyID,
                               String algo, int keyLen, CK_ATTRIBUTE[] attrs) {
            super(SecPkcs11Key.KEY_TYPE_PRIVATE, session, keyID, algo, keyLen, attrs);
        }

        public BigInteger getModulus() {
            queryKeyComponents();
            return this.modulus;
        }

        public BigInteger getCrtCoefficient() {
            queryKeyComponents();
            return this.crtCoEff;
        }

        public BigInteger getPrimeExponentP() {
            queryKeyComponents();
            return this.prmExpP;
        }

        public BigInteger getPrimeExponentQ() {
            queryKeyComponents();
            return this.prmExpQ;
        }

        public BigInteger getPrimeP() {
            queryKeyComponents();
            return this.prmP;
        }

        public BigInteger getPrimeQ() {
            queryKeyComponents();
            return this.prmQ;
        }

        public BigInteger getPublicExponent() {
            queryKeyComponents();
            return this.pubExp;
        }

        public BigInteger getPrivateExponent() {
            queryKeyComponents();
            return this.prvExp;
        }

        private synchronized void queryKeyComponents() {
            pkcs11Token.ensureValid();
            if (attributesQueried == false) {
                // The template order fixes the indexes read below, e.g. index 1 is the coefficient
                // and index 6 the public exponent. Reordering one without the other mixes up the
                // components.
                CK_ATTRIBUTE[] attrs = { new CK_ATTRIBUTE(288L), // CKA_MODULUS
                        new CK_ATTRIBUTE(296L), // CKA_COEFFICIENT
                        new CK_ATTRIBUTE(294L), // CKA_EXPONENT_1
                        new CK_ATTRIBUTE(295L), // CKA_EXPONENT_2
                        new CK_ATTRIBUTE(292L), // CKA_PRIME_1
                        new CK_ATTRIBUTE(293L), // CKA_PRIME_2
                        new CK_ATTRIBUTE(290L), // CKA_PUBLIC_EXPONENT
                        new CK_ATTRIBUTE(291L) }; // CKA_PRIVATE_EXPONENT
                queryAttributes(attrs);
                modulus = attrs[0].getBigInteger();
                crtCoEff = attrs[1].getBigInteger();
                prmExpP = attrs[2].getBigInteger();
                prmExpQ = attrs[3].getBigInteger();
                prmP = attrs[4].getBigInteger();
                prmQ = attrs[5].getBigInteger();
                pubExp = attrs[6].getBigInteger();
                prvExp = attrs[7].getBigInteger();
                attributesQueried = true;
            }
        }

        public String toString() {
            return null;
        }

        private boolean attributesQueried = false;
        private BigInteger crtCoEff, prmP, prmQ, prmExpP, prmExpQ, modulus,
                prvExp, pubExp;

    }

    /**
     * An RSA private key offering only the modulus and private exponent, chosen when the probe in
     * privateKey returns no byte array.
     */
    private static class SecPkcs11RSAPrivateNonCRTKey extends SecPkcs11Key
            implements RSAPrivateKey {
        SecPkcs11RSAPrivateNonCRTKey(SecPkcs11Session session,
                                     long keyID, String algo, int keyLen, CK_ATTRIBUTE[] attrs) {
            super(SecPkcs11Key.KEY_TYPE_PRIVATE, session, keyID, algo, keyLen, attrs);
        }

        public BigInteger getModulus() {
            queryKeyComponents();
            return this.modulus;
        }

        public BigInteger getPrivateExponent() {
            queryKeyComponents();
            return this.prvExp;
        }

        private synchronized void queryKeyComponents() {
            pkcs11Token.ensureValid();
            if (attributesQueried == false) {
                // CKA_MODULUS, CKA_PRIVATE_EXPONENT
                CK_ATTRIBUTE[] attrs = { new CK_ATTRIBUTE(288L),
                        new CK_ATTRIBUTE(291L) };
                queryAttributes(attrs);
                modulus = attrs[0].getBigInteger();
                prvExp = attrs[1].getBigInteger();
                attributesQueried = true;
            }
        }

        public String toString() {
            return null;
        }

        private boolean attributesQueried = false;
        private BigInteger prvExp, modulus;
    }

    /**
     * A private key with no algorithm-specific getters; only the base class handle and flags are
     * available.
     */
    private static class SecPkcs11PrivateKey extends SecPkcs11Key implements
            PrivateKey {
        SecPkcs11PrivateKey(SecPkcs11Session session, long keyID, String algo,
                            int keyLen, CK_ATTRIBUTE[] attrs)
        {
            super(SecPkcs11Key.KEY_TYPE_PRIVATE, session, keyID, algo, keyLen, attrs);
        }
    }
}
