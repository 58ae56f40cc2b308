/*
 * Exposes a PKCS#11-style token API to Java callers by forwarding every call across a Binder
 * interface to a remote IPkcs11 service. The constructor wraps the given IBinder, then calls Load
 * at once, so building an instance can already fail. Each C_ method follows one pattern. If the
 * service proxy exists, the method delegates to it and turns any RemoteException into a
 * PKCS11Exception that carries only the message. If the proxy is null, it skips the call and
 * returns null, 0L or nothing. Callers still follow the usual PKCS#11 order: C_Initialize, then
 * slot and session calls using the returned handles, then C_Finalize.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

import android.os.IBinder;
import android.os.RemoteException;

import com.sec.enterprise.knox.smartcard.SmartCardAdapter;

/**
 * Keeps no token state of its own. Slot IDs, session handles and object handles are plain longs
 * issued by the remote service and passed back to it unchanged, so their meaning and lifetime are
 * decided there.
 */
public class Pkcs11 {
    private static String TAG = "Pkcs11";
    private String mPkcs11ModulePath;

    /**
     * Final and assigned once in the constructor. Every method tests it for null instead of
     * throwing, so a missing service turns calls into silent no-ops with default results.
     */
    private final IPkcs11 mService;

    /**
     * Construction converts the binder and makes the remote Load call before returning, so a
     * failing service shows up here rather than at the first C_ call.
     */
    public Pkcs11(IBinder service, String moduleName, SmartCardAdapter adapter) {
        mPkcs11ModulePath = moduleName;
        // asInterface yields either a local implementation or a Binder proxy for the interface; if
        // it yields null, the null checks below make every call a no-op.
        mService = IPkcs11.Stub.asInterface(service);
        mAdapter = adapter;
        // Load runs last, after mAdapter is set, so every final field is assigned before any
        // remote call; if Load throws, the caller never receives the object.
        Load();
    }

    /**
     * Public and callable again after construction; nothing here prevents repeated loading, so
     * each call issues another remote Load.
     */
    public void Load() throws UnsatisfiedLinkError {
        if (mService != null) {
            try {
                mService.Load();
            } catch (RemoteException e) {
                // UnsatisfiedLinkError is an Error rather than a checked exception, so constructor
                // callers are not forced to catch it; only the message of the RemoteException,
                // possibly null, is kept.
                throw new UnsatisfiedLinkError(e.getMessage());
            }
        }
    }

