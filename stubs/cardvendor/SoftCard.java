/*
 * Stand-in for a smart card: the PKCS#12 file <name>.p12 beside this class (alias Signature, store
 * password = the card's PIN) and the card's CUID from softcard.properties.
 */
package cardvendor;

import android.os.RemoteException;

import com.sec.enterprise.knox.smartcard.pkcs11.CK_ATTRIBUTE;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * Objects: 1 data "CUID", 2 certificate "Signature", 3 private key "Signature". The file's
 * certificate is encrypted under the PIN, so the certificate value is readable after the first
 * right PIN; the key's value is never readable.
 */
class SoftCard {
    private static final String ALIAS = "Signature";
    private static final long[] CLASSES = { -1, 0, 1, 3 };
    private static final Properties SETTINGS = new Properties();

    static {
        try (InputStream in = SoftCard.class.getResourceAsStream("softcard.properties")) {
            SETTINGS.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final String mName;
    private final byte[] mCuid;
    private PrivateKey mKey;
    private byte[] mCertificate;

    /** PIN tries left; 0 is locked. */
    int tries = 3;

    SoftCard(String name) {
        if (SoftCard.class.getResource(name + ".p12") == null) {
            throw new IllegalArgumentException("no card file " + name + ".p12");
        }
        mName = name;
        mCuid = SETTINGS.getProperty(name + ".cuid").getBytes();
    }

    /** The error the card answers, e.g. "CKR_PIN_INCORRECT 0xA0". */
    static RemoteException err(String name, int code) {
        return new RemoteException(name + " 0x" + Integer.toHexString(code).toUpperCase());
    }

    /** Package name to APK path, from the comma-separated package:path pairs of the settings. */
    static Map<String, String> dependencies() {
        Map<String, String> map = new HashMap<>();
        for (String entry : SETTINGS.getProperty("dependencies", "").split(",")) {
            int colon = entry.indexOf(':');
            if (colon > 0) {
                map.put(entry.substring(0, colon).trim(), entry.substring(colon + 1).trim());
            }
        }
        return map;
    }

    /** Checks the PIN by opening the file with it; a wrong one costs a try, a right one resets. */
    void login(char[] pin) throws RemoteException {
        if (tries == 0) {
            throw err("CKR_PIN_LOCKED", 0xA4);
        }
        try (InputStream in = SoftCard.class.getResourceAsStream(mName + ".p12")) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try {
                store.load(in, pin);
            } catch (IOException e) {
                tries--;
                throw err("CKR_PIN_INCORRECT", 0xA0);
            }
            mKey = (PrivateKey) store.getKey(ALIAS, pin);
            mCertificate = store.getCertificate(ALIAS).getEncoded();
            tries = 3;
        } catch (IOException | GeneralSecurityException e) {
            throw err("CKR_GENERAL_ERROR", 0x5);
        }
    }

    /** CKA_CLASS (0) as Long, CKA_LABEL (3) and CKA_VALUE (17) as byte[] of object 1, 2 or 3. */
    Object attribute(long object, long type) throws RemoteException {
        if (type == 0) {
            return CLASSES[(int) object];
        }
        if (type == 3) {
            return (object == 1 ? "CUID" : ALIAS).getBytes();
        }
        if (type != 17) {
            throw err("CKR_ATTRIBUTE_TYPE_INVALID", 0x12);
        }
        if (object == 3) {
            throw err("CKR_ATTRIBUTE_SENSITIVE", 0x11);
        }
        if (object == 2 && mCertificate == null) {
            throw err("CKR_USER_NOT_LOGGED_IN", 0x101);
        }
        return (object == 1 ? mCuid : mCertificate).clone();
    }

    /** True when the object has every CKA_CLASS and CKA_LABEL of the template (no other types). */
    boolean matches(long object, CK_ATTRIBUTE[] template) throws RemoteException {
        for (CK_ATTRIBUTE a : template) {
            if ((a.type != 0 && a.type != 3)
                    || !Objects.deepEquals(attribute(object, a.type), a.pValue)) {
                return false;
            }
        }
        return true;
    }

    /** SHA1withRSA (CKM_SHA1_RSA_PKCS) with the card's key; the caller checks the login. */
    byte[] sign(byte[] data) throws RemoteException {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(mKey);
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw err("CKR_GENERAL_ERROR", 0x5);
        }
    }
}
