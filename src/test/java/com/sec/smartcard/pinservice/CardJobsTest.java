package com.sec.smartcard.pinservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.RemoteException;

import cardvendor.SoftCardService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The card jobs through ISmartCardPinService, with the card vendor's stand-in as the host's. */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {
    private static char[] wrong() {
        return "000000".toCharArray();
    }

    private SoftCardService vendor;
    private ISmartCardPinService service;

    @Before
    public void setUp() throws Exception {
        Host.boot();
        vendor = Host.installVendor();
        service = Host.bind();
    }

    /** Takes the card out, which invalidates the cache, and puts another in. */
    private void changeCard(String name) {
        vendor.removeCard();
        Host.idle();
        vendor.insertCard(name);
    }

    private Boolean lastRegistrationStatus() {
        Boolean enabled = null;
        for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
            if (SmartCardService.ACTION_SMARTCARD_REGISTRATION_STATUS.equals(sent.getAction())) {
                enabled = sent.getBooleanExtra(SmartCardService.EXTRA_REGISTRATION_ENABLED, false);
            }
        }
        return enabled;
    }

    @Test
    public void registersTheCardWithItsPin() throws Exception {
        assertEquals(0, Host.register(service, Host.pin()));
        assertEquals(Boolean.TRUE, lastRegistrationStatus());
        assertTrue(service.isCardRegistered());
    }

    @Test
    public void registerWithWrongPinFailsAndThreeLockTheCard() throws Exception {
        assertEquals(1, Host.register(service, wrong()));
        assertEquals(1, Host.register(service, wrong()));
        assertEquals(1, Host.register(service, wrong()));
        assertEquals(2, Host.register(service, Host.pin()));
        assertFalse(service.isCardRegistered());
        assertNull(lastRegistrationStatus());
    }

    @Test
    public void verifiesOnlyTheRegisteredCardWithItsPin() throws Exception {
        assertEquals(0, Host.register(service, Host.pin()));
        assertEquals(0, Host.verify(service, Host.pin()));
        assertEquals(1, Host.verify(service, wrong()));
        assertEquals(1, Host.verify(service, null));
        changeCard("card2");
        assertEquals(8, Host.verify(service, Host.pin()));
    }

    @Test
    public void unregistersOnlyOnTheRegisteredCard() throws Exception {
        assertEquals(0, Host.register(service, Host.pin()));
        changeCard("card2");
        assertEquals(8, Host.unregister(service, Host.pin()));
        assertTrue(service.isCardRegistered());
        changeCard("card1");
        assertEquals(0, Host.unregister(service, Host.pin()));
        assertEquals(Boolean.FALSE, lastRegistrationStatus());
        assertFalse(service.isCardRegistered());
    }

    @Test
    public void countsTheLoginAttemptsLeft() throws Exception {
        assertEquals(3, Host.triesLeft(service));
        assertEquals(1, Host.verify(service, wrong()));
        assertEquals(2, Host.triesLeft(service));
    }

    @Test
    public void twoClientsAskingTogetherEachGetTheirAnswer() throws Exception {
        BlockingQueue<Integer> first = Host.askTriesLeft(service);
        BlockingQueue<Integer> second = Host.askTriesLeft(service);
        assertEquals(3, (int) Host.next(first));
        assertEquals(3, Host.done(second));
    }

    @Test
    public void nullPinIsAnsweredWithFiveAndFreesTheCard() throws Exception {
        BlockingQueue<Integer> answers = new LinkedBlockingQueue<>();
        SmartCardPinVerifier.getInstance(Host.app()).registerCard(null, (error, pin) -> answers.add(error));
        assertEquals(5, (int) Host.next(answers));
        SmartCardPinVerifier.getInstance(Host.app()).unRegisterCard(null, (error, pin) -> answers.add(error));
        assertEquals(5, (int) Host.next(answers));
        assertEquals(3, Host.triesLeft(service));
    }

    @Test
    public void interruptedWaitStillHoldsTheCardAlone() throws Exception {
        Thread.currentThread().interrupt();
        SmartCardPinVerifier verifier = SmartCardPinVerifier.getInstance(Host.app());
        Thread.interrupted();
        BlockingQueue<Integer> answers = Host.askTriesLeft(service);
        assertNull(answers.poll(300, TimeUnit.MILLISECONDS));
        verifier.updateRegistrationStaus();
        assertEquals(3, Host.done(answers));
    }

    @Test
    public void cardTakenOutWhileAnOperationEndsIsAnsweredOnce() throws Exception {
        assertEquals(3, Host.triesLeft(service));
        BlockingQueue<Integer> answers = new LinkedBlockingQueue<>();
        service.registerCard(Host.pin(), new ISmartCardRegisterCallback.Stub() {
            public void onComplete(int status) throws RemoteException {
                answers.add(status);
                Thread out = new Thread(vendor::removeCard);
                out.start();
                try {
                    out.join(300);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        assertEquals(0, Host.done(answers));
        assertNull(answers.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void connectsTheReaderForTheFirstCardOperation() throws Exception {
        assertFalse(service.isDeviceConnectedWithCard());
        assertEquals(3, Host.triesLeft(service));
        assertTrue(service.isDeviceConnectedWithCard());
    }

    @Test
    public void connectionErrorAnswersFour() throws Exception {
        vendor.setReaderPaired(false);
        assertEquals(4, Host.register(service, Host.pin()));
        assertFalse(service.isDeviceConnectedWithCard());
    }

    @Test
    public void authenticationAvailableOnlyWithAllDependencyApps() throws Exception {
        Host.install("com.example.cardmiddleware", 10200);
        assertFalse(service.isSmartCardAuthenticationAvailable());
        Host.install("com.example.cardreader", 10201);
        assertTrue(service.isSmartCardAuthenticationAvailable());
    }

    @Test
    public void invalidateCacheBroadcastClearsTheCachedPin() throws Exception {
        assertEquals(0, Host.register(service, Host.pin()));
        assertEquals("pin:123456", Host.next(Host.getPin(service)));
        Host.app().sendBroadcast(new Intent(SmartCardPinService.INVALIDATE_CACHE));
        Host.idle();
        shadowOf(Host.app()).clearNextStartedActivities();
        BlockingQueue<String> answers = Host.getPin(service);
        assertTrue(answers.isEmpty());
        assertEquals(PinDialogHostActivity.class.getName(),
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
