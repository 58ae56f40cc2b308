/*
 * Runs PIN and card checks against a smart card reached over a Bluetooth connection, through one
 * shared instance guarded by a one-permit semaphore. A caller gets the instance with getInstance,
 * which takes the permit, and then starts exactly one operation. Each operation stores its PIN,
 * callback and operation code in fields and calls connectCard; it then either runs at once if the
 * card is already connected, or waits for the connection callback to dispatch on mOperation. Every
 * completion path reports mLastError and the PIN to the stored callback, clears the per-operation
 * fields and releases the permit. Registration saves the card's CUID in shared preferences and its
 * signature certificate in a PIN-protected keystore file, and later verification compares the CUID
 * and checks a signed random challenge against that certificate.
 */
package com.sec.smartcard.pinservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.sec.enterprise.knox.smartcard.SmartCardAdapter;
import com.sec.enterprise.knox.smartcard.connection.SmartCardConnection;
import com.sec.enterprise.knox.smartcard.connection.SmartCardConnectionCallback;
import com.sec.enterprise.knox.smartcard.connection.SmartCardConnectionData;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_ATTRIBUTE;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_MECHANISM;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_TOKEN_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Exception;
import com.sec.enterprise.knox.smartcard.pkcs11.Pkcs11;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.Semaphore;

public class SmartCardPinVerifier {
    /**
     * Shared preferences file that holds the registered CUID under the key "cuid"; getCuid() reads
     * it and clearCuid() removes it.
     */
    static private final String PREFS_NAME = "MyPrefsFile";

    /**
     * Private app file that holds the keystore with the signature certificate.
     * updateRegistrationStaus treats its presence as a registered card, and clearRegistrationInfo
     * deletes it.
     */
    static private final String KEYSTORE_FILE = "pinservicekeystore";

    /**
     * Label used as the keystore alias and also to find both the certificate and the matching
     * private key on the card, so those card objects must carry this label.
     */
    static private final String CERTIFICATEALIAS = "Signature";

    /**
     * Operation codes kept in mOperation, so that the connection callback and notifyError know
     * which operation is in flight and which callback to answer; OPT_NONE means idle.
     */
    static final private int OPT_NONE = 0;
    static final private int OPT_REGISTERCARD = 1;
    static final private int OPT_VERIFYPIN = 2;
    static final private int OPT_VERIFYCARD = 3;
    static final private int OPT_UNREGISTERCARD = 4;
    static final private int OPT_CARDATTEMPTREMAIN = 5;
    /**
     * Holds one permit, taken in getInstance and given back at the end of every operation, so only
     * one caller at a time drives the card and the shared fields below.
     */
    static private Semaphore cardAccess;

    static private SmartCardPinVerifier mSmartCardPinVerifier = null;
    static private String TAG = "SmartCardPinVerifier";
    /**
     * Static so isCardRegistered can be read without an instance. It is set after a successful
     * registration or when the keystore file is found, and cleared when registration info is
     * removed.
     */
    static private boolean mIsCardRegistered = false;

    private SmartCardAdapter mSmartCardAdapter;
    private SmartCardConnection mSmartCardConnection;
    /**
     * mOperation selects the pending operation. mLastError is the result code passed to callbacks,
     * 0 on success, and it is reset to 0 after each completion.
     */
    private int mOperation, mLastError;

    private verifyPinCallback mVerifyPinCallback = null;
    private registerCardCallBack mRegisterCardCallBack = null;
    private verifyCardCallBack mVerifyCardCallBack = null;
    private registerCardCallBack mUnRegisterCardCallBack = null;
    private getCardInfoCallBack mGetCardInfoCallBack = null;

    /**
     * PIN of the operation in progress. It is used for card login and as the keystore password,
     * handed to the callback, and then set to null.
     */
    private char[] mPin = null;
    private Context mContext = null;
    private Pkcs11 mPkcs11 = null;

    /**
     * Creates the permit; only getInstance calls this, once, before its first acquire.
     */
    private SmartCardPinVerifier(Context context) {
        mContext = context;
        cardAccess = new Semaphore(1, true);
    }