    /**
     * Comes before the slot, token and session calls below. With a null service it returns
     * normally, so a normal return does not prove the library was initialized.
     */
    public void C_Initialize() throws PKCS11Exception {

        if (mService != null) {
            try {
                mService.C_Initialize();
            } catch (RemoteException e) {
                // Same conversion is used throughout: the RemoteException is not attached as a
                // cause, so the Binder failure's stack trace is not carried into the
                // PKCS11Exception.
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    /**
     * Ends library use begun by C_Initialize; session and object handles issued before it should
     * not be passed to the other methods afterwards.
     */
    public void C_Finalize() throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_Finalize();
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    /**
     * Returns null both when the service is absent and when the service itself returns null, so
     * the result alone cannot tell these cases apart.
     */
    public CK_INFO C_GetInfo() throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_GetInfo();
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    /**
     * tokenPresent is forwarded as given; the returned slot IDs are the inputs for C_GetSlotInfo,
     * C_GetTokenInfo, C_GetMechanismList and C_OpenSession.
     */
    public long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_GetSlotList(tokenPresent);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    public CK_SLOT_INFO C_GetSlotInfo(long slotID) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_GetSlotInfo(slotID);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    public CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_GetTokenInfo(slotID);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Yields the mechanism type codes a slot supports; each code can be passed with the same
     * slotID to C_GetMechanismInfo for its details.
     */
    public long[] C_GetMechanismList(long slotID) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_GetMechanismList(slotID);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    public CK_MECHANISM_INFO C_GetMechanismInfo(long slotID, long type) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_GetMechanismInfo(slotID, type);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    /**
     * The PIN and label arrays go straight to the service and are neither copied nor cleared here,
     * so the caller keeps ownership of their contents.
     */
    public void C_InitToken(long slotID, char[] pPin, char[] pLabel) throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_InitToken(slotID, pPin, pLabel);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    public void C_InitPIN(long hSession, char[] pPin) throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_InitPIN(hSession, pPin);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    /**
     * Old and new PIN travel together in a single remote call, under the session given by
     * hSession.
     */
    public void C_SetPIN(long hSession, char[] pOldPin, char[] pNewPin) throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_SetPIN(hSession, pOldPin, pNewPin);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    /**
     * Returns the session handle that nearly every method below takes as hSession. With no service
     * it returns 0L, so a zero handle should be treated as no session opened.
     */
    public long C_OpenSession(long slotID, long flags) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_OpenSession(slotID, flags);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        // Same 0L default is used by every long-returning method; it matches the PKCS#11
        // invalid-handle value of 0.
        return 0L;
    }

    public void C_CloseSession(long hSession) throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_CloseSession(hSession);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    /**
     * Closes every session on the slot at once, so any session handles for that slot held
     * elsewhere become stale as well.
     */
    public void C_CloseAllSessions(long slotID) throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_CloseAllSessions(slotID);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    public CK_SESSION_INFO C_GetSessionInfo(long hSession) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_GetSessionInfo(hSession);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    /**
     * The returned bytes are opaque to this class and only make sense when handed back to
     * C_SetOperationState.
     */
    public byte[] C_GetOperationState(long hSession) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_GetOperationState(hSession);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Restores state taken by C_GetOperationState; the key handles are forwarded unchanged,
     * encryption key first, then authentication key.
     */
    public void C_SetOperationState(long hSession, byte[] pOperationState, long hEncryptionKey,
            long hAuthenticationKey) throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_SetOperationState(hSession, pOperationState, hEncryptionKey,
                        hAuthenticationKey);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    /**
     * userType and the PIN are passed through unchecked; a successful login lasts until C_Logout
     * on a session of the same token.
     */
    public void C_Login(long hSession, long userType, char[] pPin) throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_Login(hSession, userType, pPin);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    public void C_Logout(long hSession) throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_Logout(hSession);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    /**
     * Template attributes describe the new object; the returned object handle is 0L when there is
     * no service.
     */
    public long C_CreateObject(long hSession, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_CreateObject(hSession, pTemplate);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return 0L;
    }

    /**
     * Copies hObject, with pTemplate applied to the copy, and returns the new object's handle.
     */
    public long C_CopyObject(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate)
            throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_CopyObject(hSession, hObject, pTemplate);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return 0L;
    }

    public void C_DestroyObject(long hSession, long hObject) throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_DestroyObject(hSession, hObject);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    /**
     * The size is whatever the service reports; a 0L from a missing service looks the same as a
     * reported size of zero.
     */
    public long C_GetObjectSize(long hSession, long hObject) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_GetObjectSize(hSession, hObject);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return 0L;
    }

