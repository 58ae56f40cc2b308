/*
 * Stand-in for the card vendor's smart card service: on a device, the vendor's app that reaches the
 * Bluetooth card reader and serves the reader connection and PKCS#11 over binder.
 */
package cardvendor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.sec.enterprise.knox.smartcard.connection.ISmartCardConnection;
import com.sec.enterprise.knox.smartcard.connection.ISmartCardConnectionCallback;
import com.sec.enterprise.knox.smartcard.connection.SmartCardConnectionData;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_ATTRIBUTE;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_MECHANISM;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_MECHANISM_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_SESSION_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_SLOT_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_TOKEN_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.IPkcs11;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The reader starts paired, with card "card1" inserted and not connected (state 0). A card keeps
 * its PIN tries when it is taken out and put back.
 */
public class SoftCardService extends Service {
    /** The name the reader reports to the callback. */
    public static final String READER_NAME = "SoftCard Reader";

    private final Map<String, SoftCard> mCards = new HashMap<>();
    private final Module mPkcs11 = new Module();
    private boolean mPaired = true;
    private int mState;
    private ISmartCardConnectionCallback mCallback;

    public SoftCardService() {
        insertCard("card1");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mConnection;
    }

    /** Without a paired reader, open() reports onSmartCardConnectionError(1). */
    public synchronized void setReaderPaired(boolean paired) {
        mPaired = paired;
    }

    /** Puts the card of cardvendor/<name>.p12 in the reader, ending the sessions of the last. */
    public void insertCard(String name) {
        SoftCard card;
        synchronized (this) {
            card = mCards.get(name);
            if (card == null) {
                card = new SoftCard(name);
                mCards.put(name, card);
            }
        }
        mPkcs11.insert(card);
    }

    /** Takes the card out: state 0 and onSmartCardDisconnected(READER_NAME, 6). */
    public void removeCard() {
        mPkcs11.insert(null);
        ISmartCardConnectionCallback callback;
        synchronized (this) {
            mState = 0;
            callback = mCallback;
        }
        try {
            if (callback != null) {
                callback.onSmartCardDisconnected(READER_NAME, 6);
            }
        } catch (RemoteException e) {
            // the client is gone
        }
    }

    private void connect() {
        ISmartCardConnectionCallback callback;
        boolean paired;
        synchronized (this) {
            paired = mPaired;
            if (paired) {
                mState = 4;
            }
            callback = mCallback;
        }
        try {
            if (callback != null && paired) {
                callback.onSmartCardConnected(READER_NAME);
            } else if (callback != null) {
                callback.onSmartCardConnectionError(1);
            }
        } catch (RemoteException e) {
            // the client is gone
        }
    }

    private final ISmartCardConnection.Stub mConnection = new ISmartCardConnection.Stub() {
        public int getState() {
            synchronized (SoftCardService.this) {
                return mState;
            }
        }

        /** Answers 0 at once; the outcome reaches the callback from another thread. */
        public int open(SmartCardConnectionData data) {
            new Thread(SoftCardService.this::connect).start();
            return 0;
        }

        public void registerCallback(ISmartCardConnectionCallback callback) {
            synchronized (SoftCardService.this) {
                mCallback = callback;
            }
        }

        public boolean isDeviceConnectedWithCard() {
            return getState() == 4 && mPkcs11.mCard != null;
        }

        public Map<String, String> getSmartCardDependency() {
            return SoftCard.dependencies();
        }

        public IBinder getPkcs11() {
            return mPkcs11;
        }
    };

    /** The vendor's PKCS#11 module: one slot (id 1) holding the inserted card. */
    private static class Module extends IPkcs11.Stub {
        private static final SecureRandom RANDOM = new SecureRandom();

        /** Per session: the handles a search has left, and the key C_SignInit chose. */
        private static class Session {
            List<Long> found;
            long signKey;
        }

        private volatile SoftCard mCard;
        private final Map<Long, Session> mSessions = new HashMap<>();
        private long mLastHandle;
        private boolean mLoggedIn;
        private boolean mInitialized;

        synchronized void insert(SoftCard card) {
            mCard = card;
            reset();
        }