    /**
     * Sets up the adapter and connection lazily, reuses them across calls, and registers a new
     * callback on each call. It returns the connection state: on 4 the caller runs the operation
     * itself, and on 0 a connection is being opened and onSmartCardConnected runs the operation
     * later. Any failure sets mLastError and throws: 4 when there is no adapter or connection or
     * the open fails, and 5 when there is no Pkcs11 or the state is another value. The callers
     * then report the failure through notifyError.
     */
    private int connectCard() throws SmartCardException {
        Log.d(TAG, "connectCard:Current Thread: " + Thread.currentThread().getName());
        if (mSmartCardAdapter == null) {
            mSmartCardAdapter = SmartCardAdapter.getDefaultAdapter(mContext);
        }

        if (mSmartCardAdapter == null) {
            mLastError = SmartCardService.VERIFY_PIN_CONNECTIONERROR;
            throw new SmartCardException("mSmartCardAdapter == null");
        }

        if (mSmartCardConnection == null) {
            mSmartCardConnection = mSmartCardAdapter.getConnection();
        }

        if (mSmartCardConnection == null) {
            mLastError = SmartCardService.VERIFY_PIN_CONNECTIONERROR;
            throw new SmartCardException("mSmartCardConnection == null");
        }

        // The callback reads mOperation at the moment it fires, so the entry method must set
        // mOperation before it calls connectCard.
        mSmartCardConnection.registerCallback(new SmartCardConnectionCallback() {

            // A lost card passes the reader's error code through unchanged and tells listeners to
            // drop cached data before the pending operation is answered. An operation already
            // running holds the verifier's lock and answers for itself; this waits for it.
            @Override
            public void onSmartCardDisconnected(String deviceID, int errorCode) {
                Log.e(TAG, "onSmartCardDisconnected: " + deviceID + errorCode);
                synchronized (SmartCardPinVerifier.this) {
                    mLastError = errorCode;
                    /* Broadcast the cache clearing intent */
                    Intent intent = new Intent(
                            "com.sec.enterprise.mdm.sc.action.INVALIDATE_CACHE");
                    mContext.sendBroadcast(intent);
                    Log.i(TAG, "sendBroadcast to invalidate the cache ");
                    notifyError();
                }
            }

            @Override
            public void onSmartCardConnectionProgress(int progress) {
                Log.i(TAG, "onSmartCardConnectionProgress: " + progress);
            }

            // Every connection error is reported as 4, whatever the reader's own code was.
            @Override
            public void onSmartCardConnectionError(int errorCode) {
                Log.e(TAG, "onSmartCardConnectionError: " + errorCode);
                mLastError = SmartCardService.VERIFY_PIN_CONNECTIONERROR;
                notifyError();
            }

            // Fetches Pkcs11 here because on the open path connectCard returned before fetching
            // it. It then runs the pending operation, which releases the permit itself; with
            // OPT_NONE nothing runs.
            @Override
            public void onSmartCardConnected(String deviceId) {
                Log.i(TAG, "onSmartCardConnected: " + deviceId);
                if (mPkcs11 == null) {
                    mPkcs11 = mSmartCardAdapter.getPkcs11();
                }
                switch (mOperation) {
                    case OPT_REGISTERCARD:
                        registerCard();
                        break;
                    case OPT_VERIFYPIN:
                        verifyPin();
                        break;
                    case OPT_VERIFYCARD:
                        verifyCard();
                        break;
                    case OPT_UNREGISTERCARD:
                        unRegisterCard();
                        break;
                    case OPT_CARDATTEMPTREMAIN:
                        getCardLoginAttemptRemain();
                        break;
                    default:
                        break;
                }
            }
        });

        // Example: a first call usually sees state 0, opens the connection and returns 0. The
        // entry method then does nothing more, and the operation completes on the callback thread.
        int state = mSmartCardConnection.getState();
        switch (state) {
            case SmartCardConnection.STATE_NOT_CONNECTED:
                // Not connected yet: open a Bluetooth connection, the callback continues the operation
                mLastError = mSmartCardConnection.open(new SmartCardConnectionData(
                        SmartCardConnectionData.CONNECTION_TYPE_BLUETOOTH));
                if (mLastError != 0) {
                    mLastError = SmartCardService.VERIFY_PIN_CONNECTIONERROR;
                    throw new SmartCardException("unable to connect to Bluetooth");
                }
                break;
            case SmartCardConnection.STATE_CONNECTED:
                // Already connected
                if (mPkcs11 == null) {
                    mPkcs11 = mSmartCardAdapter.getPkcs11();
                }
                if (mPkcs11 == null) {
                    mLastError = SmartCardService.VERIFY_PIN_CARDERROR;
                    throw new SmartCardException("mPkcs11 == null");
                }
                break;
            default:
                mLastError = SmartCardService.VERIFY_PIN_CARDERROR;
                throw new SmartCardException("unable to connect to Bluetooth");
        }
        return state;
    }

    /**
     * Opens a PKCS#11 session on the first slot, logs in as the normal user with mPin, and returns
     * the session handle for the later calls on the card. It needs both mPin and mPkcs11, so it
     * can only run after connectCard has set up Pkcs11. On failure the PKCS#11 return value is
     * mapped into mLastError and a SmartCardException is thrown.
     */
    private long loginToCard() throws SmartCardException {

        if (mPin == null || mPkcs11 == null) {
            mLastError = SmartCardService.VERIFY_PIN_CARDERROR;
            throw new SmartCardException("Mpin or mPkcs are null");
        }
        try {
            // Each login starts with C_Initialize. logoutCard ends it with C_Finalize.
            mPkcs11.C_Initialize();
            /* Get the slot list */
            long slots[] = mPkcs11.C_GetSlotList(false);

            /* Start a new session */
            long sessionHandle = mPkcs11.C_OpenSession(slots[0], 0L);

            // User type 1 is the normal user in PKCS#11. Only slot 0 is ever opened.
            final long CKU_USER = 1L;
            mPkcs11.C_Login(sessionHandle, CKU_USER, mPin);
            mLastError = SmartCardService.VERIFY_PIN_SUCCESS;
            return sessionHandle;
        } catch (PKCS11Exception e) {
            Log.e(TAG, " e.getMessage ..." + e.getMessage());
            e.printStackTrace();
            int errorCode = (int) e.getErrorCode();
            Log.e(TAG, " errorCode :" + errorCode);
            // Example: a wrong PIN raises error 160 and yields mLastError 1, and a locked PIN
            // raises 164 and yields 2. Codes not listed here give 5.
            switch (errorCode) {
                case 160: // CKR_PIN_INCORRECT
                case 161: // CKR_PIN_INVALID
                    mLastError = SmartCardService.VERIFY_PIN_FAIL;
                    break;
                case 163: // CKR_PIN_EXPIRED
                    mLastError = SmartCardService.VERIFY_PIN_CARDEXPIRED;
                    break;
                case 164: // CKR_PIN_LOCKED
                    mLastError = SmartCardService.VERIFY_PIN_CARDLOCKED;
                    break;
                default:
                    mLastError = SmartCardService.VERIFY_PIN_CARDERROR;
                    break;
            }
            // No session handle reaches logoutCard, so end the library use here: C_Finalize also
            // closes the session, and the next C_Initialize starts afresh.
            try {
                mPkcs11.C_Finalize();
            } catch (PKCS11Exception f) {
                f.printStackTrace();
            }
            throw new SmartCardException(e.getMessage());
        }
    }

