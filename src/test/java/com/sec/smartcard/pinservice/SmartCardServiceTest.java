/*
 * Exercises the PIN service after Host.boot alone, with no vendor service installed. Binding
 * answers only the BIND_PIN_SERVICE action. getPin with no registered card answers "error:5" and
 * starts CardNotRegisteredErrorDialogActivity. Smart card authentication and reader connection are
 * both reported unavailable.
 */
package com.sec.smartcard.pinservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.BlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The PIN service's jobs that need no card. */
@RunWith(RobolectricTestRunner.class)
public class SmartCardServiceTest {

    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    @Test
    public void bindsOnlyForThePinServiceAction() throws Exception {
        assertFalse(Host.bind().isCardRegistered());
        SmartCardService service = Robolectric.setupService(SmartCardService.class);
        // Another action or no action at all gets a null binder, so such a bind gives the caller
        // nothing.
        assertNull(service.onBind(new Intent("com.example.OTHER")));
        assertNull(service.onBind(new Intent()));
    }

    @Test
    public void getPinWithNoCardRegisteredAnswersErrorAndShowsIt() throws Exception {
        BlockingQueue<String> answers = Host.getPin(Host.bind());
        assertEquals("error:5", Host.next(answers));
        // The error answer comes first; the dialog's activity start is seen only after the main
        // looper runs.
        Host.idle();
        Intent shown = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(CardNotRegisteredErrorDialogActivity.class.getName(),
                shown.getComponent().getClassName());
    }

    @Test
    public void authenticationUnavailableWithoutVendorService() throws Exception {
        // Host.installVendor is not called here, so no vendor binder exists for the service to
        // reach.
        ISmartCardPinService service = Host.bind();
        assertFalse(service.isSmartCardAuthenticationAvailable());
        assertFalse(service.isDeviceConnectedWithCard());
    }
}
