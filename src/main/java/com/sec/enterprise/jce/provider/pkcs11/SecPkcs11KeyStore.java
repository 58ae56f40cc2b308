/*
 * Exposes the certificates and RSA private keys on a PKCS#11 token as a read-only
 * java.security.KeyStore. engineLoad logs in with the provider's PIN and builds an alias map once
 * per token. readAllPrivateKeys collects private-key CKA_ID values, readAllCertificates parses
 * certificates grouped by label, and mapPrivateKeysWithCertificate keeps each label whose single
 * certificate shares an ID with a key. The alias map and key cache are static and keyed by token,
 * so every instance for the same token shares them until deInitialize removes them. Queries read
 * only that cache, engineGetKey alone goes back to the token to build and cache a key object, and
 * all write operations throw.
 */
package com.sec.enterprise.jce.provider.pkcs11;

import com.sec.enterprise.knox.smartcard.pkcs11.CK_ATTRIBUTE;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Exception;
import com.sec.generic.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;

import javax.security.auth.login.LoginException;

/**
 * Provider class that provides access to the Keystore via the java.security.KeyStore
 * class.
 */
final class SecPkcs11KeyStore extends KeyStoreSpi {

    private static final String TAG = "SecPkcs11KeyStore";

    /* PKCS11 attribute, object class, key type and return value constants */
    private static final long CKA_CLASS = 0L;
    private static final long CKA_LABEL = 3L;
    private static final long CKA_VALUE = 17L;
    private static final long CKA_KEY_TYPE = 256L;
    private static final long CKA_ID = 258L;
    private static final long CKA_MODULUS = 288L;
    private static final long CKO_CERTIFICATE = 1L;
    private static final long CKO_PRIVATE_KEY = 3L;
    private static final long CKK_RSA = 0L;
    /**
     * This is the error code readAllCertificates tolerates when the optional label or ID attribute
     * is absent. Any other error code from those reads is rethrown and aborts the whole load.
     */
    private static final long CKR_ATTRIBUTE_TYPE_INVALID = 18L;

    /**
     * This is the token this store reads, and also the key under which its entries sit in the two
     * static maps.
     */
    final private SecPkcs11Token pkcs11Token;

    /* PKCS11 masterAliasMap internal class containing the mapping of a given entry within the keystore
     * Various attributes pulled from the PKCS11 token are cached here along with additional flags that are
     * used by this provider */
    private static class AliasDetails {
        /**
         * These are the certificate's CKA_ID bytes. engineGetKey searches for a private key with
         * exactly these bytes, and the value stays null when the certificate has no ID.
         */
        private byte[] entryID = null;
        private String entryLabel = null;
        private boolean isTrustedCert = false;
        /**
         * This is the certificate parsed from CKA_VALUE. engineGetCertificate returns it, and
         * engineGetCertificateChain returns it as the sole element of the chain.
         */
        private X509Certificate certificate = null;
        private X509Certificate[] certChain = null;
        private boolean idMatch = false; // Flag that indicates if there is a CKA_ID pair found in the token
        private long entryType; //indicates whether this is a 'private key' or 'certificate' entry

        public AliasDetails(String label, byte[] identifier, boolean isTrustedCert,
                X509Certificate cert) {
            this.entryLabel = label;
            this.entryID = identifier;
            this.isTrustedCert = isTrustedCert;
            this.certificate = cert;
            // Every entry is typed as a private-key entry here, which is what lets
            // engineIsKeyEntry report true and engineGetKey pass its entry-type check.
            this.entryType = CKO_PRIVATE_KEY;

            Log.d(TAG, "AliasDetails - Label: " + label);
            Log.d(TAG, "AliasDetails - entryID: " + identifier);
            Log.d(TAG, "AliasDetails - isTrustedCert: " + isTrustedCert);
            Log.d(TAG, "AliasDetails - entryType: " + entryType);
        }
    }

    private boolean supportTrustAttr = true; // Flag to track if trust attribute in supported

