/*
 * Computes message digests either on a PKCS#11 token or through a JCA MessageDigest looked up by
 * name, and the mechanism code picks which one once, in the constructor. For the SHA-1 and SHA-2
 * mechanisms, update calls only append bytes to an in-memory buffer, and nothing reaches the token
 * until engineDigest. engineDigest runs C_DigestInit and a single-part C_Digest over the whole
 * buffer, copies the result out, then empties the buffer and releases the session. The state field
 * records whether the object is idle (DIGEST_BEGIN) or has an open session with data pending
 * (DIGEST_BUFFERED). MD2 and MD5 go straight to the looked-up MessageDigest.
 */
package com.sec.enterprise.jce.provider.pkcs11;

import com.sec.enterprise.knox.smartcard.pkcs11.CK_MECHANISM;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Exception;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;

final class SecPkcs11Digest extends MessageDigestSpi {
    /**
     * Provider name handed to MessageDigest.getInstance for the algorithms that do not use the
     * card.
     */
    private String providerName;
    /**
     * Constructs a new SecPkcs11Digest instance.
     *
     * @param t         Token
     * @param alg       Algorithm
     * @param m         Mechanism
     */
    public SecPkcs11Digest(SecPkcs11Token t, String alg, long m) {
        // The alg argument is kept as the name only for the SHA mechanisms, because the MD2 and
        // MD5 cases below overwrite it.
        token = t;
        algorithmName = alg;
        mechanism = new CK_MECHANISM(m);
        mechanism.mechanism = m;

        // The mechanism code alone fixes the digest length and whether the token is used. For
        // example, 592 gives a 32-byte result computed on the card, while 528 gives 16 bytes and
        // sets the lookup name to MD5. Any other code aborts construction.
        switch ((int) m) {
            case 512: // CKM_MD2
                algorithmName = "MD2";
                digestLen = 16;
                break;
            case 528: // CKM_MD5
                digestLen = 16;
                algorithmName = "MD5";
                break;
            case 544: // CKM_SHA_1
                digestLen = 20;
                useCard = true;
                break;
            case 592: // CKM_SHA256
                digestLen = 32;
                useCard = true;
                break;
            case 608: // CKM_SHA384
                digestLen = 48;
                useCard = true;
                break;
            case 624: // CKM_SHA512
                digestLen = 64;
                useCard = true;
                break;
            default:
                throw new ProviderException("Unknown mechanism: " + m);
        }
        // Card digests start idle with a new buffer, and engineReset then obtains an operation
        // session right away.
        if (useCard) {
            state = DIGEST_BEGIN;
            buffer = new ByteArrayOutputStream();
            engineReset();
        } else {
            this.providerName = t.provider.config.defaultProvider;
            try {
                this.bcDigest = MessageDigest.getInstance(algorithmName, this.providerName);
            } catch (NoSuchAlgorithmException e) {
                throw new ProviderException(e);
            } catch (NoSuchProviderException e) {
                throw new ProviderException(e);
            }
        }
    }
    /**
     * Return the length of the digest.
     */
    protected int engineGetDigestLength() {
        // Fixed by the mechanism in the constructor, e.g. 48 for SHA-384, and not by how much data
        // was fed.
        return digestLen;
    }

    /**
     * Called just before C_Digest. If nothing was buffered since the last digest, it resets so
     * that a session exists; buffered data means cardReset already obtained one.
     */
    private void getSession() {
        token.ensureValid();
        if (state == DIGEST_BEGIN) {
            this.engineReset();
        }
    }
    /**
     * Reset the digest.
     */
    protected void engineReset() {
        if (useCard) {
            this.cardReset();
        } else {
            this.bcDigest.reset();
        }
    }

    /**
     * Empties the buffer and asks the token for a session only when none is held, so repeated
     * resets reuse it. Moving to DIGEST_BUFFERED even with an empty buffer means a digest straight
     * after a reset still calls C_Digest, on zero bytes. A failed session request drops back to
     * DIGEST_BEGIN so that the next call tries again.
     */
    private void cardReset() {
        try {
            buffer.reset();
            if (session == null) {
                this.session = this.token.getOpSession();
            }

            this.state = DIGEST_BUFFERED;
        } catch (PKCS11Exception e) {
            this.state = DIGEST_BEGIN;
            throw new ProviderException("reset() failed, ", e);
        }
    }