    /**
     * Nothing is returned, so attribute values can reach the caller only through pTemplate, and
     * only if the service writes them back into that array.
     */
    public void C_GetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate)
            throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_GetAttributeValue(hSession, hObject, pTemplate);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    public void C_SetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate)
            throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_SetAttributeValue(hSession, hObject, pTemplate);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    /**
     * Starts a search on the session, driven by C_FindObjects and closed by C_FindObjectsFinal
     * before another search starts there.
     */
    public void C_FindObjectsInit(long hSession, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_FindObjectsInit(hSession, pTemplate);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    /**
     * Returns at most ulMaxObjectCount handles per call. For example, with a limit of 10 and 25
     * matches, three calls yield 10, 10 and 5 handles. A null result also comes from a missing
     * service.
     */
    public long[] C_FindObjects(long hSession, long ulMaxObjectCount) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_FindObjects(hSession, ulMaxObjectCount);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Closes the search begun by C_FindObjectsInit, freeing the session for a new search or other
     * use.
     */
    public void C_FindObjectsFinal(long hSession) throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_FindObjectsFinal(hSession);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    /**
     * Starts an encryption operation on the session. Follow it with one C_Encrypt, or with
     * C_EncryptUpdate calls and a closing C_EncryptFinal.
     */
    public void C_EncryptInit(long hSession, CK_MECHANISM pMechanism, long hKey)
            throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_EncryptInit(hSession, pMechanism, hKey);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    /**
     * Single-part form: the whole ciphertext comes back in one array, sized by the service.
     */
    public byte[] C_Encrypt(long hSession, byte[] pData) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_Encrypt(hSession, pData);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Returns whatever ciphertext the service can produce for this part. While the service buffers
     * data, this may be shorter than the input, or empty.
     */
    public byte[] C_EncryptUpdate(long hSession, byte[] pPart) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_EncryptUpdate(hSession, pPart);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Returns any output still pending and ends the operation, so more encryption needs a new
     * C_EncryptInit.
     */
    public byte[] C_EncryptFinal(long hSession) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_EncryptFinal(hSession);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Mirror of C_EncryptInit, with the same Init, single-part or Update-and-Final pattern for the
     * decrypt methods below.
     */
    public void C_DecryptInit(long hSession, CK_MECHANISM pMechanism, long hKey)
            throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_DecryptInit(hSession, pMechanism, hKey);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    public byte[] C_Decrypt(long hSession, byte[] pEncryptedData) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_Decrypt(hSession, pEncryptedData);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    public byte[] C_DecryptUpdate(long hSession, byte[] pEncryptedPart) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_DecryptUpdate(hSession, pEncryptedPart);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    public byte[] C_DecryptFinal(long hSession) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_DecryptFinal(hSession);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Unlike the encrypt, sign and verify inits, this takes no key handle; C_DigestKey can feed a
     * key's value into the same running digest.
     */
    public void C_DigestInit(long hSession, CK_MECHANISM pMechanism) throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_DigestInit(hSession, pMechanism);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    public byte[] C_Digest(long hSession, byte[] data) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_Digest(hSession, data);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Returns nothing; the running digest lives in the service and is read out only by
     * C_DigestFinal.
     */
    public void C_DigestUpdate(long hSession, byte[] pPart) throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_DigestUpdate(hSession, pPart);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    public void C_DigestKey(long hSession, long hKey) throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_DigestKey(hSession, hKey);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    /**
     * Ends the digest operation, so hashing more data on this session needs a new C_DigestInit.
     */
    public byte[] C_DigestFinal(long hSession) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_DigestFinal(hSession);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Follows the same pattern: C_Sign for single-part data, or C_SignUpdate calls followed by
     * C_SignFinal to obtain the signature.
     */
    public void C_SignInit(long hSession, CK_MECHANISM pMechanism, long hKey)
            throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_SignInit(hSession, pMechanism, hKey);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    public byte[] C_Sign(long hSession, byte[] pData) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_Sign(hSession, pData);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    public void C_SignUpdate(long hSession, byte[] pPart) throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_SignUpdate(hSession, pPart);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    public byte[] C_SignFinal(long hSession) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_SignFinal(hSession);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Starts the recovery variant: C_SignRecover produces a signature from which C_VerifyRecover
     * can later return the data.
     */
    public void C_SignRecoverInit(long hSession, CK_MECHANISM pMechanism, long hKey)
            throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_SignRecoverInit(hSession, pMechanism, hKey);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    public byte[] C_SignRecover(long hSession, byte[] pData) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_SignRecover(hSession, pData);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    public void C_VerifyInit(long hSession, CK_MECHANISM pMechanism, long hKey)
            throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_VerifyInit(hSession, pMechanism, hKey);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    /**
     * Returns no boolean. Because only RemoteException is translated here, a rejected signature
     * reaches the caller only if the service call itself throws.
     */
    public void C_Verify(long hSession, byte[] pData, byte[] pSignature) throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_Verify(hSession, pData, pSignature);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    public void C_VerifyUpdate(long hSession, byte[] pPart) throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_VerifyUpdate(hSession, pPart);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    /**
     * Ends a multi-part verification begun by C_VerifyInit and fed by C_VerifyUpdate; the outcome
     * is signalled the same way as in C_Verify.
     */
    public void C_VerifyFinal(long hSession, byte[] pSignature) throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_VerifyFinal(hSession, pSignature);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    public void C_VerifyRecoverInit(long hSession, CK_MECHANISM pMechanism, long hKey)
            throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_VerifyRecoverInit(hSession, pMechanism, hKey);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    public byte[] C_VerifyRecover(long hSession, byte[] pSignature) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_VerifyRecover(hSession, pSignature);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Needs both a digest and an encryption operation active on the session. The part is added to
     * the digest, and the returned bytes are its encryption.
     */
    public byte[] C_DigestEncryptUpdate(long hSession, byte[] pPart) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_DigestEncryptUpdate(hSession, pPart);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Works in the reverse direction: decrypts the part, feeds the plaintext to the active digest,
     * and returns the plaintext.
     */
    public byte[] C_DecryptDigestUpdate(long hSession, byte[] pEncryptedPart)
            throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_DecryptDigestUpdate(hSession, pEncryptedPart);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Needs both signing and encryption active on the session; the input feeds the signature, and
     * the returned bytes are its ciphertext.
     */
    public byte[] C_SignEncryptUpdate(long hSession, byte[] pPart) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_SignEncryptUpdate(hSession, pPart);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Decrypts the part, passes the plaintext to the active verification and returns the
     * plaintext; the verdict still comes from C_VerifyFinal.
     */
    public byte[] C_DecryptVerifyUpdate(long hSession, byte[] pEncryptedPart)
            throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_DecryptVerifyUpdate(hSession, pEncryptedPart);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Returns the handle of a new key built by the mechanism with the template's attributes, or 0L
     * without a service.
     */
    public long C_GenerateKey(long hSession, CK_MECHANISM pMechanism, CK_ATTRIBUTE[] pTemplate)
            throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_GenerateKey(hSession, pMechanism, pTemplate);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return 0L;
    }

    /**
     * Takes a separate attribute template for each key of the pair; the returned array carries the
     * new key handles as the service reports them.
     */
    public long[] C_GenerateKeyPair(long hSession, CK_MECHANISM pMechanism,
            CK_ATTRIBUTE[] pPublicKeyTemplate, CK_ATTRIBUTE[] pPrivateKeyTemplate)
            throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_GenerateKeyPair(hSession, pMechanism, pPublicKeyTemplate,
                        pPrivateKeyTemplate);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Returns hKey encrypted under hWrappingKey, as bytes that C_UnwrapKey can turn back into a
     * key object.
     */
    public byte[] C_WrapKey(long hSession, CK_MECHANISM pMechanism, long hWrappingKey, long hKey)
            throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_WrapKey(hSession, pMechanism, hWrappingKey, hKey);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Reverses C_WrapKey: pTemplate sets the attributes of the recreated key, whose handle is
     * returned.
     */
    public long C_UnwrapKey(long hSession, CK_MECHANISM pMechanism, long hUnwrappingKey,
            byte[] pWrappedKey, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_UnwrapKey(hSession, pMechanism, hUnwrappingKey, pWrappedKey,
                        pTemplate);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return 0L;
    }

    /**
     * Creates a new key from hBaseKey using the mechanism and its parameters, and returns the new
     * key's handle.
     */
    public long C_DeriveKey(long hSession, CK_MECHANISM pMechanism, long hBaseKey,
            CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_DeriveKey(hSession, pMechanism, hBaseKey, pTemplate);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return 0L;
    }

    /**
     * Mixes caller-supplied bytes into the token's random generator; nothing is returned.
     */
    public void C_SeedRandom(long hSession, byte[] pSeed) throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_SeedRandom(hSession, pSeed);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    /**
     * randomDataSize is the number of bytes requested; for example, 32 asks the service for a
     * 32-byte array.
     */
    public byte[] C_GenerateRandom(long hSession, long randomDataSize) throws PKCS11Exception {
        if (mService != null) {
            try {
                return mService.C_GenerateRandom(hSession, randomDataSize);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Returns nothing, so any status can reach the caller only as an exception.
     */
    public void C_GetFunctionStatus(long hSession) throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_GetFunctionStatus(hSession);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    public void C_CancelFunction(long hSession) throws PKCS11Exception {
        if (mService != null) {
            try {
                mService.C_CancelFunction(hSession);
            } catch (RemoteException e) {
                throw new PKCS11Exception(e.getMessage());
            }
        }
    }

    /**
     * Never contacts or checks the service: flags and pReserved are ignored and 0 is returned
     * every time. To notice token changes, callers can poll C_GetSlotList or C_GetSlotInfo
     * instead.
     */
    public long C_WaitForSlotEvent(long flags, Object pReserved) throws PKCS11Exception {
        // Wait for slot event not supported
        return 0;
    }

    /**
     * Empty override: collecting this object closes no sessions and never calls C_Finalize, so
     * callers end those explicitly.
     */
    @Override
    public void finalize() {
    }

    /**
     * Final, so it has to be assigned in the constructor; that assignment comes before the Load
     * call.
     */
    private final SmartCardAdapter mAdapter;

    /**
     * Returns how many login attempts remain for the token in slotID. If the service reports 3,
     * the result is 3.
     */
    public long GetRemainingTokenLoginAttempt(long slotID) throws PKCS11Exception {
        // Starting at 0 means a missing service yields 0, the same value as a token with no
        // attempts left, so a zero result has two meanings.
        long remainingAttempts = 0;
        if (mService != null) {
            try {
                remainingAttempts = mService.GetRemainingTokenLoginAttempt(slotID);
            } catch (RemoteException re) {
                throw new PKCS11Exception(re.getMessage());
            }
        }
        return remainingAttempts;
    }

}
