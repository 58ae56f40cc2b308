/*
 * Builds a JCA authentication provider on top of a PKCS#11 library. The constructor initializes
 * the library, picks a slot and, if that slot holds a token, creates the shared SecPkcs11Token and
 * registers one service per algorithm. Each Pkcs11Service checks that the token is still present,
 * then builds the matching engine bound to that token and, where relevant, a PKCS#11 mechanism.
 * Login and logout use a caller's session or borrow one from the token, call C_Login or C_Logout
 * as a normal user, and return borrowed sessions in finally blocks. The PIN comes from the handler
 * given to setCallbackHandler or from the caller, and is overwritten with spaces after use.
 */
package com.sec.enterprise.jce.provider.pkcs11;

import com.sec.enterprise.knox.smartcard.pkcs11.CK_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_SLOT_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Constants;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Exception;
import com.sec.enterprise.knox.smartcard.pkcs11.Pkcs11;
import com.sec.generic.util.log.Log;

import java.security.AuthProvider;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.cert.CertStoreParameters;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

/**
 * Implementing PKCS11Constants lets the CKR_, CKU_, CKF_ and CKM_ constants be used without
 * qualification here and in the nested service class.
 */
public final class SecPkcs11Provider extends AuthProvider implements
        PKCS11Constants {

    private static final long serialVersionUID = -2303007301719185668L;
    public static final String PROVIDER_NAME = "SECPkcs11";
    /**
     * Never null after construction, because a null argument is replaced by a default
     * SecPkcs11Configuration.
     */
    final SecPkcs11Configuration config;
    final Pkcs11 pkcs11;
    /**
     * Slot that the token lives in; SecPkcs11Token.isPresent reads it on every presence check.
     */
    long slotID;

    protected static final String DESCRIPTION = "SEC PKCS11 Crypto Provider";

    private static final double VERSION = 1.0;

    /**
     * Assigned only when the chosen slot reports a token at construction time; getToken callers
     * assume it was assigned, while login and logout check for null.
     */
    private SecPkcs11Token token;
    /**
     * Only setCallbackHandler assigns this lastingly; login(Subject, CallbackHandler) puts a
     * non-null handler argument here for the duration of that login and then restores it.
     */
    private CallbackHandler pHandler;

    private static final String TAG = "SecPkcs11Provider";

    /**
     * Service type names, compared again in Pkcs11Service.newInstance to decide which engine class
     * to build.
     */
    private static final String MESSAGEDIGEST = "MessageDigest";
    private static final String SECURERANDOM = "SecureRandom";
    private static final String CIPHER = "Cipher";
    private static final String SIGNATURE = "Signature";
    private static final String KEYSTORE = "KeyStore";
    private static final String KEYPAIRGENERATOR = "KeyPairGenerator";
    private static final String CERTSTORE = "CertStore";
    private static final String CERTIFICATEFACTORY = "CertificateFactory";

    /**
     * An unusable library version, an empty slot list or a missing configured slot throws
     * ProviderException. A PKCS11Exception while reading info, slots or token state is printed
     * and rethrown as ProviderException.
     */
    public SecPkcs11Provider(Pkcs11 pkcs11, SecPkcs11Configuration cfg) {

        super(PROVIDER_NAME, VERSION, DESCRIPTION);

        this.pkcs11 = pkcs11;

        if (cfg == null)
            config = new SecPkcs11Configuration();
        else
            config = cfg;

        // In debug mode a default logger is added to the shared Log before any PKCS#11 call, so
        // the calls below can already be logged.
        if (config.debug) {
            SecPkcs11DefaultLogger defaultLogger = new SecPkcs11DefaultLogger(
                    "Default");
            Log.addLogger(defaultLogger);
        }

        long[] slots = null;
        // The value -1 means that no slot has been chosen yet; the configured-slot search below
        // relies on real slot IDs being non-negative.
        long slotId = -1L;
        CK_INFO p11Info = null;
        CK_SLOT_INFO slotInfo = null;

        try {
            pkcs11.C_Initialize();
        } catch (PKCS11Exception e) {
            e.printStackTrace();
            // A library that something else in the process has already initialized is accepted;
            // any other error aborts construction.
            if (e.getErrorCode() != CKR_CRYPTOKI_ALREADY_INITIALIZED) {
                throw new ProviderException("Cryptoki initialization failed");
            }
        }
        try {
            p11Info = pkcs11.C_GetInfo();
            // Only the major version is checked, so v2.0 through v2.x and later all pass.
            if (p11Info.cryptokiVersion.major < 2) {
                throw new ProviderException(
                        "Only PKCS#11 v2.0 and later supported, library version is v"
                                + p11Info.cryptokiVersion);
            }

            // Passing false lists every slot, including slots with no token inserted; token
            // presence is checked later in initToken.
            slots = pkcs11.C_GetSlotList(false);

            if (slots.length == 0)
                throw new ProviderException("No Slots available");

            // A negative configured slot id means "take the first listed slot". Otherwise the id
            // must appear in the list: with config.slotId 3 and slots {1, 3}, slot 3 is chosen,
            // while with slots {1, 2} a ProviderException is thrown.
            if (config.slotId < 0)
                slotId = slots[0];
            else {
                for (long slot : slots) {
                    if (slot == config.slotId)
                        slotId = config.slotId;
                }
                if (slotId < 0)
                    throw new ProviderException("Slot Id not available"
                            + config.slotId);
            }

            // The slot info is passed on to initToken so that it does not query the slot a second
            // time.
            slotInfo = pkcs11.C_GetSlotInfo(slotId);
            slotID = slotId;
            initToken(slotInfo);
        } catch (PKCS11Exception e) {
            e.printStackTrace();
            throw new ProviderException("Slot or token initialization failed", e);
        }
    }

    /**
     * The subject argument is ignored; this delegates to login(null), which borrows a session and
     * prompts through the given handler, or, if that is null, the one stored by setCallbackHandler.
     */
    @Override
    public void login(Subject subject, CallbackHandler handler)
            throws LoginException {
        CallbackHandler storedHandler = pHandler;
        if (handler != null) {
            pHandler = handler;
        }
        try {
            login(null);
        } finally {
            pHandler = storedHandler;
        }
    }

    /**
     * Prompts for the PIN and logs the user in on the given session. If no session is given, it
     * borrows one from the token and returns it afterwards.
     */
    protected void login(SecPkcs11Session existingSession)
            throws LoginException {

        CallbackHandler myHandler;
        SecPkcs11Session session = null;
        PasswordCallback pcall;
        PKCS11Exception pe = null;
        char[] pin = null;

        // Presence is checked before prompting, so the user is not asked for a PIN when no card is
        // present.
        if (token == null || !token.isPresent()) {
            throw new LoginException("No token present");
        }

        myHandler = getCallbackHandler();

        if (myHandler == null) {

            throw new LoginException(
                    "no password provided, and no callback handler "
                            + "available for retrieving password");
        }

        // The false argument turns off echo of the typed PIN.
        pcall = new PasswordCallback("Enter CAC Pin", false);
        Callback[] callbacks = { pcall };

        try {
            // Any exception from the handler, including an unsupported callback, is wrapped as the
            // cause of a LoginException.
            myHandler.handle(callbacks);
        } catch (Exception e) {
            LoginException le = new LoginException(
                    "Unable to perform password callback");
            le.initCause(e);
            throw le;
        }

        // getPassword returns a copy of the password, so clearing the callback's copy leaves pin
        // intact for the C_Login call below.
        pin = pcall.getPassword();
        pcall.clearPassword();

        if (pin == null) {
            LoginException le = new LoginException("pin is null.");
            throw le;
        }
        try {
            if (existingSession != null) {
                session = existingSession;
            } else {
                session = token.getOpSession();
            }
            pkcs11.C_Login(session.id(), CKU_USER, pin);
        } catch (PKCS11Exception e) {
            pe = e;

            // an already logged-in user is not an error
            if (e.getErrorCode() != CKR_USER_ALREADY_LOGGED_IN) {
                // Both branches keep the PKCS11Exception as the cause, so callers can read its
                // error code to tell a wrong PIN from other failures.
                if (e.getErrorCode() == CKR_PIN_INCORRECT) {
                    LoginException le = new LoginException();
                    le.initCause(pe);
                    throw le;
                } else {
                    LoginException le = new LoginException();
                    le.initCause(pe);
                    throw le;
                }
            }
        } finally {
            // Only a session borrowed here is released; a session passed in stays owned by the
            // caller.
            if (existingSession == null) {
                token.releaseSession(session);
            }
            if (pin != null) {
                // The PIN is overwritten whether login succeeded or threw.
                Arrays.fill(pin, ' ');
            }
        }
    }

    /**
     * Works like the prompting login but takes the PIN from the caller. The caller's array is
     * filled with spaces afterwards, so it cannot be reused for a second login.
     */
    protected void login(SecPkcs11Session existingSession, char[] pin)
            throws LoginException {

        SecPkcs11Session session = null;
        PKCS11Exception pe = null;

        if (!token.isPresent()) {
            throw new LoginException("No token present");
        }

        if (pin == null) {
            LoginException le = new LoginException("pin is null.");
            throw le;
        }
        try {
            if (existingSession != null) {
                session = existingSession;
            } else {
                session = token.getOpSession();
            }
            pkcs11.C_Login(session.id(), CKU_USER, pin);
        } catch (PKCS11Exception e) {
            pe = e;

            // an already logged-in user is not an error
            if (e.getErrorCode() != CKR_USER_ALREADY_LOGGED_IN) {
                if (e.getErrorCode() == CKR_PIN_INCORRECT) {
                    LoginException le = new LoginException();
                    le.initCause(pe);
                    throw le;
                } else {
                    LoginException le = new LoginException();
                    le.initCause(pe);
                    throw le;
                }
            }
        } finally {
            if (existingSession == null) {
                token.releaseSession(session);
            }
            if (pin != null) {
                Arrays.fill(pin, ' ');
            }
        }
    }

    /**
     * Prompts through the stored handler and returns the PIN without logging in or checking token
     * presence. Unlike login, it does not clear the returned array, so the caller owns it and must
     * wipe it.
     */
    protected char[] getPin() throws LoginException {

        CallbackHandler myHandler;
        PasswordCallback pcall;
        char[] pin;

        myHandler = getCallbackHandler();

        if (myHandler == null) {

            throw new LoginException(
                    "no password provided, and no callback handler "
                            + "available for retrieving password");
        }

        pcall = new PasswordCallback("Enter CAC Pin", false);
        Callback[] callbacks = { pcall };

        try {
            myHandler.handle(callbacks);
        } catch (Exception e) {
            LoginException le = new LoginException(
                    "Unable to perform password callback");
            le.initCause(e);
            throw le;
        }

        pin = pcall.getPassword();
        pcall.clearPassword();

        if (pin == null) {
            LoginException le = new LoginException("pin is null.");
            throw le;
        }
        return pin;
    }

    @Override
    public void logout() throws LoginException {
        logout(null);
    }

    /**
     * Does nothing when no token is present. With a null session it borrows one from the token and
     * returns it afterwards.
     */
    protected void logout(SecPkcs11Session currentSession) throws LoginException {

        SecPkcs11Session session = null;
        PKCS11Exception pe = null;

        if (token != null && token.isPresent()) {
            try {
                if (currentSession == null) {
                    session = token.getOpSession();
                } else {
                    session = currentSession;
                }
                pkcs11.C_Logout(session.id());
            } catch (PKCS11Exception e) {
                pe = e;
                // Logging out when no user is logged in is accepted silently; any other error
                // becomes a LoginException.
                if (e.getErrorCode() != CKR_USER_NOT_LOGGED_IN) {
                    LoginException le = new LoginException();
                    le.initCause(pe);
                    throw le;
                }
            } finally {
                if (currentSession == null) {
                    token.releaseSession(session);
                }
            }
        }
    }

    @Override
    public void setCallbackHandler(CallbackHandler handler) {
        this.pHandler = handler;
    }

    /**
     * Each service pairs an algorithm name, and any aliases, with the PKCS#11 mechanism handed to
     * its engine. All RSA signature names share CKM_RSA_PKCS. Services given mechanism 0 build
     * engines whose constructors take no mechanism.
     */
    private void registerEngines(SecPkcs11Token token) {

        putService(new Pkcs11Service(token, MESSAGEDIGEST, "MD2",
                SecPkcs11Digest.class.getName(), null, CKM_MD2));
        putService(new Pkcs11Service(token, MESSAGEDIGEST, "MD5",
                SecPkcs11Digest.class.getName(), null, CKM_MD5));
        // Aliases make getInstance calls with "SHA" or "SHA-1" resolve to this same service.
        putService(new Pkcs11Service(token, MESSAGEDIGEST, "SHA1",
                SecPkcs11Digest.class.getName(),
                new String[] { "SHA", "SHA-1" }, CKM_SHA_1));
        putService(new Pkcs11Service(token, MESSAGEDIGEST, "SHA256",
                SecPkcs11Digest.class.getName(),
                new String[] { "SHA-256" }, CKM_SHA256));
        putService(new Pkcs11Service(token, MESSAGEDIGEST, "SHA384",
                SecPkcs11Digest.class.getName(),
                new String[] { "SHA-384" }, CKM_SHA384));
        putService(new Pkcs11Service(token, MESSAGEDIGEST, "SHA512",
                SecPkcs11Digest.class.getName(),
                new String[] { "SHA-512" }, CKM_SHA512));
        putService(new Pkcs11Service(token, SECURERANDOM, "PKCS11",
                SecPkcs11SecureRandom.class.getName(), null, 0));
        // Both cipher names map to the same mechanism, so either transformation string yields an
        // identical engine.
        putService(new Pkcs11Service(token, CIPHER, "RSA/None/PKCS1Padding",
                SecPkcs11Cipher.class.getName(), null, CKM_RSA_PKCS));
        putService(new Pkcs11Service(token, CIPHER, "RSA/ECB/PKCS1Padding",
                SecPkcs11Cipher.class.getName(), null, CKM_RSA_PKCS));
        putService(new Pkcs11Service(token, SIGNATURE, "RSA",
                SecPkcs11Signature.class.getName(), null, CKM_RSA_PKCS));
        putService(new Pkcs11Service(token, SIGNATURE, "SHA1withRSA",
                SecPkcs11Signature.class.getName(), null, CKM_RSA_PKCS));
        putService(new Pkcs11Service(token, SIGNATURE, "SHA224withRSA",
                SecPkcs11Signature.class.getName(), null, CKM_RSA_PKCS));
        putService(new Pkcs11Service(token, SIGNATURE, "SHA256withRSA",
                SecPkcs11Signature.class.getName(), null, CKM_RSA_PKCS));
        putService(new Pkcs11Service(token, SIGNATURE, "SHA384withRSA",
                SecPkcs11Signature.class.getName(), null, CKM_RSA_PKCS));
        putService(new Pkcs11Service(token, SIGNATURE, "SHA512withRSA",
                SecPkcs11Signature.class.getName(), null, CKM_RSA_PKCS));
        putService(new Pkcs11Service(token, SIGNATURE, "MD5withRSA",
                SecPkcs11Signature.class.getName(), null, CKM_RSA_PKCS));
        putService(new Pkcs11Service(token, KEYSTORE, "PKCS11",
                SecPkcs11KeyStore.class.getName(), null, 0));
        putService(new Pkcs11Service(token, KEYPAIRGENERATOR, "RSA",
                SecPkcs11KeyPairGenerator.class.getName(), null, 0));
        putService(new Pkcs11Service(token, CERTSTORE, "Collection",
                SecPkcs11CertStore.class.getName(), null, 0));
        putService(new Pkcs11Service(token, CERTIFICATEFACTORY, "X.509",
                SecPkcs11CertificateFactory.class.getName(), null, 0));
    }

    private CallbackHandler getCallbackHandler() {
        return (pHandler);
    }

    /**
     * Overrides newInstance so that engines are constructed directly with the token and mechanism
     * instead of through reflection on the class name.
     */
    private static final class Pkcs11Service extends Provider.Service {

        private final SecPkcs11Token token;

        private final long mechanism;

        Pkcs11Service(SecPkcs11Token token, String type, String algorithm,
                      String className, String[] aliases, long mechanism) {
            // token.provider is the provider that created the token, so every service is
            // registered under that provider; no attributes are attached.
            super(token.provider, type, algorithm, className, toList(aliases),
                    null);

            this.token = token;
            this.mechanism = mechanism;
        }

        @Override
        public Object newInstance(Object param)
                throws NoSuchAlgorithmException {

            // Presence is checked on every instantiation. A failed slot query inside isPresent
            // surfaces as ProviderException rather than NoSuchAlgorithmException.
            if (token.isPresent() == false)
                throw new NoSuchAlgorithmException("Token has been removed");

            String algorithm = getAlgorithm();
            String type = getType();
            Object o = null;
            if (type.equals(MESSAGEDIGEST))
                o = new SecPkcs11Digest(token, algorithm, mechanism);
            else if (type.equals(CIPHER))
                o = new SecPkcs11Cipher(token, algorithm, mechanism);
            else if (type.equals(SIGNATURE))
                o = new SecPkcs11Signature(token, algorithm, mechanism);
            else if (type.equals(KEYPAIRGENERATOR))
                o = new SecPkcs11KeyPairGenerator(algorithm);
            else if (type.equals(SECURERANDOM))
                o = new SecPkcs11SecureRandom(token);
            else if (type.equals(KEYSTORE))
                o = new SecPkcs11KeyStore(token);
            else if (type.equals(CERTSTORE)) {
                // param must be CertStoreParameters or null. The checked parameter exception is
                // rethrown unchecked because newInstance may declare only
                // NoSuchAlgorithmException.
                try {
                    o = new SecPkcs11CertStore((CertStoreParameters) param,
                            token);
                } catch (InvalidAlgorithmParameterException e) {
                    throw new ProviderException(e.getMessage());
                }
            } else if (type.equals(CERTIFICATEFACTORY)) {
                o = new SecPkcs11CertificateFactory(token);
            }

            else
                throw new NoSuchAlgorithmException("Unknown type: " + type);
            return o;
        }

        private static List<String> toList(String[] aliases) {
            // A null list tells Provider.Service that the algorithm has no aliases.
            return (aliases == null) ? null : Arrays.asList(aliases);
        }
    }

    protected SecPkcs11Token getToken() {
        return token;
    }

    protected SecPkcs11Configuration getConfig() {
        return config;
    }

    /**
     * Registers services only if a token is present. Otherwise the provider stays empty, so
     * getInstance requests against it find no algorithms.
     */
    private void initToken(CK_SLOT_INFO slotInfo) throws PKCS11Exception {
        Log.d(TAG, "initToken");
        boolean initialize;
        // When no slot info is passed in, it is fetched using slotID, so slotID must already be
        // set.
        if (slotInfo == null) {
            slotInfo = pkcs11.C_GetSlotInfo(slotID);
        }
        long flags = slotInfo.flags;
        // Tests the token-present bit of the slot flags; other flag bits are ignored.
        initialize = (flags & CKF_TOKEN_PRESENT) != 0;
        if (initialize) {
            token = new SecPkcs11Token(this);
            registerEngines(token);
        }
    }
}