    /**
     * Ends the login started by loginToCard. A handle of -1 means loginToCard never returned, so
     * nothing is done. Errors from logout or close are only printed, and C_Finalize still runs, so
     * the library is ready for the next C_Initialize.
     */
    private void logoutCard(long sessionHandle) {
        if (mPin == null || mPkcs11 == null || sessionHandle == -1) {
            return;
        }
        try {
            mPkcs11.C_Logout(sessionHandle);
            mPkcs11.C_CloseSession(sessionHandle);
        } catch (PKCS11Exception e) {
            e.printStackTrace();
        } finally {
            try {
                mPkcs11.C_Finalize();
            } catch (PKCS11Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the card's CUID from the object with class value 0 and label "CUID", and returns its
     * value as a String decoded with the default charset. It returns null without touching the
     * card when mPkcs11 is null. Any lookup failure sets mLastError to 5 and throws.
     */
    private String getCuid(long sessionHandle) throws SmartCardException {
        String cuid = null;
        if (mPkcs11 != null) {
            try {
                byte[] cuidLabel = "CUID".getBytes();
                // CKA_CLASS = 0, CKA_LABEL = 3
                CK_ATTRIBUTE[] cuidTemplate = {
                        new CK_ATTRIBUTE(0L, 0L),
                        new CK_ATTRIBUTE(3L, cuidLabel) };
                mPkcs11.C_FindObjectsInit(sessionHandle, cuidTemplate);
                // Asks for at most one matching handle; if several objects carry the label, only
                // the first one returned is used.
                long pCuidObject[] = mPkcs11.C_FindObjects(sessionHandle, 1L);

                if (pCuidObject == null || pCuidObject.length == 0) {
                    mLastError = SmartCardService.VERIFY_PIN_CARDERROR;
                    throw new SmartCardException("Unale to find CUID object");
                }
                // 512 bytes is the space offered for the value; getByteArray then gives the value
                // bytes that were read back.
                byte[] bCuid = new byte[512];
                // CKA_VALUE = 17
                CK_ATTRIBUTE[] cuidAttrib = { new CK_ATTRIBUTE(
                        17L, bCuid) };
                mPkcs11.C_GetAttributeValue(sessionHandle, pCuidObject[0],
                        cuidAttrib);
                if (cuidAttrib == null || cuidAttrib[0].pValue == null) {
                    mLastError = SmartCardService.VERIFY_PIN_CARDERROR;
                    throw new SmartCardException("Unale to get CUID object");
                }
                cuid = new String(cuidAttrib[0].getByteArray());
                // Ends the search so the same session can start the next C_FindObjectsInit in
                // getSignatureCertificate.
                mPkcs11.C_FindObjectsFinal(sessionHandle);
            } catch (PKCS11Exception e) {
                Log.e(TAG, " e.getMessage ..." + e.getMessage());
                e.printStackTrace();
                mLastError = SmartCardService.VERIFY_PIN_CARDERROR;
                throw new SmartCardException(e.getMessage());
            }
        }
        return cuid;
    }

    /**
     * Finds the card object of class 1, a certificate in PKCS#11 numbering, labelled "Signature".
     * It reads up to 10000 bytes of its value and parses them as X.509 through CertificateFactory.
     * Any failure, including a parse error, sets mLastError to 5 and is rethrown as
     * SmartCardException. A handle of -1 gives null.
     */
    private X509Certificate getSignatureCertificate(long sessionHandle) throws SmartCardException {
        X509Certificate certificate = null;
        if (sessionHandle == -1) {
            return null;
        }
        try {
            byte[] certLabel = CERTIFICATEALIAS.getBytes();
            CK_ATTRIBUTE[] certTemplate = {
                    new CK_ATTRIBUTE(0L, 1L),
                    new CK_ATTRIBUTE(3L, certLabel) };
            mPkcs11.C_FindObjectsInit(sessionHandle, certTemplate);
            long pCertObject[] = mPkcs11.C_FindObjects(sessionHandle, 1L);

            if (pCertObject == null || pCertObject.length == 0) {
                mLastError = SmartCardService.VERIFY_PIN_CARDERROR;
                // A plain Exception here is caught below and rewrapped, so callers still only see
                // SmartCardException.
                throw new Exception("Unable to find certificate object");
            }

            byte[] bCertificate = new byte[10000];
            CK_ATTRIBUTE[] certAttrib = { new CK_ATTRIBUTE(
                    17L, bCertificate) };
            mPkcs11.C_GetAttributeValue(sessionHandle, pCertObject[0],
                    certAttrib);
            if (certAttrib == null || certAttrib[0].pValue == null) {
                mLastError = SmartCardService.VERIFY_PIN_CARDERROR;
                throw new SmartCardException("Unable to read certificate object");
            }
            byte[] signature = certAttrib[0].getByteArray();
            mPkcs11.C_FindObjectsFinal(sessionHandle);
            CertificateFactory certFactory = CertificateFactory
                    .getInstance("X.509");
            ByteArrayInputStream bIs = new ByteArrayInputStream(signature);
            certificate = (X509Certificate) certFactory
                    .generateCertificate(bIs);
        } catch (Exception e) {
            e.printStackTrace();
            mLastError = SmartCardService.VERIFY_PIN_CARDERROR;
            throw new SmartCardException(e.getMessage());
        }

        return certificate;
    }

    /**
     * Answers the pending operation's callback with mLastError, then resets the shared state and
     * releases the permit. This is the same cleanup each operation does on its normal path. It is
     * used for connection failures and for exceptions in the entry methods. When mOperation is
     * OPT_NONE it returns at once, leaving the permit taken and the callbacks untouched. The
     * remaining-attempts callback always receives -1 here.
     */
    private void notifyError() {
        Log.i(TAG, "notifyError() ");
        switch (mOperation) {
            case OPT_REGISTERCARD:
                mRegisterCardCallBack.onComplete(mLastError, mPin);
                mRegisterCardCallBack = null;
                break;
            case OPT_VERIFYPIN:
                mVerifyPinCallback.onVerifyComplete(mLastError, mPin);
                mVerifyPinCallback = null;
                break;
            case OPT_VERIFYCARD:
                mVerifyCardCallBack.onComplete(mLastError, mPin);
                mVerifyCardCallBack = null;
                break;
            case OPT_UNREGISTERCARD:
                mUnRegisterCardCallBack.onComplete(mLastError, mPin);
                mUnRegisterCardCallBack = null;
                break;
            case OPT_CARDATTEMPTREMAIN:
                mGetCardInfoCallBack.onRemaingLoginAttempt(-1);
                mGetCardInfoCallBack = null;
                break;
            default:
                return;
        }
        mPin = null;
        mOperation = OPT_NONE;
        mLastError = SmartCardService.VERIFY_PIN_SUCCESS;
        cardAccess.release();
        Log.i(TAG, "card access lock released " + Thread.currentThread().getName());
    }

    /**
     * Runs on an open connection: it logs in, reads the CUID and certificate from the card, then
     * stores the CUID in preferences and the certificate in the keystore file, with the PIN as
     * password. A SmartCardException from a helper has already set mLastError, so the catch only
     * prints it. Only a final result of 0 marks the card as registered.
     */
    private synchronized void registerCard() {
        long sessionHandle = -1;
        try {
            sessionHandle = loginToCard();
            boolean ret;
            String cuid = getCuid(sessionHandle);
            X509Certificate SigCert = getSignatureCertificate(sessionHandle);
            ret = false;
            // The certificate is written only after the CUID is stored. If either card value is
            // missing, nothing is saved and the result becomes 5.
            if (cuid != null && SigCert != null) {
                ret = storeCuid(cuid);
                if (ret) {
                    ret = storeCertifcate(CERTIFICATEALIAS, SigCert, mPin);
                }
            }

            if (!ret) {
                Log.e(TAG, "Error while storing cuid or certificate");
                mLastError = SmartCardService.VERIFY_PIN_CARDERROR;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Logout happens in finally, before the callback, so the card session is closed on
            // both the success and the failure path.
            logoutCard(sessionHandle);
        }

        if (mLastError == SmartCardService.VERIFY_PIN_SUCCESS) {
            mIsCardRegistered = true;
        }

        if (mRegisterCardCallBack != null) {
            mRegisterCardCallBack.onComplete(mLastError, mPin);
        }

        // Clearing state and releasing the permit last means the next caller waiting in
        // getInstance proceeds only after this operation has fully finished.
        mPin = null;
        mRegisterCardCallBack = null;
        mOperation = OPT_NONE;
        mLastError = SmartCardService.VERIFY_PIN_SUCCESS;
        cardAccess.release();
        Log.d(TAG, "card access lock released " + Thread.currentThread().getName());
    }

    /**
     * Removes the registration only if the card proves to be the registered one, using the same
     * checks as verifyCard. The callback then gets that check's result.
     */
    private synchronized void unRegisterCard() {
        verifyCardAssociation();

        if (mLastError == SmartCardService.VERIFY_PIN_SUCCESS) {
            clearRegistrationInfo();
        }

        if (mUnRegisterCardCallBack != null) {
            mUnRegisterCardCallBack.onComplete(mLastError, mPin);
        }

        mPin = null;
        mUnRegisterCardCallBack = null;
        mOperation = OPT_NONE;
        mLastError = SmartCardService.VERIFY_PIN_SUCCESS;
        cardAccess.release();
        Log.d(TAG, "card access lock released " + Thread.currentThread().getName());
    }

    /**
     * Finds how many PIN tries remain on the first slot's token, without logging in, and passes
     * the number to the callback; -1 means unknown. When the absolute count is unavailable it
     * falls back to the token flags. Example: flags with bit 0x20000 give 1, flags with only
     * 0x40000 give 0, and flags with only 0x10000 stay -1. The final-try bit is tested first, so
     * when it and 0x40000 are both set the result is 1.
     */
    private synchronized void getCardLoginAttemptRemain() {
        long remainingAttempt = -1;

        if (mPkcs11 == null) {
            Log.e(TAG, "mPkcs11 is null and unable to perform the operation ");
        } else {
            try {
                mPkcs11.C_Initialize();
                long slots[] = mPkcs11.C_GetSlotList(false);
                if (slots == null || slots.length <= 0) {
                    Log.e(TAG, "slotList is null and unable to perform the operation ");
                } else {
                    // A result of -1 from this call starts the fallback to the token flags below.
                    remainingAttempt = mPkcs11.GetRemainingTokenLoginAttempt(slots[0]);
                    if (remainingAttempt == -1) {
                        Log.i(TAG, "unable to get absoulte remaining login attempt count. Checking is it last attempt  ");
                        CK_TOKEN_INFO tokenInfo = mPkcs11.C_GetTokenInfo(slots[0]);
                        if (tokenInfo != null) {
                            if (0x20000L == (tokenInfo.flags & 0x20000L)) {
                                Log.i(TAG, "caution:Last login attempt:CKF_USER_PIN_FINAL_TRY  ");
                                remainingAttempt = 1;
                            } else if (0x10000L == (tokenInfo.flags & 0x10000L)) {
                                Log.i(TAG, "caution:one or more faliure attempts are made:CKF_USER_PIN_COUNT_LOW  ");
                            } else if (0x40000L == (tokenInfo.flags & 0x40000L)) {
                                Log.i(TAG, "caution:card is locked:CKF_USER_PIN_LOCKED  ");
                                remainingAttempt = 0;
                            }
                        } else {
                            Log.e(TAG, "tokenInfo is null and unable to perform the operation ");
                        }
                    }
                }
            } catch (PKCS11Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Finalize runs even after an exception, pairing with the C_Initialize above.
                    mPkcs11.C_Finalize();
                } catch (PKCS11Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Log.i(TAG, "getCardLoginAttemptRemain:  " + remainingAttempt);

        if (mGetCardInfoCallBack != null) {
            // The long count is narrowed to int for the callback.
            mGetCardInfoCallBack.onRemaingLoginAttempt((int) remainingAttempt);
        }

        // This operation uses no PIN, so only the callback, operation and error are reset.
        mGetCardInfoCallBack = null;
        mOperation = OPT_NONE;
        mLastError = SmartCardService.VERIFY_PIN_SUCCESS;
        cardAccess.release();
        Log.d(TAG, "card access lock released " + Thread.currentThread().getName());

    }

    /**
     * Deletes both stored parts, the CUID and the keystore file, and clears the static flag. It
     * never talks to the card.
     */
    private void clearRegistrationInfo() {
        clearCuid();
        mContext.deleteFile(KEYSTORE_FILE);
        mIsCardRegistered = false;
    }

    /**
     * Clears registration without any card check and releases the permit, so it is meant to follow
     * getInstance in place of a card operation. It always returns true.
     */
    synchronized boolean clearCardRegistration() {
        clearRegistrationInfo();

        cardAccess.release();
        Log.d(TAG, "clearCardRegistration: card access lock released " + Thread.currentThread().getName());
        return true;
    }

    /**
     * Creates the instance on the first call, then blocks until the permit is free. The returned
     * instance is held by the caller until the started operation, clearCardRegistration or
     * updateRegistrationStaus gives the permit back. Because the method is synchronized, a caller
     * waiting here holds the class lock, so other getInstance calls wait on that lock. The context
     * passed on later calls is ignored.
     */
    static synchronized SmartCardPinVerifier getInstance(Context context) {
        Log.d(TAG, "getInstance:Current Thread: " + Thread.currentThread().getName());
        try {
            if (mSmartCardPinVerifier == null) {
                mSmartCardPinVerifier = new SmartCardPinVerifier(context);
            }

            Log.d(TAG, "trying to accquire card access lock... " + Thread.currentThread().getName());

            cardAccess.acquire();
            Log.d(TAG, "got card access lock... " + Thread.currentThread().getName());
        } catch (InterruptedException e) {
            e.printStackTrace();
            // The instance is still returned and its operation gives the permit back, so take it.
            cardAccess.acquireUninterruptibly();
            Log.d(TAG, "got card access lock... " + Thread.currentThread().getName());

        }
        return mSmartCardPinVerifier;
    }

    /**
     * Checks the PIN only by logging in and out again. mLastError from loginToCard, either 0 or
     * the mapped PIN code, goes to the callback.
     */
    private synchronized void verifyPin() {

        long sessionHandle = -1;
        try {
            sessionHandle = loginToCard();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            logoutCard(sessionHandle);
        }

        if (mVerifyPinCallback != null) {
            mVerifyPinCallback.onVerifyComplete(mLastError, mPin);
        }

        mPin = null;
        mVerifyPinCallback = null;
        mOperation = OPT_NONE;
        mLastError = SmartCardService.VERIFY_PIN_SUCCESS;
        cardAccess.release();
        Log.d(TAG, "card access lock released " + Thread.currentThread().getName());

    }

    /**
     * Signs data on the card with the private key object of class 3 labelled "Signature", using
     * mechanism 6 with no parameter. The search is closed after signing. If no key is found,
     * mLastError becomes 5 and a SmartCardException is thrown.
     */
    private byte[] signMessage(long sessionHandle, byte[] data) throws SmartCardException {
        byte[] signedMsg = null;
        final long CKM_SHA1_RSA_PKCS = 6L;
        try {
            CK_MECHANISM mechanism_rsa = new CK_MECHANISM(CKM_SHA1_RSA_PKCS, 0);
            final long privKeyClass = 3L;
            CK_ATTRIBUTE[] privKeyTemplate = {
                    new CK_ATTRIBUTE(0L, privKeyClass),
                    new CK_ATTRIBUTE(3L,
                            CERTIFICATEALIAS.getBytes()) };
            mPkcs11.C_FindObjectsInit(sessionHandle, privKeyTemplate);
            long pPrivKeyObject[] = mPkcs11.C_FindObjects(sessionHandle, 1L);

            if (pPrivKeyObject == null || pPrivKeyObject.length == 0) {
                mLastError = SmartCardService.VERIFY_PIN_CARDERROR;
                throw new SmartCardException("Unable to get Private key handle");
            }
            mPkcs11.C_SignInit(sessionHandle, mechanism_rsa, pPrivKeyObject[0]);
            signedMsg = mPkcs11.C_Sign(sessionHandle, data);

            mPkcs11.C_FindObjectsFinal(sessionHandle);

        } catch (PKCS11Exception e) {
            e.printStackTrace();
            mLastError = SmartCardService.VERIFY_PIN_CARDERROR;
            throw new SmartCardException(e.getMessage());
        }
        return signedMsg;
    }

    /**
     * Checks the card's signature over data with the public key of the stored certificate, using
     * SHA1withRSA from the "BC" provider. It returns false for any null input without changing
     * mLastError. A SignatureException sets mLastError to 8, the same code as a failed card check;
     * a missing algorithm or provider or an unusable key sets 5. All of these are rethrown as
     * SmartCardException.
     */
    private boolean verifySignedMessage(byte[] data, byte[] cardSignedMsg,
            X509Certificate signCert) throws SmartCardException {
        boolean verified = false;
        if (signCert == null || cardSignedMsg == null || data == null) {
            return verified;
        }
        String signAlgorithm = "SHA1withRSA";
        PublicKey pubKey = signCert.getPublicKey();
        try {
            Signature verifyObj = Signature
                    .getInstance(signAlgorithm, "BC");
            verifyObj.initVerify(pubKey);
            verifyObj.update(data);
            verified = verifyObj.verify(cardSignedMsg);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            mLastError = SmartCardService.VERIFY_PIN_CARDERROR;
            throw new SmartCardException(e.getMessage());
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
            mLastError = SmartCardService.VERIFY_PIN_CARDERROR;
            throw new SmartCardException(e.getMessage());
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            mLastError = SmartCardService.VERIFY_PIN_CARDERROR;
            throw new SmartCardException(e.getMessage());
        } catch (SignatureException e) {
            e.printStackTrace();
            mLastError = SmartCardService.VERIFY_PIN_CARDASSOCIATEERROR;
            throw new SmartCardException(e.getMessage());
        }

        Log.i(TAG, "verifySignedMessage:  " + verified);

        return verified;
    }

    /**
     * Proves that the connected card is the registered one. It logs in, compares the card's CUID
     * with the stored one, then has the card sign 128 random bytes and checks that signature
     * against the stored certificate. The result is left in mLastError for the caller: 0 on a
     * match, 8 for a mismatch or a missing stored CUID, and other codes from the helpers or the
     * login. It never throws.
     */
    private void verifyCardAssociation() {
        long sessionHandle = -1;
        try {
            sessionHandle = loginToCard();
            mLastError = SmartCardService.VERIFY_PIN_SUCCESS;
            String cuid;
            byte[] signedMsg;
            boolean verified;
            byte[] random;
            // The stored certificate is opened with the PIN as keystore password, so a PIN other
            // than the one used at registration cannot read it.
            String storedCuid = getCuid();
            X509Certificate sigCert = getCertificate(CERTIFICATEALIAS, mPin);
            // Example: a stored CUID with no certificate sets 8 and carries on. The null
            // certificate then makes verifySignedMessage return false, so the result stays 8.
            if (sigCert == null || storedCuid == null) {
                mLastError = SmartCardService.VERIFY_PIN_CARDASSOCIATEERROR;
                if (storedCuid == null)
                    mLastError = SmartCardService.VERIFY_PIN_CARDERROR;

                Log.e(TAG, "unable to read certificate or cuid from device");
            }

            cuid = getCuid(sessionHandle);

            // A missing stored CUID ends here with 8, replacing the 5 set above.
            if (storedCuid == null) {
                mLastError = SmartCardService.VERIFY_PIN_CARDASSOCIATEERROR;
                throw new Exception("Ucid are not found");
            }

            if (!storedCuid.equals(cuid)) {
                mLastError = SmartCardService.VERIFY_PIN_CARDASSOCIATEERROR;
                throw new Exception("Ucid are not matching");
            }

            // Challenge the card: sign random data and check it against the stored certificate
            random = mPkcs11.C_GenerateRandom(sessionHandle, 128L);
            signedMsg = signMessage(sessionHandle, random);
            verified = verifySignedMessage(random, signedMsg, sigCert);

            if (verified) {
                mLastError = SmartCardService.VERIFY_PIN_SUCCESS;
            } else {
                mLastError = SmartCardService.VERIFY_PIN_CARDASSOCIATEERROR;
            }
        } catch (PKCS11Exception e) {
            e.printStackTrace();
            mLastError = SmartCardService.VERIFY_PIN_CARDERROR;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            logoutCard(sessionHandle);
        }
    }

    /**
     * Reports whether the card matches the registration, without changing any stored data.
     */
    private synchronized void verifyCard() {
        Log.d(TAG, "verifyCard:Current Thread: " + Thread.currentThread().getName());
        verifyCardAssociation();
        if (mVerifyCardCallBack != null) {
            mVerifyCardCallBack.onComplete(mLastError, mPin);
        }
        mPin = null;
        mVerifyCardCallBack = null;
        mOperation = OPT_NONE;
        mLastError = SmartCardService.VERIFY_PIN_SUCCESS;
        cardAccess.release();
        Log.d(TAG, "card access lock released " + Thread.currentThread().getName());
    }

    /**
     * Writes a new keystore that holds only this certificate entry and saves it over the private
     * keystore file, with the PIN as the store password. It returns false for a null alias or
     * password and on any keystore or file error; those errors are only printed.
     */
    private boolean storeCertifcate(String alias, X509Certificate signateCertificate, char[] password) {
        boolean ret = false;
        FileOutputStream fos = null;
        if ((alias == null) || (password == null)) {
            return ret;
        }
        try {

            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream makes an empty keystore, so any earlier entry in the file
            // is replaced rather than kept.
            ks.load(null, password);
            // A trusted certificate entry takes no protection; the PIN guards the whole file.
            KeyStore.TrustedCertificateEntry tcEntry = new KeyStore.TrustedCertificateEntry(
                    signateCertificate);
            ks.setEntry(alias, tcEntry, null);
            fos = mContext.openFileOutput(KEYSTORE_FILE, Context.MODE_PRIVATE);
            ks.store(fos, password);
            ret = true;
            Log.i(TAG, "certInfo " + signateCertificate.getSubjectDN().toString());
            Log.i(TAG, "certInfo.Name " + signateCertificate.getSubjectDN().getName());
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Opens the keystore file with the PIN as password and returns the trusted certificate stored
     * under alias. It returns null for null arguments, and also when the file is missing or the
     * password does not open it, because those exceptions are printed and swallowed.
     */
    private X509Certificate getCertificate(String alias, char[] password) {
        X509Certificate signateCertificate = null;
        FileInputStream fis = null;
        if ((alias == null) || (password == null)) {
            return null;
        }
        try {

            fis = mContext.openFileInput(KEYSTORE_FILE);
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(fis, password);
            KeyStore.TrustedCertificateEntry tcEntry = (KeyStore.TrustedCertificateEntry) ks
                    .getEntry(alias, null);
            signateCertificate = (X509Certificate) tcEntry
                    .getTrustedCertificate();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return signateCertificate;
    }

    /**
     * Saves the CUID under "cuid" with commit, which writes synchronously. It returns true
     * whatever commit returns.
     */
    private boolean storeCuid(String cuid) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("cuid", cuid);

        // Commit the edits!
        editor.commit();
        return true;
    }

    /**
     * Reads the CUID saved at registration, or null if none was saved; getCuid(long) instead reads
     * it from the card.
     */
    private String getCuid() {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
        String cuid = settings.getString("cuid", null);
        return cuid;
    }

    /**
     * Removes only the "cuid" key and returns commit's result, which clearRegistrationInfo
     * ignores.
     */
    private boolean clearCuid() {

        SharedPreferences preferences = mContext.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.edit().remove("cuid").commit();
    }

    /**
     * Entry point for registration; the caller must already hold the permit from getInstance. It
     * sets the PIN and operation before calling connectCard. It then runs registerCard() at once
     * if the card is already connected (state 4); otherwise the connection callback runs it. A
     * SmartCardException from connectCard is reported through notifyError, which releases the
     * permit.
     */
    synchronized void registerCard(char[] pin, registerCardCallBack cb) {
        Log.d(TAG, "registerCard:Current Thread: " + Thread.currentThread().getName());
        int scState;
        mRegisterCardCallBack = cb;
        mOperation = OPT_REGISTERCARD;
        if (pin == null) {
            mLastError = SmartCardService.VERIFY_PIN_CARDERROR;
            notifyError();
        } else {
            mPin = pin;
            try {
                scState = connectCard();
                if (scState == SmartCardConnection.STATE_CONNECTED) {
                    registerCard();
                }
            } catch (Exception e) {
                e.printStackTrace();
                notifyError();
            }
        }
    }

    /**
     * Same pattern as registerCard: mOperation is set before the null check, so a null PIN is
     * answered with error 5 through verifyPinCallback.
     */
    synchronized void verifyPin(char[] pin, verifyPinCallback cb) {
        Log.d(TAG, "verifyPin:Current Thread: " + Thread.currentThread().getName());
        int scState;
        mVerifyPinCallback = cb;
        mPin = pin;
        mOperation = OPT_VERIFYPIN;
        if (pin == null) {
            mLastError = SmartCardService.VERIFY_PIN_CARDERROR;
            notifyError();
        } else {
            try {
                scState = connectCard();
                if (scState == SmartCardConnection.STATE_CONNECTED) {
                    verifyPin();
                }
            } catch (Exception e) {
                e.printStackTrace();
                notifyError();
            }
        }
    }

    /**
     * Same pattern: a null PIN gives error 5 through the verify-card callback. Otherwise the card
     * check runs now, or after the connection comes up.
     */
    synchronized void verifyCard(char[] pin, verifyCardCallBack cb) {
        Log.d(TAG, "verifyCard:Current Thread: " + Thread.currentThread().getName());
        int scState;
        mVerifyCardCallBack = cb;
        mPin = pin;
        mOperation = OPT_VERIFYCARD;
        if (pin == null) {
            mLastError = SmartCardService.VERIFY_PIN_CARDERROR;
            notifyError();
        } else {
            try {
                scState = connectCard();
                if (scState == SmartCardConnection.STATE_CONNECTED) {
                    verifyCard();
                }
            } catch (Exception e) {
                e.printStackTrace();
                notifyError();
            }
        }
    }

    /**
     * Same pattern as registerCard. The callback is kept in its own field so that completion and
     * notifyError answer the unregister request.
     */
    synchronized void unRegisterCard(char[] pin, registerCardCallBack cb) {
        Log.d(TAG, "unRegisterCard:Current Thread: " + Thread.currentThread().getName());
        int scState;
        mUnRegisterCardCallBack = cb;
        mOperation = OPT_UNREGISTERCARD;
        if (pin == null) {
            mLastError = SmartCardService.VERIFY_PIN_CARDERROR;
            notifyError();
        } else {
            mPin = pin;
            try {
                scState = connectCard();
                if (scState == SmartCardConnection.STATE_CONNECTED) {
                    unRegisterCard();
                }
            } catch (Exception e) {
                e.printStackTrace();
                notifyError();
            }
        }
    }

    /**
     * Needs no PIN, since the count is read without login. A connection failure answers the
     * callback with -1 through notifyError.
     */
    synchronized void getCardLoginAttemptRemain(getCardInfoCallBack cb) {
        Log.d(TAG, "getCardLoginAttemptRemain:Current Thread: " + Thread.currentThread().getName());
        int scState;
        mGetCardInfoCallBack = cb;
        mOperation = OPT_CARDATTEMPTREMAIN;
        try {
            scState = connectCard();
            if (scState == SmartCardConnection.STATE_CONNECTED) {
                getCardLoginAttemptRemain();
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyError();
        }
    }

    /**
     * Rechecks registration from the app's file list on a new thread and gives back the permit at
     * once, so the flag may still hold its old value when the permit is released. It only ever
     * sets the flag to true; a missing file does not clear it.
     */
    void updateRegistrationStaus() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] files = mContext.fileList();
                if (files != null && files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].equals(KEYSTORE_FILE)) {
                            mIsCardRegistered = true;
                        }
                    }
                }
                Log.i(TAG, "mIsCardRegistered: " + mIsCardRegistered);
            }
        }).start();
        cardAccess.release();
        Log.d(TAG, "card access lock released " + Thread.currentThread().getName());
    }

    /**
     * Reads the static flag without taking the permit and without needing the instance.
     */
    static boolean isCardRegistered() {
        return mIsCardRegistered;
    }

    /**
     * Callbacks receive the result code and the PIN that was used. They run on the thread that
     * finished the operation, which is the connection callback's thread when the card was not yet
     * connected.
     */
    interface verifyPinCallback {
        public void onVerifyComplete(int errorCode, char[] pin);
    }

    public interface verifyCardCallBack {
        public void onComplete(int errorCode, char[] pin);
    }

    public interface registerCardCallBack {
        public void onComplete(int errorCode, char[] pin);
    }

    public interface getCardInfoCallBack {
        public void onRemaingLoginAttempt(int remainingAttempt);
    }

    /**
     * Carries only a message. The result code travels separately in mLastError, which is set
     * before each throw.
     */
    private class SmartCardException extends Exception {
        public SmartCardException(String msg) {
            super(msg);
        }
    }

}