    /**
     * Finish the digest operation. On the card, the buffered data is
     * digested with Token.C_Digest().
     */
    public byte[] engineDigest() {
        // On the card path, any DigestException comes from the token work, so the buffer and
        // session are discarded here before it is wrapped. The two-argument overload does the same
        // cleanup itself when the token call throws.
        byte result[] = null;
        if (useCard) {
            try {
                result = new byte[digestLen];
                engineDigest(result, 0, digestLen);
            } catch (DigestException e) {
                state = DIGEST_BEGIN;
                buffer.reset();
                session = token.releaseSession(session);
                throw new ProviderException("internal error", e);
            }
        } else {
            result = this.bcDigest.digest();
        }
        return result;
    }
    /**
     * Perform the digest operation.
     */
    protected int engineDigest(byte [] digest, int ofs, int len)
            throws DigestException {
        // Checked before any token work, e.g. SHA-384 with len 32 is rejected.
        if (len < digestLen) {
            throw new DigestException("Length must be at least "
                    + digestLen);
        }
        if (useCard) {
            getSession();
            if (state == DIGEST_BUFFERED) {
                try {
                    // Each digest is a fresh single-part operation over the complete buffered
                    // message.
                    token.pkcs11.C_DigestInit(session.id(), mechanism);
                    byte[] digestTemp = token.pkcs11.C_Digest(session.id(),
                            buffer.toByteArray());
                    if (digestTemp == null) {
                        throw new DigestException("Not supported mechanism: "
                                + mechanism);
                    }
                    // Copies as many bytes as the token returned, starting at ofs. The return
                    // value is always digestLen.
                    int digestSize = digestTemp.length;
                    for (int i = 0; i < digestSize; i++) {
                        digest[ofs + i] = digestTemp[i];
                    }
                } catch (PKCS11Exception e) {
                    state = DIGEST_BEGIN;
                    buffer.reset();
                    session = token.releaseSession(session);
                    throw new DigestException(e.getMessage());
                }
            }
            // Reached only when no exception was thrown. session takes whatever releaseSession
            // returns, and cardReset asks for a new one only if that is null.
            state = DIGEST_BEGIN;
            buffer.reset();
            session = token.releaseSession(session);
            return digestLen;
        } else {
            return this.bcDigest.digest(digest, ofs, len);
        }
    }

    /**
     * Shortcut for single byte update() operation.
     */
    public void engineUpdate(byte in) {
        // A reused one-byte scratch array, allocated on first use, sends single bytes down the
        // same buffering path.
        if (useCard) {
            if (oneByte == null) {
                oneByte = new byte[1];
            }

            oneByte[0] = in;
            this.engineUpdate(oneByte, 0, 1);
        } else {
            this.bcDigest.update(in);
        }
    }

    public void engineUpdate(byte[] in, int ofs, int len) {
        // Zero or negative lengths are ignored. From DIGEST_BEGIN, cardReset first clears old data
        // and ensures a session.
        if (len > 0) {
            if (useCard) {
                if (state == DIGEST_BEGIN) {
                    cardReset();
                }
                buffer.write(in, ofs, len);
                state = DIGEST_BUFFERED;
            } else {
                this.bcDigest.update(in, ofs, len);
            }
        }
    }

    protected void engineUpdate(ByteBuffer bb) {
        int len = bb.remaining();
        if (len <= 0) {
            return;
        }
        if (useCard) {
            // The remaining bytes are copied out. bb.get already advances the position to ofs +
            // len, so the explicit set leaves it at that same place; casting to Buffer calls the
            // base-class position method.
            int ofs = bb.position();
            byte[] tempBuffer = new byte[len];
            bb.get(tempBuffer);
            this.engineUpdate(tempBuffer, 0, len);
            ((Buffer) bb).position(ofs + len);
        } else {
            this.bcDigest.update(bb);
        }
    }

    /**
     * Fixed in the constructor and true only for the SHA mechanisms; every public method branches
     * on it.
     */
    private boolean useCard;
    /**
     * Used only when useCard is false.
     */
    private MessageDigest bcDigest;

    /***
     * Mechanism
     */
    private CK_MECHANISM mechanism;

    /**
     * Length of digest
     */
    private final int digestLen;

    /**
     * Algorithm String
     */
    private String algorithmName;

    /**
     * State ints
     */
    private static final int DIGEST_BEGIN = 1;
    private static final int DIGEST_BUFFERED = 2;
    private static final int DIGEST_INIT = 3;
    /**
     * State of digest
     */
    private int state;

    /**
     * Token instance
     */
    private final SecPkcs11Token token;

    /**
     * Current session
     */
    private SecPkcs11Session session;

    /**
     * A preallocated byte buffer for engineUpdate(one-byte).
     */
    private byte[] oneByte;

    /**
     * Holds every byte fed since the last reset, so the whole message stays in memory until
     * engineDigest passes it to the token in one call.
     */
    ByteArrayOutputStream buffer;
}
