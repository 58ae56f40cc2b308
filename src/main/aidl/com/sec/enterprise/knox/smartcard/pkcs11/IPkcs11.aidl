/*
 * The card vendor's PKCS#11 module as a binder service: Pkcs11 forwards each call here, and a
 * failing call throws RemoteException whose message carries the PKCS#11 return value.
 */
package com.sec.enterprise.knox.smartcard.pkcs11;

import com.sec.enterprise.knox.smartcard.pkcs11.CK_ATTRIBUTE;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_MECHANISM;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_MECHANISM_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_SESSION_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_SLOT_INFO;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_TOKEN_INFO;

interface IPkcs11 {
    void Load();
    void C_Initialize();
    void C_Finalize();
    CK_INFO C_GetInfo();
    long[] C_GetSlotList(boolean tokenPresent);
    CK_SLOT_INFO C_GetSlotInfo(long slotID);
    CK_TOKEN_INFO C_GetTokenInfo(long slotID);
    long[] C_GetMechanismList(long slotID);
    CK_MECHANISM_INFO C_GetMechanismInfo(long slotID, long type);
    void C_InitToken(long slotID, in char[] pPin, in char[] pLabel);
    void C_InitPIN(long hSession, in char[] pPin);
    void C_SetPIN(long hSession, in char[] pOldPin, in char[] pNewPin);
    long C_OpenSession(long slotID, long flags);
    void C_CloseSession(long hSession);
    void C_CloseAllSessions(long slotID);
    CK_SESSION_INFO C_GetSessionInfo(long hSession);
    byte[] C_GetOperationState(long hSession);
    void C_SetOperationState(long hSession, in byte[] pOperationState, long hEncryptionKey, long hAuthenticationKey);
    void C_Login(long hSession, long userType, in char[] pPin);
    void C_Logout(long hSession);
    long C_CreateObject(long hSession, in CK_ATTRIBUTE[] pTemplate);
    long C_CopyObject(long hSession, long hObject, in CK_ATTRIBUTE[] pTemplate);
    void C_DestroyObject(long hSession, long hObject);
    long C_GetObjectSize(long hSession, long hObject);
    void C_GetAttributeValue(long hSession, long hObject, inout CK_ATTRIBUTE[] pTemplate);
    void C_SetAttributeValue(long hSession, long hObject, in CK_ATTRIBUTE[] pTemplate);
    void C_FindObjectsInit(long hSession, in CK_ATTRIBUTE[] pTemplate);
    long[] C_FindObjects(long hSession, long ulMaxObjectCount);
    void C_FindObjectsFinal(long hSession);
    void C_EncryptInit(long hSession, in CK_MECHANISM pMechanism, long hKey);
    byte[] C_Encrypt(long hSession, in byte[] pData);
    byte[] C_EncryptUpdate(long hSession, in byte[] pPart);
    byte[] C_EncryptFinal(long hSession);
    void C_DecryptInit(long hSession, in CK_MECHANISM pMechanism, long hKey);
    byte[] C_Decrypt(long hSession, in byte[] pEncryptedData);
    byte[] C_DecryptUpdate(long hSession, in byte[] pEncryptedPart);
    byte[] C_DecryptFinal(long hSession);
    void C_DigestInit(long hSession, in CK_MECHANISM pMechanism);
    byte[] C_Digest(long hSession, in byte[] data);
    void C_DigestUpdate(long hSession, in byte[] pPart);
    void C_DigestKey(long hSession, long hKey);
    byte[] C_DigestFinal(long hSession);
    void C_SignInit(long hSession, in CK_MECHANISM pMechanism, long hKey);
    byte[] C_Sign(long hSession, in byte[] pData);
    void C_SignUpdate(long hSession, in byte[] pPart);
    byte[] C_SignFinal(long hSession);
    void C_SignRecoverInit(long hSession, in CK_MECHANISM pMechanism, long hKey);
    byte[] C_SignRecover(long hSession, in byte[] pData);
    void C_VerifyInit(long hSession, in CK_MECHANISM pMechanism, long hKey);
    void C_Verify(long hSession, in byte[] pData, in byte[] pSignature);
    void C_VerifyUpdate(long hSession, in byte[] pPart);
    void C_VerifyFinal(long hSession, in byte[] pSignature);
    void C_VerifyRecoverInit(long hSession, in CK_MECHANISM pMechanism, long hKey);
    byte[] C_VerifyRecover(long hSession, in byte[] pSignature);
    byte[] C_DigestEncryptUpdate(long hSession, in byte[] pPart);
    byte[] C_DecryptDigestUpdate(long hSession, in byte[] pEncryptedPart);
    byte[] C_SignEncryptUpdate(long hSession, in byte[] pPart);
    byte[] C_DecryptVerifyUpdate(long hSession, in byte[] pEncryptedPart);
    long C_GenerateKey(long hSession, in CK_MECHANISM pMechanism, in CK_ATTRIBUTE[] pTemplate);
    long[] C_GenerateKeyPair(long hSession, in CK_MECHANISM pMechanism, in CK_ATTRIBUTE[] pPublicKeyTemplate, in CK_ATTRIBUTE[] pPrivateKeyTemplate);
    byte[] C_WrapKey(long hSession, in CK_MECHANISM pMechanism, long hWrappingKey, long hKey);
    long C_UnwrapKey(long hSession, in CK_MECHANISM pMechanism, long hUnwrappingKey, in byte[] pWrappedKey, in CK_ATTRIBUTE[] pTemplate);
    long C_DeriveKey(long hSession, in CK_MECHANISM pMechanism, long hBaseKey, in CK_ATTRIBUTE[] pTemplate);
    void C_SeedRandom(long hSession, in byte[] pSeed);
    byte[] C_GenerateRandom(long hSession, long randomDataSize);
    void C_GetFunctionStatus(long hSession);
    void C_CancelFunction(long hSession);
    long GetRemainingTokenLoginAttempt(long slotID);
}