    /* HashMap to cache the following per token -
     * Key: Alias name of the key/certificate pair
     * value: AliasDetails class having generic keypair info  */
    private static HashMap<SecPkcs11Token, HashMap<String, AliasDetails>> masterAliasMap;

    /* HashMap to cache the following per token -
     * Key: Alias name of the key/certificate pair
     * value: Private key object  */
    private static HashMap<SecPkcs11Token, HashMap<String, Key>> masterKeyMap;

    /* Number of key/certs to obtain from token per call */
    private static final long FINDOBJECTS_MAX_CNT = 4;

    /* Indicates the index (concat to end of 'Cert_') to be used in case the certificate has
     * no CKA_LABEL value assigned(i.e. is null). Still helps in matching this cert with its
     * corresponding key entry */
    private static Integer certLabelIndex = 1;

    /**
     * SecPkcs11KeyStore object constructor
     */
    public SecPkcs11KeyStore( SecPkcs11Token pkcs11Token ) {
        this.pkcs11Token = pkcs11Token;

        // The first instance creates the shared maps and later instances reuse them. Entries
        // loaded through one instance are therefore visible to every instance built for the same
        // token.
        synchronized (SecPkcs11KeyStore.class) {
            if (masterAliasMap == null) {
                masterAliasMap = new HashMap<SecPkcs11Token, HashMap<String, AliasDetails>>();
            }

            if (masterKeyMap == null) {
                masterKeyMap = new HashMap<SecPkcs11Token, HashMap<String, Key>>();
            }
        }
    }

    /**
	 * Remove SecPkcs11KeyStore caches of the given token from the static structure
	 */
    static synchronized void deInitialize(SecPkcs11Token pkcs11Token) {
        // Dropping both maps for the token makes the next engineLoad rebuild the aliases from the
        // token. It also discards every cached key object.
        Log.d(TAG, "deInitialize()");

        if (masterAliasMap != null)
            masterAliasMap.remove(pkcs11Token);

        if (masterKeyMap != null)
            masterKeyMap.remove(pkcs11Token);
    }

    /**
     * Reads the token's alias map under the class lock that guards the shared maps.
     */
    private static synchronized HashMap<String, AliasDetails> aliasMapOf(
            SecPkcs11Token pkcs11Token) {
        return masterAliasMap.get(pkcs11Token);
    }

    /**
	 * Returns an enumeration of the alias names currently present in the
	 * keystore.
	 */
    @Override
    public synchronized Enumeration<String> engineAliases() {
        Log.d(TAG, "engineAliases");
        // The token is validated before the cache is read, even though no token call follows.
        pkcs11Token.ensureValid();

        final HashMap<String, AliasDetails> aliasMap = aliasMapOf(pkcs11Token);

        // Before engineLoad has built the map for this token, null is returned rather than an
        // empty enumeration.
        if (null == aliasMap) {
            return null;
        }

        // Iterating a copied key set means the enumeration is unaffected by later changes to the
        // shared map.
        HashSet<String> aliases = new HashSet<String>(aliasMap.keySet());
        return Collections.enumeration(aliases);
    }

    /**
	 * Checks for the presence of the given alias in the keystore.
	 */
    @Override
    public synchronized boolean engineContainsAlias(String alias) {
        Log.d(TAG, "engineContainsAlias - Alias: " + alias);
        pkcs11Token.ensureValid();

        final HashMap<String, AliasDetails> aliasMap = aliasMapOf(pkcs11Token);

        if (null == aliasMap) {
            return false;
        }

        return aliasMap.containsKey(alias);
    }