        private void reset() {
            mSessions.clear();
            mLoggedIn = false;
        }

        private SoftCard card(long slotID) throws RemoteException {
            if (slotID != 1) {
                throw SoftCard.err("CKR_SLOT_ID_INVALID", 0x3);
            }
            if (mCard == null) {
                throw SoftCard.err("CKR_TOKEN_NOT_PRESENT", 0xE0);
            }
            return mCard;
        }

        private Session session(long h) throws RemoteException {
            Session s = mSessions.get(h);
            if (s == null) {
                throw SoftCard.err("CKR_SESSION_HANDLE_INVALID", 0xB3);
            }
            return s;
        }

        /** The private key (3) exists only while logged in. */
        private boolean visible(long object) {
            return object >= 1 && object <= 3 && (object != 3 || mLoggedIn);
        }

        private static RemoteException no() {
            return SoftCard.err("CKR_FUNCTION_NOT_SUPPORTED", 0x54);
        }

        /** Not a C_ call: there is no library to load. */
        public void Load() {
        }

        /** Starts with no session and no login; a second call before C_Finalize is refused. */
        public synchronized void C_Initialize() throws RemoteException {
            if (mInitialized) {
                throw SoftCard.err("CKR_CRYPTOKI_ALREADY_INITIALIZED", 0x191);
            }
            mInitialized = true;
            reset();
        }

        public synchronized void C_Finalize() throws RemoteException {
            if (!mInitialized) {
                throw SoftCard.err("CKR_CRYPTOKI_NOT_INITIALIZED", 0x190);
            }
            mInitialized = false;
            reset();
        }

        /**
         * This stub checks initialization only in C_Initialize and C_Finalize, so this and the
         * other calls work before C_Initialize, whereas a PKCS#11 module answers
         * CKR_CRYPTOKI_NOT_INITIALIZED to them.
         */
        public long[] C_GetSlotList(boolean tokenPresent) {
            return tokenPresent && mCard == null ? new long[0] : new long[] { 1 };
        }

        /**
         * Only the PIN-try flags are set here; the label, serial number and other token info
         * fields that PKCS#11 defines are not filled in by this stub.
         */
        public synchronized CK_TOKEN_INFO C_GetTokenInfo(long slotID) throws RemoteException {
            int tries = card(slotID).tries;
            CK_TOKEN_INFO info = new CK_TOKEN_INFO();
            info.flags = (tries < 3 ? 0x10000 : 0) | (tries == 1 ? 0x20000 : 0)
                    | (tries == 0 ? 0x40000 : 0);
            return info;
        }

        public synchronized long GetRemainingTokenLoginAttempt(long slotID) throws RemoteException {
            return card(slotID).tries;
        }

        /**
         * The flags argument is ignored in this stub, while a PKCS#11 module refuses a session
         * whose flags lack CKF_SERIAL_SESSION with CKR_SESSION_PARALLEL_NOT_SUPPORTED.
         */
        public synchronized long C_OpenSession(long slotID, long flags) throws RemoteException {
            card(slotID);
            mSessions.put(++mLastHandle, new Session());
            return mLastHandle;
        }

        public synchronized void C_CloseSession(long h) throws RemoteException {
            session(h);
            mSessions.remove(h);
            if (mSessions.isEmpty()) {
                mLoggedIn = false;
            }
        }

        /**
         * userType is ignored and a repeated login is accepted, where PKCS#11 tells a user login
         * from a security officer one and answers CKR_USER_ALREADY_LOGGED_IN to a second login.
         */
        public synchronized void C_Login(long h, long userType, char[] pPin)
                throws RemoteException {
            session(h);
            mCard.login(pPin);
            mLoggedIn = true;
        }

        public synchronized void C_Logout(long h) throws RemoteException {
            session(h);
            mLoggedIn = false;
        }

        public synchronized void C_FindObjectsInit(long h, CK_ATTRIBUTE[] pTemplate)
                throws RemoteException {
            Session s = session(h);
            s.found = new ArrayList<>();
            for (long object = 1; object <= 3; object++) {
                if (visible(object) && mCard.matches(object, pTemplate)) {
                    s.found.add(object);
                }
            }
        }

