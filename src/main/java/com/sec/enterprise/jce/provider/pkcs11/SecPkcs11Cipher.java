/*
 * Provides an RSA cipher whose private-key decryption runs on a PKCS#11 token, and delegates every
 * other algorithm and operation to a JCE Cipher from the provider's configured default provider.
 * Each engine method checks useCard && decrypt to choose between the card and the delegate. On the
 * card path, engineInit calls cardInit to record the key handle and sizes. A later engineDoFinal
 * calls cardDecrypt, which opens an op session, logs in with the provider's PIN, decrypts, logs
 * out and releases the session. getPublicKeyFromCard separately reads the certificate labelled
 * "Encryption" from the token and returns its public key.
 */
package com.sec.enterprise.jce.provider.pkcs11;

import com.sec.enterprise.knox.smartcard.pkcs11.CK_ATTRIBUTE;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_MECHANISM;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Exception;
import com.sec.generic.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.login.LoginException;

/**
 * Nothing here is synchronized. session, privKeyHandle and buffer are set by one call and consumed
 * by a later one, so an instance must not be shared across threads during an operation.
 */
final class SecPkcs11Cipher extends CipherSpi
{
  private static final String TAG = "SecPkcs11Cipher";
  private static final int M_ENCRYPT = 1;
  private static final int M_DECRYPT = 2;
  private static final int M_SIGN = 3;
  private static final int M_VERIFY = 4;
  private static final int PAD_NONE = 5;
  private static final int PAD_PKCS1 = 2;
  private static final int PKCS1_MIN_PADDING_LENGTH = 11;
  public static final int MIN_MODLEN = 512;
  public static final int MAX_MODLEN = 16384;
  // RSA decryption runs on the card; everything else is delegated to bcCipher.
  private boolean useCard;
  private  int paddingType;
  private final String keyAlgorithm;
  private final int blockSize;
  private  int padType;
  private boolean decrypt;
  private int bytesBuffered;
  private  int maxInputSize;
  private  int outputSize;
  /**
   * Sized to the modulus length in bytes by cardInit and cleared by engineReset.
   */
  private byte[] buffer;
  /**
   * -1 means no private key is selected. cardDecrypt then skips C_DecryptInit. The handle is kept
   * after a card decryption, so a later doFinal runs C_DecryptInit again without a new engineInit;
   * cardDecrypt resets it to -1 only when login fails.
   */
  private  long privKeyHandle;
  private final SecPkcs11Token token;
  private SecPkcs11Key p11Key;
  /**
   * Opened lazily by engineReset and released after each card operation. The value returned by
   * releaseSession is stored back here.
   */
  private SecPkcs11Session session;
  private CK_ATTRIBUTE[] pubKeyTemplate;
  private Cipher bcCipher;
  