    /**
	 * Deleting entries is not supported; always throws KeyStoreException.
	 */
    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        Log.d(TAG, "engineDeleteEntry - Alias: " + alias);
        throw new KeyStoreException("Delete entry not supported");
    }

    /**
	 * Returns the certificate associated with the given alias.
	 */
    @Override
    public synchronized Certificate engineGetCertificate(String alias) {
        Log.d(TAG, "engineGetCertificate - Alias: " + alias);
        pkcs11Token.ensureValid();

        Certificate cert = null;
        final HashMap<String, AliasDetails> aliasMap = aliasMapOf(pkcs11Token);

        if (null == aliasMap) {
            return null;
        }

        // The certificate comes from the cached entry only, and the token is not queried.
        final AliasDetails aliasDetails = aliasMap.get(alias);

        if (null != aliasDetails) {
            cert = aliasDetails.certificate;
        }

        return cert;
    }

    /**
	 * Looking up an alias by certificate is not supported; always returns null.
	 */
    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        Log.d(TAG, "engineGetCertificateAlias");
        return null;
    }

    /**
	 * Returns the certificate chain associated with the given alias.
	 */
    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Log.d(TAG, "engineGetCertificateChain - Alias: " + alias);
        pkcs11Token.ensureValid();

        Certificate[] certChain = null;
        final HashMap<String, AliasDetails> aliasMap = aliasMapOf(pkcs11Token);

        if (null == aliasMap) {
            return null;
        }

        final AliasDetails aliasDetails = aliasMap.get(alias);

        if (null != aliasDetails) {

            // The chain holds only the entry's own certificate. No issuer certificates are looked
            // up, so a found alias always yields a chain of length one.
            certChain = new Certificate[] { aliasDetails.certificate };
        }
        return certChain;
    }

    /**
	 * Creation dates are not available; always returns null.
	 */
    @Override
    public Date engineGetCreationDate(String alias) {
        Log.d(TAG, "engineGetCreationDate - Alias: " + alias);
        return null;
    }

    /**
	 * Returns the key associated with the given alias, using the given password
	 * to recover it.
	 */
    @Override
    public synchronized Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {

        Log.d(TAG, "engineGetKey - Alias: " + alias);
        // The password argument is never read, because the token PIN comes from the provider
        // instead.
        SecPkcs11Session session = null;
        Key privateKey = null;

        // Three cached conditions must hold before the token is touched: the alias map exists
        // (engineLoad ran), the alias names a private-key entry, and the key cache exists.
        // Otherwise null is returned.
        final HashMap<String, AliasDetails> aliasMap = aliasMapOf(pkcs11Token);
        if (null == aliasMap)
            return null;

        final AliasDetails aliasDetails = aliasMap.get(alias);
        if ((null == aliasDetails) || (aliasDetails.entryType != CKO_PRIVATE_KEY))
            return null;

        final HashMap<String, Key> privateKeyCacheMap;
        synchronized (SecPkcs11KeyStore.class) {
            privateKeyCacheMap = masterKeyMap.get(pkcs11Token);
        }
        if (privateKeyCacheMap == null)
            return null;

        // A cache hit returns the same Key object on every call until deInitialize drops the
        // cache.
        synchronized (SecPkcs11KeyStore.class) {
            privateKey = privateKeyCacheMap.get(alias);
        }
        if (privateKey != null) {
            Log.d(TAG, "engineGetKey - Found key in cache !!" + privateKey);
            return privateKey;
        } else
            Log.d(TAG,
                    "engineGetKey - ****  Key NOT found in cache ****");

        try {
            /* If key is NOT found in cache we create key from scratch */
            char[] tokenPIN = pkcs11Token.provider.getPin();
            // Logging in with the provider's PIN precedes the search for private objects. The
            // finally block releases the session on every path, including the throws below.
            session = pkcs11Token.getOpSession();
            pkcs11Token.ensureLoggedIn(session, tokenPIN);

            /* Get handle that corresponds to private key value from token */
            // Prepare template to obtain key
            CK_ATTRIBUTE[] pKeySearchTemplate = new CK_ATTRIBUTE[] {
                    new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY),
                    new CK_ATTRIBUTE(CKA_ID, aliasDetails.entryID) };

            // The search matches on object class plus the entry's CKA_ID, so a certificate or
            // public key with the same ID is not counted.
            long[] searchResultHandles = findObjects(session,
                    pKeySearchTemplate);

            // Zero matches means the key cannot be recovered and raises the checked
            // UnrecoverableKeyException. More than one match means the ID is ambiguous and raises
            // an unchecked ProviderException.
            if (searchResultHandles.length != 1) {
                String idString = new String(aliasDetails.entryID);
                if (0 == searchResultHandles.length)
                    throw new UnrecoverableKeyException("Key (ID:"
                            + idString + "not found");
                else if (searchResultHandles.length > 1)
                    throw new ProviderException("CKA_ID:"
                            + idString
                            + "shared by multiple private keys");
            }

            // Only a non-null result is cached, so a later call for the same alias would query the
            // token again.
            privateKey = createPrivateKey(session, searchResultHandles[0]);
            if (privateKey != null)
                synchronized (SecPkcs11KeyStore.class) {
                    privateKeyCacheMap.put(alias, privateKey);
                }
        } catch (PKCS11Exception ex) {
            // Token, key-type and login failures all surface as unchecked ProviderException, not
            // as the checked exceptions this method declares.
            throw new ProviderException(
                    "Error retrieving the key" + ex.getErrorCodeString());
        } catch (KeyStoreException ex) {
            throw new ProviderException("Error retrieving the key");
        } catch (LoginException ex) {
            throw new ProviderException("Login exception");
        } finally {
            pkcs11Token.releaseSession(session);
        }

        return privateKey;
    }

    /**
	 * Returns true if the entry identified by the given alias is a
	 * certificate entry.
	 */
    @Override
    public synchronized boolean engineIsCertificateEntry(String alias) {
        Log.d(TAG, "engineIsCertificateEntry - Alias: " + alias);
        pkcs11Token.ensureValid();

        boolean certificateEntry = false;
        final HashMap<String, AliasDetails> aliasMap = aliasMapOf(pkcs11Token);
        if (null == aliasMap)
            return false;

        final AliasDetails aliasDetails = aliasMap.get(alias);
        if (null != aliasDetails) {
            // Only an entry typed CKO_CERTIFICATE counts here. Entries made by the AliasDetails
            // constructor are typed as private keys.
            if (aliasDetails.entryType == CKO_CERTIFICATE)
                certificateEntry = true;
        }
        return certificateEntry;
    }

    /**
	 * Returns true if the entry identified by the given alias is a
	 * private key entry.
	 */
    @Override
    public synchronized boolean engineIsKeyEntry(String alias) {
        Log.d(TAG, "engineIsKeyEntry - Alias: " + alias);
        pkcs11Token.ensureValid();

        boolean keyEntry = false;
        final HashMap<String, AliasDetails> aliasMap = aliasMapOf(pkcs11Token);
        if (null == aliasMap)
            return false;

        final AliasDetails aliasDetails = aliasMap.get(alias);
        if (null != aliasDetails) {
            if (aliasDetails.entryType == CKO_PRIVATE_KEY)
                keyEntry = true;
        }
        return keyEntry;
    }

    /**
	 * Loads the (token) keystore.
	 */
    @Override
    public synchronized void engineLoad(InputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        Log.d(TAG, "engineLoad");
        Log.d(TAG, "InputStream: " + stream);

        SecPkcs11Session session = null;

        // The keystore content comes only from the token, so callers must pass a null stream, as
        // in keyStore.load(null, null). The password is not used.
        if (stream != null)
            throw new java.io.IOException("Input stream not expected");

        final HashMap<String, AliasDetails> aliasMap = aliasMapOf(pkcs11Token);
        // Once a map exists for this token the load does nothing, even if the token contents
        // changed. Only deInitialize forces a re-read.
        if (aliasMap != null) {
            Log.d(TAG, "engineLoad - alias map EXISTS..Returning");
            return;
        }

        /* We have to build the alias map */
        Log.d(TAG, "engineLoad - **** Map rebuild required. REBUILDING ****");
        try {
            // The PIN is fetched from the provider and used to log the operation session in before
            // any object is read.
            char[] tokenPIN = pkcs11Token.provider.getPin();
            session = pkcs11Token.getOpSession();
            pkcs11Token.ensureLoggedIn(session, tokenPIN);
            createAliasMap(session);
        } catch (LoginException ex) {
            // Login failures become IOException and token errors become CertificateException.
            // Failures inside createAliasMap's own steps arrive already wrapped as
            // ProviderException and pass through unchanged.
            throw new java.io.IOException("Login exception");
        } catch (PKCS11Exception ex) {
            throw new java.security.cert.CertificateException("Keystore pkcs11 exception");
        } finally {
            pkcs11Token.releaseSession(session);
        }
        return;
    }

    /**
	 * Setting certificate entries is not supported; always throws KeyStoreException.
	 */
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert)
            throws KeyStoreException {
        Log.d(TAG, "engineSetCertificateEntry");
        throw new KeyStoreException("Set not supported");
    }

    /**
	 * Setting key entries is not supported; always throws KeyStoreException.
	 */
    @Override
    public void engineSetKeyEntry(String alias, byte[] key,
            Certificate[] chain) throws KeyStoreException {
        Log.d(TAG, "engineSetKeyEntry");
        throw new KeyStoreException("Set not supported");
    }

    /**
	 * Setting key entries is not supported; always throws KeyStoreException.
	 */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password,
            Certificate[] chain) throws KeyStoreException {
        Log.d(TAG, "engineSetKeyEntry");
        throw new KeyStoreException("Set not supported");
    }

    /**
	 * Returns the number of entries in the keystore.
	 */
    @Override
    public int engineSize() {
        Log.d(TAG, "engineSize");
        pkcs11Token.ensureValid();

        final HashMap<String, AliasDetails> aliasMap = aliasMapOf(pkcs11Token);
        // This returns zero before engineLoad has run for this token, instead of failing.
        return (aliasMap != null) ? aliasMap.size() : 0;
    }

    /**
	 * Storing the keystore is not supported; always throws IOException.
	 */
    @Override
    public void engineStore(OutputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        Log.d(TAG, "engineStore");
        throw new IOException("engineStore not supported on token");
    }

    /**
     * Reads all private keys and certificates from the token and builds the
     * alias map for the current token.
     */
    private void createAliasMap(SecPkcs11Session session) {
        Log.d(TAG, "createAliasMap");
        try {
            // Keys are read before certificates. Both results feed the matching step, which is
            // what finally stores the token's maps.
            ArrayList<byte[]> privKeyIDs = readAllPrivateKeys(session);
            HashMap<String, HashSet<AliasDetails>> certificateMap = readAllCertificates(session);
            mapPrivateKeysWithCertificate(privKeyIDs, certificateMap);
        } catch (PKCS11Exception ex) {
            // The PKCS#11 and certificate-parsing errors are rethrown unchecked, so engineLoad's
            // own catch clauses never see them.
            throw new ProviderException();
        } catch (CertificateException ex) {
            throw new ProviderException("Certificate Exception");
        }
    }

    /**
	 * This function will fetch all certificates from token. The following methods
     * are run on each certificate -
     * 1) The CKA_ID attribute is used to determine the "unique key" that signed
     * this certificate
     * 2) We use CKA_LABEL to create an alias name. If the alias name is NULL
     * then a new alias name is created by concatenating 'Cert_' & 'X' where X
     * is a new value every time this happens
     *
     * The function maintains a list of all certificates whether or not they have
     * a matching CKA_ID entry in the list of keys obtained
     *
     * The list of certificates is implemented as a HashMap
	 */
    private HashMap<String, HashSet<AliasDetails>> readAllCertificates(
            SecPkcs11Session session) throws PKCS11Exception,
            CertificateException {

        Log.d(TAG, "readAllCertificates");

        // Prepare template to obtain certificate
        CK_ATTRIBUTE[] certSearchTemplate = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(
                CKA_CLASS, CKO_CERTIFICATE) };

        long[] searchResultHandles = findObjects(session,
                certSearchTemplate);

        // HashMap with key=certLabel & value=AliasDetails class
        HashMap<String, HashSet<AliasDetails>> certificateMap = new HashMap<String, HashSet<AliasDetails>>();
        try {
            for (long certHandle : searchResultHandles) {

                // Label and ID start as null for each certificate and stay null if the token
                // reports the attribute as absent.
                String certLabel = null;
                byte[] ckaID = null;
                boolean isTrustedCert = false;

                // Step 1a : Read certificate label to be used as alias name
                try {
                    CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(
                            CKA_LABEL) };

                    session.token.pkcs11.C_GetAttributeValue(
                            session.id(), certHandle, template);

                    // A returned label is converted from its character array to a String, which
                    // becomes the alias name.
                    if (template[0].pValue != null) {
                        certLabel = new String(template[0].getCharArray());
                    }
                } catch (PKCS11Exception ex) {

                    if (ex.getErrorCode() != CKR_ATTRIBUTE_TYPE_INVALID) {
                        throw ex;
                    }
                }

                // Step 1b : Read CKA_ID to reference this certificate against the private key
                try {
                    CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(
                            CKA_ID) };

                    session.token.pkcs11.C_GetAttributeValue(
                            session.id(), certHandle, template);

                    // A certificate with an ID but no label gets a generated label. With the
                    // counter at 1 it becomes Cert_1 and the counter moves to 2. The counter is
                    // static, so numbering continues across tokens and reloads.
                    if (template[0].pValue != null) {
                        // If certLabel is NULL we generate a new certLabel string
                        if (certLabel == null) {
                            synchronized (SecPkcs11KeyStore.class) {
                                certLabel = "Cert_" + certLabelIndex.toString();
                                certLabelIndex++;
                            }
                        }

                        // ckaID stays null when the token rejects the ID attribute. A certificate
                        // with no ID still gets an entry under its label but can never match a
                        // private key.
                        ckaID = template[0].getByteArray();
                    } else if (certLabel == null) {
                        continue; // if both certLabel & CKA_ID are NULL then we drop this certificate from consideration
                    }

                } catch (PKCS11Exception ex) {

                    // If CKA_ID is NULL, then we just create an alias out of this certificate and work with no private key
                    if (ex.getErrorCode() != CKR_ATTRIBUTE_TYPE_INVALID) {
                        throw ex;
                    }
                }

                // Step 2. Read certificate data to generate X509 instance
                CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(
                        CKA_VALUE) };

                // Unlike label and ID, CKA_VALUE is mandatory. Any token error, or null data,
                // aborts the whole read.
                session.token.pkcs11.C_GetAttributeValue(session.id(),
                        certHandle, template);

                byte[] certData = template[0].getByteArray();

                if (certData == null) {
                    throw new CertificateException(
                            "Certificate data fetch returned null bytes");
                }

                // Step 3 : Generate X509Cert instance from the certificate data
                CertificateFactory factory = CertificateFactory
                        .getInstance("X.509");
                ByteArrayInputStream certStream = new ByteArrayInputStream(
                        certData);
                // A malformed value makes the factory throw CertificateException, which
                // createAliasMap turns into ProviderException.
                X509Certificate x509Cert = (X509Certificate) factory
                        .generateCertificate(certStream);

                // Create structure that we map to key entries or create a new one entry
                HashSet<AliasDetails> certInfoSet = certificateMap.get(certLabel);

                // Certificates sharing a label are grouped into one set.
                // mapPrivateKeysWithCertificate later refuses to alias a label whose set holds
                // more than one certificate.
                if (certInfoSet == null) {
                    certInfoSet = new HashSet<AliasDetails>(2);
                    certificateMap.put(certLabel, certInfoSet);
                }

                // Add certificate entry into the HashSet we created
                certInfoSet.add(new AliasDetails(certLabel, ckaID,
                        isTrustedCert, x509Cert));
            }
        } finally {
            // The found handles need no clean-up; the certificate objects stay on the token.
        }

        return certificateMap;
    }

    /**
	 * This function will fetch all private key objects from token.
     * It will return an array containing all private key CKA_ID values that
     * can be used for further matching
     *
     * @param session
     * @throws PKCS11Exception
     * @return ArrayList<byte[]> of all CKA_ID values found
	 */
    private ArrayList<byte[]> readAllPrivateKeys(SecPkcs11Session session)
            throws PKCS11Exception {
        Log.d(TAG, "readAllPrivateKeys");

        // Prepare template to obtain objects
        CK_ATTRIBUTE[] privKeySearchTemplate = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(
                CKA_CLASS, CKO_PRIVATE_KEY) };
        // A key without a CKA_ID is left out, because both matching and the later lookup in
        // engineGetKey go by ID.
        ArrayList<byte[]> privKeyIDs = new ArrayList<byte[]>();

        // Search returning all private keys, FINDOBJECTS_MAX_CNT per C_FindObjects call
        long[] searchResultHandles = findObjects(session, privKeySearchTemplate);

        try {
            // Each handle's CKA_ID is read in turn, and a token error on any read aborts the whole
            // scan.
            for (long objHandle : searchResultHandles) {

                CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(
                        CKA_ID) };

                session.token.pkcs11.C_GetAttributeValue(session.id(),
                        objHandle, template);

                if (template[0].pValue != null) {
                    privKeyIDs.add(template[0].getByteArray());
                }
            }
        } finally {
            // The found handles need no clean-up; the private key objects stay on the token.
        }
        return privKeyIDs;
    }

    /**
	 * This function takes the CKA_ID values of all private keys and the
     * certificates hashed by certLabel, and checks for a CKA_ID match amongst
     * all found certificates
     *
     * If a match is found, then we insert a match into the masterAliasMap
     * If multiple certificates share the same certLabel, the matched
     * certificate will NOT be put into the masterAliasMap
     *
     * The function returns an ArrayList of all matched certificates and
	 * creates an empty private key cache for the current token
	 */
    private ArrayList<AliasDetails> mapPrivateKeysWithCertificate(
            ArrayList<byte[]> privateKeyIDs,
            HashMap<String, HashSet<AliasDetails>> certificateMap) {
        Log.d(TAG, "mapPrivateKeysWithCertificate");

        // This fresh map replaces any previous alias map for the token in Step 3. Certificates
        // that match no key never get an alias.
        HashMap<String, AliasDetails> aliasDetailsMap = new HashMap<String, AliasDetails>();

        // Step 1. Build ArrayList of matched certificates
        ArrayList<AliasDetails> matchedCertificates = new ArrayList<AliasDetails>();

        // For each key ID, the labels are scanned until the first certificate whose ID bytes are
        // equal. Arrays.equals compares contents, and a null certificate ID never equals the
        // non-null key IDs collected here.
        for (byte[] privKey : privateKeyIDs) {
            boolean privKeyMatched = false;

            // For each private key entry find its corresponding certificate
            for (String certMapKey : certificateMap.keySet()) {
                HashSet<AliasDetails> certInfoSet = certificateMap.get(certMapKey);

                // privKey is matched up against all CKA_ID values for certs in the certificateMap
                for (AliasDetails aliasDetails : certInfoSet) {
                    if (Arrays.equals(privKey, aliasDetails.entryID)) {

                        // CKA_ID of certificate is equal to CKA_ID of private key entry
                        if ((certInfoSet.size() == 1)) {
                            aliasDetails.idMatch = true; // setting flag that indicates we found a private key
                            aliasDetailsMap.put(certMapKey, aliasDetails);
                        } else {
                            /* Multiple certificates share the same certLabel, so the alias
                             * can't be mapped unambiguously */
                            aliasDetails.idMatch = true;
                        }

                        // The list also includes ambiguous matches, and createAliasMap ignores it.
                        matchedCertificates.add(aliasDetails);
                        privKeyMatched = true;
                        break;
                    }
                }

                // Break out of the certificateMap loop early if we found a matching cert
                if (privKeyMatched)
                    break;
            }
        }

        // Step 2. Create placeholder for generated key objects
        HashMap<String, Key> privateKeyCacheMap = new HashMap<String, Key>();

        // Step 3. Add the key alias to be associated with masterAliasMap for the current token
        synchronized (SecPkcs11KeyStore.class) {
            masterAliasMap.put(this.pkcs11Token, aliasDetailsMap);
            // Installing both maps for the token is what makes later engineLoad calls skip the
            // rebuild and lets engineGetKey find a key cache. The key cache always starts empty.
            masterKeyMap.put(this.pkcs11Token, privateKeyCacheMap);
        }
        return matchedCertificates;
    }

    /* Run a find on the token with the given template and return
     * all key/certificate objects found */
    private long[] findObjects(SecPkcs11Session session, CK_ATTRIBUTE[] searchTemplate)
            throws PKCS11Exception {
        Log.d(TAG, "findObjects");

        // Every call on the token goes through the session's token and session id, so the search
        // runs in the caller's logged-in session.
        final SecPkcs11Token token = session.token;

        // Perform search for the key in the token
        token.pkcs11.C_FindObjectsInit(session.id(), searchTemplate);

        // Collect some (upto FINDOBJECTS_MAX_CNT) number of cert/key objects at a time, until a
        // call returns none
        long[] searchResultHandles = new long[0];
        long[] batchHandles;
        do {
            batchHandles = token.pkcs11.C_FindObjects(
                    session.id(), FINDOBJECTS_MAX_CNT);
            int foundCount = searchResultHandles.length;
            searchResultHandles = Arrays.copyOf(searchResultHandles,
                    foundCount + batchHandles.length);
            System.arraycopy(batchHandles, 0, searchResultHandles, foundCount,
                    batchHandles.length);
        } while (batchHandles.length > 0);
        // C_FindObjectsFinal closes the search so the session can begin another one.
        token.pkcs11.C_FindObjectsFinal(session.id());

        return searchResultHandles;
    }

    /**
     * Builds a key object for a token handle and accepts only RSA keys. The size passed on is the
     * bit length of the modulus read from the token, so a 256-byte modulus with its top bit set
     * gives 2048. Token errors become KeyStoreException, which engineGetKey turns into
     * ProviderException.
     */
    private PrivateKey createPrivateKey(SecPkcs11Session session, long keyHandle)
            throws KeyStoreException {

        Log.d(TAG, "createPrivateKey - KeyHandle: " + keyHandle);
        String keyType = "RSA";

        // Step 1. Identify the type of key by reading CKA_KEY_TYPE attribute
        // Check to see if we support the type of key found
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(
                CKA_KEY_TYPE) };

        try {
            session.token.pkcs11.C_GetAttributeValue(session.id(),
                    keyHandle, template);
            long keyTypeLong = template[0].getLong();

            // Any key type other than RSA is rejected before the modulus is read, and the
            // rejection reports the numeric type found.
            if (CKK_RSA != keyTypeLong) {
                throw new KeyStoreException("Unsupported key type:"
                        + keyTypeLong);
            }

            // Step 2. Read CKA_MODULUS to identify the key size
            template = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(CKA_MODULUS) };

            session.token.pkcs11.C_GetAttributeValue(session.id(), keyHandle, template);
            BigInteger rsaModulus = template[0].getBigInteger();
            int rsaKeyLen = rsaModulus.bitLength();

            // Step 3. Read CKA_TOKEN, so that a persistent key is not destroyed when its key
            // object is finalized
            template = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(1L) }; // CKA_TOKEN
            session.token.pkcs11.C_GetAttributeValue(session.id(), keyHandle, template);

            // This passes the session, handle, algorithm name "RSA" and modulus bit length, with
            // the CKA_TOKEN template as the last argument.
            return SecPkcs11Key.privateKey(session, keyHandle, keyType, rsaKeyLen, template);
        } catch (PKCS11Exception ex) {
            throw new KeyStoreException(ex);
        }
    }
}