        public synchronized long[] C_FindObjects(long h, long ulMaxObjectCount)
                throws RemoteException {
            Session s = session(h);
            if (s.found == null) {
                throw SoftCard.err("CKR_OPERATION_NOT_INITIALIZED", 0x91);
            }
            long[] handles = new long[(int) Math.min(ulMaxObjectCount, s.found.size())];
            for (int i = 0; i < handles.length; i++) {
                handles[i] = s.found.remove(0);
            }
            return handles;
        }

        public synchronized void C_FindObjectsFinal(long h) throws RemoteException {
            session(h).found = null;
        }

        /** Sets each element's pValue to the value, a byte[] of its exact length. */
        public synchronized void C_GetAttributeValue(long h, long hObject, CK_ATTRIBUTE[] pTemplate)
                throws RemoteException {
            session(h);
            if (!visible(hObject)) {
                throw SoftCard.err("CKR_OBJECT_HANDLE_INVALID", 0x82);
            }
            for (CK_ATTRIBUTE a : pTemplate) {
                a.pValue = mCard.attribute(hObject, a.type);
            }
        }

        public synchronized byte[] C_GenerateRandom(long h, long randomDataSize)
                throws RemoteException {
            session(h);
            byte[] random = new byte[(int) randomDataSize];
            RANDOM.nextBytes(random);
            return random;
        }

        /** Only mechanism 6, CKM_SHA1_RSA_PKCS, with the private key, after login. */
        public synchronized void C_SignInit(long h, CK_MECHANISM pMechanism, long hKey)
                throws RemoteException {
            Session s = session(h);
            if (pMechanism.mechanism != 6) {
                throw SoftCard.err("CKR_MECHANISM_INVALID", 0x70);
            }
            if (!mLoggedIn) {
                throw SoftCard.err("CKR_USER_NOT_LOGGED_IN", 0x101);
            }
            if (hKey != 3) {
                throw SoftCard.err("CKR_KEY_HANDLE_INVALID", 0x60);
            }
            s.signKey = hKey;
        }

        public synchronized byte[] C_Sign(long h, byte[] pData) throws RemoteException {
            Session s = session(h);
            if (!mLoggedIn) {
                throw SoftCard.err("CKR_USER_NOT_LOGGED_IN", 0x101);
            }
            if (s.signKey == 0) {
                throw SoftCard.err("CKR_OPERATION_NOT_INITIALIZED", 0x91);
            }
            s.signKey = 0;
            return mCard.sign(pData);
        }