  public SecPkcs11Cipher(SecPkcs11Token token, String algorithm, long mechanism)
    throws NoSuchAlgorithmException
  {
	useCard = false;
    Log.d(TAG, "SecPkcs11Cipher");
    // Only the part before the first "/" picks the key algorithm, so "RSA/ECB/PKCS1Padding" gives
    // keyAlgorithm "RSA"; the full string still goes to the delegate lookup.
    String[] algoParts = algorithm.split("/");
    this.token = token;
    this.privKeyHandle = -1L;
    buffer = null;
    keyAlgorithm = algoParts[ 0 ];
    // AES uses 16-byte blocks and RC4/ARCFOUR is a stream cipher (0). Any other algorithm,
    // including RSA, defaults to 8, which is also what the card path reports.
    if (keyAlgorithm.equals("AES"))
      blockSize = 16;
    else if ((keyAlgorithm.equals("RC4")) || (keyAlgorithm.equals("ARCFOUR")))
      blockSize = 0;
    else {
      blockSize = 8;
    }
    if (keyAlgorithm.equals("RSA")) {
      useCard = true;
    }
    bcCipher = null;
	try {
		// NoSuchAlgorithmException propagates to the caller, and either caught exception is
		// rethrown as one, so no instance is built with a null bcCipher.
		bcCipher = Cipher.getInstance(algorithm, token.provider.config.defaultProvider);
	} catch (NoSuchProviderException e) {
		throw new NoSuchAlgorithmException(e);
	} catch (NoSuchPaddingException e) {
		throw new NoSuchAlgorithmException(e);
	}
  }
  
  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    Log.d(TAG, "engineSetMode");
    // Mode and padding come only from the algorithm string, so changing them afterwards is always
    // rejected.
    throw new NoSuchAlgorithmException("Unsupported mode " + mode);
  }
  
  protected void engineSetPadding(String padding) throws NoSuchPaddingException
  {
    Log.d(TAG, "engineSetPadding");
    // Always rejects, as with modes; padding must be part of the algorithm string.
    throw new NoSuchPaddingException("Unsupported padding " + padding);
  }
  
  protected int engineGetBlockSize()
  {
    Log.d(TAG, "engineGetBlockSize");
    // The card path reports the fixed blockSize field rather than asking the delegate.
    if(useCard&&decrypt)
    {
    	return this.blockSize;
    }
    else
    	return bcCipher.getBlockSize();
  }
  
  protected int engineGetOutputSize(int inputLen)
  {
    Log.d(TAG, "engineGetOutputSize");
    if(useCard&&decrypt)
    {
    	// With decrypt true, doFinalLength skips its padding round-up and returns inLen plus
    	// bytesBuffered.
    	return doFinalLength(inputLen);
    	
    }
    else
    	return bcCipher.getOutputSize(inputLen);
  }
  
  protected byte[] engineGetIV()
  {
    Log.d(TAG, "engineGetIV");
    
    if(useCard&&decrypt)
    {
    	// Card decryption has no IV, and engineGetParameters likewise returns null on this path.
    	throw new ProviderException("engineGetIV: not supported in BAI");
    	
    }
    else
    	return bcCipher.getIV();
  }
  
  protected AlgorithmParameters engineGetParameters() {
    Log.d(TAG, "engineGetParameters");
    if(useCard&&decrypt)
    	return null;
    else
    	return bcCipher.getParameters();
  }
  
  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException {
    Log.d(TAG, "engineInit 1");
    // Values follow Cipher.ENCRYPT_MODE (1) and DECRYPT_MODE (2). WRAP_MODE (3) and UNWRAP_MODE
    // (4) fall through to the exception, so wrap-mode init never reaches cardInit from this
    // overload.
    switch (opmode)
    {
    case 1: 
      decrypt = false;
      break;
    case 2: 
      decrypt = true;
      break;
    case 3:
    case 4: 
    default: 
      throw new InvalidKeyException("Unsupported mode: " + opmode);
    }
    // decrypt is set before this test, so RSA encryption goes to the delegate and only RSA
    // decryption reaches the card.
    if(useCard&&decrypt)
    	cardInit(opmode, key);
    else
    	bcCipher.init(opmode, key, random);
  }
  
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    Log.d(TAG, "engineInit 2");
    // Only an IV spec or null is accepted, on both paths.
    if ((params != null) && (!(params instanceof IvParameterSpec))) {
      throw new InvalidAlgorithmParameterException("Only IvParameterSpec supported");
    }
    // Like the first overload, decrypt is updated from opmode before routing.
    decrypt = (opmode == Cipher.DECRYPT_MODE);
    if(useCard&&decrypt)
    	cardInit(opmode,key);
    else
    	bcCipher.init(opmode, key, params, random);
  }
  
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
    Log.d(TAG, "engineInit 3");
    // Same routing as the other overloads, after updating decrypt from opmode.
    decrypt = (opmode == Cipher.DECRYPT_MODE);
    if(useCard&&decrypt)
    	cardInit(opmode,key);
    else
    	bcCipher.init(opmode, key, params, random);
  }
  
  private int doFinalLength(int inLen) {
    Log.d(TAG, "doFinalLength");
    int result = 0;
    if (inLen < 0) {
      result = 0;
    }
    else
    {
      result = inLen + this.bytesBuffered;
      // Rounds up to the next whole block, using a mask that relies on blockSize being a power of
      // two. Example: blockSize 16 and 20 bytes gives 20 & 15 = 4, so 12 is added for 32. An exact
      // 32 gives 32 & 15 = 0, so a full extra block is added for 48.
      if ((this.blockSize != 0) && (!this.decrypt) && (this.paddingType != 5)) {
        result += this.blockSize - (result & this.blockSize - 1);
      }
    }
    return result;
  }
  
  protected byte[] engineUpdate(byte[] in, int inOfs, int inLen) {
    Log.d(TAG, "engineUpdate");
    if(useCard&&decrypt)
    {
    	// RSA on the card is single-shot, so all ciphertext must be passed to doFinal; the other
    	// update overloads refuse this path the same way.
    	throw new ProviderException("engineUpdate: not supported in BAI");
    }
    else
    	return bcCipher.update(in, inOfs, inLen);
  }
  
  protected int engineUpdate(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws ShortBufferException {
    Log.d(TAG, "engineUpdate");
    if(useCard&&decrypt)
    {
    	throw new ProviderException("engineUpdate: not supportedin BAI");
    }
    else
    	return bcCipher.update(in, inOfs, inLen, out, outOfs);
  }
  
  protected int engineUpdate(ByteBuffer inBuffer, ByteBuffer outBuffer) throws ShortBufferException {
    Log.d(TAG, "engineUpdate");
    if(useCard&&decrypt)
    {
    	throw new ProviderException("engineUpdate: not supported in BAI");
    }
    else
    	return bcCipher.update(inBuffer, outBuffer);
  }
  
  protected byte[] engineDoFinal(byte[] in, int inOfs, int inLen) throws IllegalBlockSizeException, BadPaddingException {
    Log.d(TAG, "engineDoFinal");
    // The card path passes only the inLen bytes at inOfs to cardDecrypt.
    if(useCard&&decrypt)
    	return cardDecrypt(Arrays.copyOfRange(in, inOfs, inOfs + inLen));
    else
    	return bcCipher.doFinal(in, inOfs, inLen);
  }
  
  protected int engineDoFinal(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    Log.d(TAG, "engineDoFinal");
    if(useCard&&decrypt)
    {
        buffer = new byte[inLen];
        System.arraycopy(in, inOfs, buffer, 0, inLen);
        byte[] decData = cardDecrypt(buffer);
        System.arraycopy(decData, 0, out, outOfs, decData.length);
    	return decData.length;
    	
    }
    else
    	return bcCipher.doFinal(in, inOfs, inLen, out, outOfs);
  }
  
  protected int engineDoFinal(ByteBuffer inBuffer, ByteBuffer outBuffer) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
	Log.d(TAG, "engineDoFinal");
	byte[] decData=null;
	if(useCard&&decrypt)
    {
        buffer=new byte[inBuffer.remaining()];
        inBuffer.get(buffer);
        decData = cardDecrypt(buffer);
        outBuffer.put(decData);
    	return decData.length;
    }
    else
    	return bcCipher.doFinal(inBuffer, outBuffer);
  }
  
  private void cardInit(int mode, Key key) throws InvalidKeyException {
    Log.d(TAG, "cardInit");
    // A key that is not a SecPkcs11Key fails here with a ClassCastException before any other
    // check.
    SecPkcs11Key cipherKey = (SecPkcs11Key)key;
    
    this.privKeyHandle = -1L;
    try {
      // A private key stays on the card; only its handle is kept for C_DecryptInit.
      if (cipherKey.isPrivate()) {
        this.p11Key = ((SecPkcs11Key)key);
        this.privKeyHandle = this.p11Key.keyHandle;
        System.out.println("private key handle: "+privKeyHandle);
      } else {
        if (cipherKey.isPublic()) {
          if ((key instanceof RSAPublicKey))
          {
            RSAPublicKey rsaKey = (RSAPublicKey)key;
            PublicKey pubkey =  putPublicKeyInCard(rsaKey.getModulus(), rsaKey.getPublicExponent());
            
            this.p11Key = ((SecPkcs11Key)pubkey);
          }
        } else {
          // Reached only when the key is neither private nor public.
          throw new InvalidKeyException("PublicKey must be instance of RSAPublicKey encoding");
        }
      }
      boolean doEncrypt;
      switch (mode)
      {
      case 1:
    	  doEncrypt = true;
    		 break;
      case 2: 
          doEncrypt = false;
          break;
      case 3:
        // Wrap mode only validates the key and returns early, leaving outputSize, buffer and
        // maxInputSize unchanged.
        if ((this.p11Key == null) || (!this.p11Key.isPublic())) {
          throw new InvalidKeyException("Wrap has to be used with public keys");
        }
        return;
      case 4:
      default: 
        throw new InvalidKeyException("Unsupported mode: " + mode);
      }
      if (this.p11Key == null) {
        throw new ProviderException("key is null");
      }
      // key length in bits rounded up to whole bytes
      int n = this.p11Key.keyLen + 7 >> 3;
      this.outputSize = n;
      this.buffer = new byte[n];
      // PKCS#1 v1.5 padding takes at least 11 bytes. Example: keyLen 2048 gives (2048 + 7) >> 3 =
      // 256 output bytes and 256 - 11 = 245 maximum input bytes when encrypting; decryption keeps
      // the full 256.
      if (doEncrypt && this.padType == 2) {
        n -= 11;
      }
      this.maxInputSize = n;
    }
    catch (PKCS11Exception e) {
      System.out.println(e.getMessage());
      throw new ProviderException("Error PKCS11Exception");
    }
  }
  
  private PublicKey putPublicKeyInCard(BigInteger modulus, BigInteger exponent) throws PKCS11Exception, InvalidKeyException
  {
    Log.d(TAG, "putPublicKeyInCard");
    // A minimum of -1 disables the lower bound, and 65536 is clamped to 16384 inside
    // checkKeyLengths, so moduli up to 16384 bits are accepted.
    checkKeyLengths(modulus.bitLength(), exponent, -1, 65536);
    // The PKCS#11 template creates an RSA public key object: class public key, key type RSA, plus
    // the modulus and public exponent.
    CK_ATTRIBUTE[] attributes = { new CK_ATTRIBUTE(0L, 2L), new CK_ATTRIBUTE(256L, 0L), new CK_ATTRIBUTE(288L, modulus), new CK_ATTRIBUTE(290L, exponent) };
    SecPkcs11Session sess = null;
    try {
      sess = this.token.getOpSession();
      this.token.pkcs11.C_CreateObject(sess.id(), attributes);
    } finally {
      // Runs even when C_CreateObject throws, so the op session always returns to the token.
      this.token.releaseSession(sess);
    }
    return null;
  }
  
  private void checkKeyLengths(int modulusLen, BigInteger exponent, int minModulusLen, int maxModulusLen) throws InvalidKeyException {
    Log.d(TAG, "checkKeyLengths");
    // A non-positive minimum skips this check entirely.
    if ((minModulusLen > 0) && (modulusLen < minModulusLen)) {
      throw new InvalidKeyException("RSA keys should be at least " + minModulusLen + " bits long");
    }
    // The caller's maximum can only lower the MAX_MODLEN ceiling, never raise it.
    maxModulusLen = Math.min(maxModulusLen, 16384);
    if (modulusLen > maxModulusLen) {
      throw new InvalidKeyException("RSA keys cannot longer than " + maxModulusLen + " bits");
    }
  }
  
  /**
   * Checks the token first, then lets engineReset drop the buffer and open a session if none is
   * held.
   */
  private void getSession() {
    Log.d(TAG, "getSession");
    this.token.ensureValid();
    engineReset();
  }
  
  protected void engineReset() {
    Log.d(TAG, "engineReset");
    try {
      this.buffer = null;
      // An existing session is kept, so repeated resets do not open extra sessions.
      if (this.session == null) {
         this.session= this.token.getOpSession();
      
         Log.d(TAG, "token.getOpSession() returns");
       }
    }
    catch (PKCS11Exception e) {
      Log.e(TAG, "token.getOpSession() failed");
      throw new ProviderException("reset() failed, ", e);
    }
  }
  
  private byte[] cardEncrypt(byte[] data) {
    Log.d(TAG, "cardEncrypt");
    getSession();
    byte[] label = "Encryption".getBytes();
    long keyClass = 2;
    CK_ATTRIBUTE[] pubKeyTemplate  = new CK_ATTRIBUTE[2];
    pubKeyTemplate[0] = new CK_ATTRIBUTE();
    pubKeyTemplate[0].pValue = Long.valueOf(keyClass);
    pubKeyTemplate[0].type = 0L;
    pubKeyTemplate[1] = new CK_ATTRIBUTE();
    pubKeyTemplate[1].pValue = label;
    pubKeyTemplate[1].type = 3L;

    byte[] encData;
    
    CK_MECHANISM pMechanism = new CK_MECHANISM(1L);
    try
    {
      this.token.pkcs11.C_FindObjectsInit(this.session.id(), pubKeyTemplate);

      long maxCount = 1;
      long[] pubKeyObjects = this.token.pkcs11.C_FindObjects(this.session.id(),maxCount);
      if (pubKeyObjects.length == 0) {
        System.out.println("C_FindObjects returns empty");
        throw new ProviderException("baiEncrypt: C_FindObjects returns empty");
      }
      
      this.token.pkcs11.C_EncryptInit(this.session.id(), pMechanism, pubKeyObjects[0]); 

      if((encData=this.token.pkcs11.C_Encrypt(this.session.id(), data))  ==null
    		  || encData.length <= 0)
      {
        System.out.println("C_Encrypt failed");
        throw new ProviderException("baiEncrypt: token.p11.C_Encrypt failed");
      }
      
      
      this.token.pkcs11.C_DestroyObject(this.session.id(), pubKeyObjects[0]);
      System.out.println("C_DestroyObject done");
      this.token.pkcs11.C_FindObjectsFinal(this.session.id());
    }
    catch (PKCS11Exception e) {
      throw new ProviderException("Error PKCS11Exception", e);
    }
    finally {
      this.session = this.token.releaseSession(this.session);
    }
    System.out.println("C_Encrypt complete");
    return encData;
  }
  
  private byte[] cardDecrypt(byte[] data)
  {
    Log.d(TAG, "cardDecrypt");
    byte[] decData;
    
    try {
    	char[] pin;

      // The PIN comes from the provider on every decryption, and login happens per call on the
      // current session.
      pin =  this.token.provider.getPin();
        
      getSession();
      this.token.ensureLoggedIn(this.session,pin);
    } catch (PKCS11Exception e) {
      // The session is handed back and the key handle cleared before the exception, so a failed
      // login leaves no session held.
      this.session = this.token.releaseSession(this.session);
      this.privKeyHandle = -1L;
      throw new ProviderException("Error PKCS11Exception");
    } catch (LoginException e) {
      this.session = this.token.releaseSession(this.session);
      this.privKeyHandle = -1L;
      throw new ProviderException("Error LoginException");
    }
    try {
      // CK_MECHANISM 1 is the PKCS#11 RSA PKCS#1 v1.5 mechanism; without a handle no decrypt
      // operation is initialised on the session.
      if (this.privKeyHandle != -1L) {
          CK_MECHANISM pMechanism = new CK_MECHANISM(1L);
          this.token.pkcs11.C_DecryptInit(this.session.id(), pMechanism, this.privKeyHandle);
      }
      // A null or empty result counts as failure even when the token raises no PKCS11Exception.
      if( ((decData=this.token.pkcs11.C_Decrypt(this.session.id(),data))  ==null)
    	|| (decData.length <=0) )
      {

        Log.e(TAG, "C_Decrypt failed");
        throw new ProviderException("baiDecrypt: token.p11.C_Decrypt failed");
      }

      // Logout happens only after a successful decryption; the finally block still releases the
      // session on every path.
      this.token.pkcs11.C_Logout(this.session.id());
    } catch (PKCS11Exception e) {
      e.printStackTrace();
      throw new ProviderException("Error PKCS11Exception", e);
    }
    finally
    {

      this.session = this.token.releaseSession(this.session);
    }
    return decData;
  }
  
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
  {
    Log.d(TAG, "engineWrap");
    // Key wrapping is only offered through the delegate cipher.
    if(useCard&&decrypt)
    	throw new UnsupportedOperationException("engineWrap()");
    else
    	return bcCipher.wrap(key);
  }
  
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlg, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
    Log.d(TAG, "engineUnwrap");
    if(useCard&&decrypt)
    	throw new UnsupportedOperationException("engineUnwrap()");
    else
    	return bcCipher.unwrap(wrappedKey, wrappedKeyAlg, wrappedKeyType);
  }
  
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    Log.d(TAG, "engineGetKeySize");
    // Always unsupported, on both paths.
    throw new UnsupportedOperationException("engineGetKeySize()");
  }
  public PublicKey getPublicKeyFromCard()
  {
    Log.d(TAG, "getPublicKeyFromCard");
    CK_ATTRIBUTE[] curTemplate = null;
    long[] sigObjects = null;
    byte[] certBuffer = null;
    // Searches for a certificate object (class 1) whose label attribute (type 3) is "Encryption";
    // only the first match is used.
    byte[] label = "Encryption".getBytes();
    // certificate object class
    long keyClass = 1L;
    X509Certificate x509Certificate = null;
    CertificateFactory certFactory = null;
    ByteArrayInputStream inStream = null;
    PublicKey pubKey = null;
    getSession();
    curTemplate = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(0L, keyClass), 
      new CK_ATTRIBUTE(3L, label) };
    try
    {
      this.token.pkcs11.C_FindObjectsInit(this.session.id(), curTemplate);
    } catch (PKCS11Exception e1) {
      // PKCS#11 failures during the search are printed and ignored; with no results, certBuffer
      // stays null and the method returns null.
      e1.printStackTrace();
    }
    long maxCount = 1;
    try {
      sigObjects = this.token.pkcs11.C_FindObjects(this.session.id(), maxCount);
    } catch (PKCS11Exception e1) {
      e1.printStackTrace();
    }
    // A 10000-byte value template is passed to C_GetAttributeValue, and the bytes it leaves in
    // pValue are what get parsed.
    byte[] valueBuffer = new byte[10000];
    if ((sigObjects != null) && (sigObjects.length != 0))
    {
      CK_ATTRIBUTE[] certAttrib = null;
      certAttrib = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(17L, 
        valueBuffer) };
      try
      {
        this.token.pkcs11.C_GetAttributeValue(this.session.id(), 
          sigObjects[0], certAttrib);
      } catch (PKCS11Exception e1) {
        e1.printStackTrace();
      }
      certBuffer = (byte[])certAttrib[0].pValue;

      certBuffer = certBuffer;
    }
    try
    {
      this.token.pkcs11.C_FindObjectsFinal(this.session.id());
    } catch (PKCS11Exception e1) {
      e1.printStackTrace();
    }
    // The session is released before parsing, since certificate parsing needs no token access.
    this.session = this.token.releaseSession(this.session);
    // no certificate found on the card
    if (certBuffer == null) {
      return null;
    }
    try {
      certFactory = CertificateFactory.getInstance("X.509");
      inStream = new ByteArrayInputStream(certBuffer);
      // An unparsable certificate returns null rather than throwing, so callers must handle null
      // both for a missing and for a bad certificate.
      x509Certificate=(X509Certificate)certFactory.generateCertificate(inStream);

      inStream.close();
    } catch (CertificateException e) {
      e.printStackTrace();
      return null;
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }


    pubKey = x509Certificate.getPublicKey();
    return pubKey;
  }
}
