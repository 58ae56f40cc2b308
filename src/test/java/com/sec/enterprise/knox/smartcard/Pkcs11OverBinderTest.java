package com.sec.enterprise.knox.smartcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import cardvendor.SoftCardService;

import com.sec.enterprise.knox.smartcard.connection.ISmartCardConnection;
import com.sec.enterprise.knox.smartcard.pkcs11.CK_ATTRIBUTE;
import com.sec.enterprise.knox.smartcard.pkcs11.PKCS11Exception;
import com.sec.enterprise.knox.smartcard.pkcs11.Pkcs11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Pkcs11 and the PKCS#11 parcelables through parcels, as between two processes. */
@RunWith(RobolectricTestRunner.class)
public class Pkcs11OverBinderTest {

    /** Hides the local interface, so asInterface makes a proxy that marshals each call. */
    private static IBinder remote(IBinder local) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void readsTheCardThroughParcelsAndCarriesErrorCodes() throws Exception {
        SoftCardService vendor = Robolectric.setupService(SoftCardService.class);
        IBinder module = ISmartCardConnection.Stub.asInterface(vendor.onBind(null)).getPkcs11();
        Pkcs11 pkcs11 = new Pkcs11(remote(module), "softcard", null);
        pkcs11.C_Initialize();
        long session = pkcs11.C_OpenSession(pkcs11.C_GetSlotList(false)[0], 0L);
        try {
            pkcs11.C_Login(session, 1L, "000000".toCharArray());
            fail("wrong PIN logged in");
        } catch (PKCS11Exception e) {
            assertEquals(0xA0, e.getErrorCode());
        }
        assertEquals(0x10000L, pkcs11.C_GetTokenInfo(1L).flags);
        pkcs11.C_Login(session, 1L, "123456".toCharArray());
        pkcs11.C_FindObjectsInit(session, new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(0L, 0L), new CK_ATTRIBUTE(3L, "CUID".getBytes()) });
        long[] found = pkcs11.C_FindObjects(session, 1L);
        CK_ATTRIBUTE[] value = { new CK_ATTRIBUTE(17L, new byte[512]) };
        pkcs11.C_GetAttributeValue(session, found[0], value);
        assertArrayEquals("5C0A7E1100000001".getBytes(), value[0].getByteArray());
        pkcs11.C_Finalize();
    }
}