        // Every other call: CKR_FUNCTION_NOT_SUPPORTED.
        public CK_INFO C_GetInfo() throws RemoteException { throw no(); }
        public CK_SLOT_INFO C_GetSlotInfo(long a1) throws RemoteException { throw no(); }
        public long[] C_GetMechanismList(long a1) throws RemoteException { throw no(); }
        public CK_MECHANISM_INFO C_GetMechanismInfo(long a1, long a2) throws RemoteException {
            throw no();
        }
        public void C_InitToken(long a1, char[] a2, char[] a3) throws RemoteException {
            throw no();
        }
        public void C_InitPIN(long a1, char[] a2) throws RemoteException { throw no(); }
        public void C_SetPIN(long a1, char[] a2, char[] a3) throws RemoteException { throw no(); }
        public void C_CloseAllSessions(long a1) throws RemoteException { throw no(); }
        public CK_SESSION_INFO C_GetSessionInfo(long a1) throws RemoteException { throw no(); }
        public byte[] C_GetOperationState(long a1) throws RemoteException { throw no(); }
        public void C_SetOperationState(long a1, byte[] a2, long a3, long a4)
                throws RemoteException {
            throw no();
        }
        public long C_CreateObject(long a1, CK_ATTRIBUTE[] a2) throws RemoteException {
            throw no();
        }
        public long C_CopyObject(long a1, long a2, CK_ATTRIBUTE[] a3) throws RemoteException {
            throw no();
        }
        public void C_DestroyObject(long a1, long a2) throws RemoteException { throw no(); }
        public long C_GetObjectSize(long a1, long a2) throws RemoteException { throw no(); }
        public void C_SetAttributeValue(long a1, long a2, CK_ATTRIBUTE[] a3)
                throws RemoteException {
            throw no();
        }
        public void C_EncryptInit(long a1, CK_MECHANISM a2, long a3) throws RemoteException {
            throw no();
        }
        public byte[] C_Encrypt(long a1, byte[] a2) throws RemoteException { throw no(); }
        public byte[] C_EncryptUpdate(long a1, byte[] a2) throws RemoteException { throw no(); }
        public byte[] C_EncryptFinal(long a1) throws RemoteException { throw no(); }
        public void C_DecryptInit(long a1, CK_MECHANISM a2, long a3) throws RemoteException {
            throw no();
        }
        public byte[] C_Decrypt(long a1, byte[] a2) throws RemoteException { throw no(); }
        public byte[] C_DecryptUpdate(long a1, byte[] a2) throws RemoteException { throw no(); }
        public byte[] C_DecryptFinal(long a1) throws RemoteException { throw no(); }
        public void C_DigestInit(long a1, CK_MECHANISM a2) throws RemoteException { throw no(); }
        public byte[] C_Digest(long a1, byte[] a2) throws RemoteException { throw no(); }
        public void C_DigestUpdate(long a1, byte[] a2) throws RemoteException { throw no(); }
        public void C_DigestKey(long a1, long a2) throws RemoteException { throw no(); }
        public byte[] C_DigestFinal(long a1) throws RemoteException { throw no(); }
        public void C_SignUpdate(long a1, byte[] a2) throws RemoteException { throw no(); }
        public byte[] C_SignFinal(long a1) throws RemoteException { throw no(); }
        public void C_SignRecoverInit(long a1, CK_MECHANISM a2, long a3) throws RemoteException {
            throw no();
        }
        public byte[] C_SignRecover(long a1, byte[] a2) throws RemoteException { throw no(); }
        public void C_VerifyInit(long a1, CK_MECHANISM a2, long a3) throws RemoteException {
            throw no();
        }
        public void C_Verify(long a1, byte[] a2, byte[] a3) throws RemoteException { throw no(); }
        public void C_VerifyUpdate(long a1, byte[] a2) throws RemoteException { throw no(); }
        public void C_VerifyFinal(long a1, byte[] a2) throws RemoteException { throw no(); }
        public void C_VerifyRecoverInit(long a1, CK_MECHANISM a2, long a3) throws RemoteException {
            throw no();
        }
        public byte[] C_VerifyRecover(long a1, byte[] a2) throws RemoteException { throw no(); }
        public byte[] C_DigestEncryptUpdate(long a1, byte[] a2) throws RemoteException {
            throw no();
        }
        public byte[] C_DecryptDigestUpdate(long a1, byte[] a2) throws RemoteException {
            throw no();
        }
        public byte[] C_SignEncryptUpdate(long a1, byte[] a2) throws RemoteException { throw no(); }
        public byte[] C_DecryptVerifyUpdate(long a1, byte[] a2) throws RemoteException {
            throw no();
        }
        public long C_GenerateKey(long a1, CK_MECHANISM a2, CK_ATTRIBUTE[] a3)
                throws RemoteException {
            throw no();
        }
        public long[] C_GenerateKeyPair(long a1, CK_MECHANISM a2, CK_ATTRIBUTE[] a3,
                CK_ATTRIBUTE[] a4) throws RemoteException {
            throw no();
        }
        public byte[] C_WrapKey(long a1, CK_MECHANISM a2, long a3, long a4) throws RemoteException {
            throw no();
        }
        public long C_UnwrapKey(long a1, CK_MECHANISM a2, long a3, byte[] a4, CK_ATTRIBUTE[] a5)
                throws RemoteException {
            throw no();
        }
        public long C_DeriveKey(long a1, CK_MECHANISM a2, long a3, CK_ATTRIBUTE[] a4)
                throws RemoteException {
            throw no();
        }
        public void C_SeedRandom(long a1, byte[] a2) throws RemoteException { throw no(); }
        public void C_GetFunctionStatus(long a1) throws RemoteException { throw no(); }
        public void C_CancelFunction(long a1) throws RemoteException { throw no(); }
    }
}
