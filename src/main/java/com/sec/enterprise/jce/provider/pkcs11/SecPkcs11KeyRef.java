/*
 * Tracks token key objects with phantom references, so that their handles can be destroyed after
 * the Java key becomes unreachable. Each new reference records the token and handle and registers
 * with one static queue. It then drains that queue, calling C_DestroyObject on the key's own token
 * for every key already collected. Cleanup is therefore carried out when the next
 * reference is created, not by a separate thread.
 */
package com.sec.enterprise.jce.provider.pkcs11;

import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Exception;
import com.sec.generic.util.log.Log;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.security.ProviderException;

final class SecPkcs11KeyRef extends PhantomReference<SecPkcs11Key> {

    private static final String TAG = "SecPkcs11KeyRef";

    SecPkcs11KeyRef(SecPkcs11Key procKey, long keyHandleParam,
                  SecPkcs11Session currentSession) {

        // Registering with refQ lets the collector enqueue this reference once the key is only
        // phantom-reachable.
        super(procKey, refQ);
        Log.d(TAG, "SecPkcs11KeyRef - Key handle: " + keyHandleParam);
        Log.d(TAG, "SecPkcs11KeyRef - Ref Q: " + refQ.toString());
        // Token and handle are copied here because a phantom reference's get always returns null,
        // so the key cannot be consulted later.
        pkcs11Token = currentSession.token;
        keyHandle = keyHandleParam;
        //Remove the previous references which have been garbage collected.
        clearReferenceQueue(currentSession);
    }

    /**
     * Iterate through the Reference Queue and invoke C_DestroyObject for each
     * Key Object in the Queue
     *
     * @param currentSession SecPkcs11Session
     * @throws java.security.ProviderException
     */
    private static void clearReferenceQueue(SecPkcs11Session currentSession) {
        // poll never blocks, so only already-enqueued entries are handled. An exception from one
        // entry's presence check ends the loop and leaves later entries queued; a failed destroy
        // call is only logged.
        Log.d(TAG, "clearReferenceQueue");
        SecPkcs11KeyRef currentEntry;
        while ((currentEntry = (SecPkcs11KeyRef)refQ.poll()) != null) {
            Log.d(TAG, "clearReferenceQueue - Found entry in reference queue");
            currentEntry.clearKeyEntry(currentSession);
        }
        Log.d(TAG, "clearReferenceQueue - No more entry");
    }

    /***
     * Destroy the current key entry in the Reference Queue.
     *
     * @param currentSession SecPkcs11Session
     */
    private void clearKeyEntry(SecPkcs11Session currentSession) {
        // Uses the caller's session, without releasing it, when it is on the entry's token;
        // otherwise a session is borrowed from the entry's token and handed back. With the token
        // absent the entry is neither destroyed nor cleared, but poll has already taken it off the
        // queue.
        if (!pkcs11Token.isPresent()) {
            Log.d(TAG, "clearKeyEntry - Token NOT present");
        } else {
            SecPkcs11Session session = currentSession;
            try {
                Log.d(TAG, "clearKeyEntry - Opening session to release handle");
                if (session.token != pkcs11Token) {
                    session = pkcs11Token.getOpSession();
                }
                pkcs11Token.pkcs11.C_DestroyObject(session.id(),
                        this.keyHandle);
            } catch (PKCS11Exception e) {
                Log.d(TAG, "clearKeyEntry - Releasing handle failed: " + e.getMessage());
            } finally {
                if (session != currentSession) {
                    pkcs11Token.releaseSession(session);
                }
                // Clears the reference whether or not the destroy call succeeded.
                this.clear();
            }
        }
    }

    /**
     * Exposes the shared queue that every instance registers with.
     */
    static ReferenceQueue<SecPkcs11Key> referenceQueue() {
        return refQ;
    }

    /* Reference Queue for SecPkcs11Key */
    private static ReferenceQueue<SecPkcs11Key> refQ = new ReferenceQueue<SecPkcs11Key>();

    /* Handle to the Token instance that the key is generated from */
    final SecPkcs11Token pkcs11Token;

    /* Handle to the key object */
    final long keyHandle;
}
