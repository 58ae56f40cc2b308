/*
 * Represents the card in the provider's slot. It holds the Pkcs11 handle and a session manager
 * shared by all engines, answers presence checks by querying the slot each time, and hands login
 * back to the provider.
 */
package com.sec.enterprise.jce.provider.pkcs11;

import com.sec.enterprise.knox.smartcard.pkcs11.CK_SLOT_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_TOKEN_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Constants;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Exception;
import com.sec.enterprise.knox.smartcard.pkcs11.Pkcs11;

import java.security.ProviderException;

import javax.security.auth.login.LoginException;

final class SecPkcs11Token implements PKCS11Constants{

    private CK_TOKEN_INFO tokenInfo;
    final Pkcs11 pkcs11;

    private static final String TAG = "SecPkcs11Token";

    SecPkcs11Provider provider;

    final SecPkcs11SessionManager sessionManager;

    public SecPkcs11Token(SecPkcs11Provider provider) {
        tokenInfo = null;
        this.provider = provider;
        pkcs11 = provider.pkcs11;
        getTokenInfo();
        sessionManager = new SecPkcs11SessionManager(this);
    }

    protected void destroy() {
        tokenInfo = null;
    }

    /**
     * A session obtained here must be returned through releaseSession, as the provider and engines
     * do in finally blocks.
     */
    protected SecPkcs11Session getOpSession() throws PKCS11Exception {
        return sessionManager.getOpSession();
    }

    protected SecPkcs11Session releaseSession(SecPkcs11Session session) {
        return sessionManager.releaseSession(session);
    }

    protected void ensureValid() {

        if (isPresent() == false)
            throw new ProviderException("Token has been removed");
    }

    /**
     * Presence is queried live on every call, not cached. If the slot query itself fails, the key
     * store state for this token is deinitialized and the token info is dropped before a
     * ProviderException is thrown.
     */
    protected boolean isPresent() {

        long flags = 0;
        boolean ok;

        try {
            CK_SLOT_INFO slotInfo = provider.pkcs11
                    .C_GetSlotInfo(provider.slotID);
            flags = slotInfo.flags;
        } catch (PKCS11Exception e) {
            // Provider.Service.newInstance() only allows
            // NoSuchAlgorithmException to be thrown but the
            // card has been removed.
            SecPkcs11KeyStore.deInitialize(this);
            destroy();
            throw new ProviderException(e.getMessage());
        }

        ok = (flags & CKF_TOKEN_PRESENT) != 0;

        return (ok);
    }

    @SuppressWarnings("unused")
    protected boolean isLoggedIn(SecPkcs11Session session)
            throws PKCS11Exception {
        // Always returns false, so both ensureLoggedIn variants always call provider.login. The
        // provider treats an already logged-in user as success.
        return false;
    }

    protected void ensureLoggedIn(SecPkcs11Session session)
            throws PKCS11Exception, LoginException {

        if (isLoggedIn(session) == false) {
            // The provider prompts through its stored callback handler and logs in on this
            // caller's session, which it does not release.
            provider.login(session);
        }
    }

    protected void ensureLoggedIn(SecPkcs11Session session, char[] pin)
            throws PKCS11Exception, LoginException {

        if (isLoggedIn(session) == false) {
            // The caller's pin array is overwritten with spaces by the provider, whether or not
            // the login succeeds.
            provider.login(session, pin);
        }
    }

    protected CK_TOKEN_INFO getTokenInfo() {
        return tokenInfo;
    }
}
