/*
 * Drives the association, pairing and small dialog activities as a person would, with the vendor
 * service from Host.installVendor bound. The association screen opens with a REGISTERSMARTCARD or
 * UNREGISTERSMARTCARD action. enter types a PIN, presses Next and waits for the ProgressDialog to
 * close; the header text, latest toast, finishing state and isCardRegistered then show the
 * outcome. If the service has not been used first, the association screen finishes at once and
 * starts BluetoothPairingWithSmartCard. Pairing either returns to the association screen or, when
 * the vendor reports no paired reader, shows a connection error toast.
 */
package com.sec.smartcard.pinservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import cardvendor.SoftCardService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The screens as a person drives them, with the card vendor's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Prefix of the screens' intent actions; the tests append REGISTERSMARTCARD or
     * UNREGISTERSMARTCARD.
     */
    private static final String ACTION = "com.sec.smartcard.pinservice.action.";

    private SoftCardService vendor;
    private ISmartCardPinService service;
    private ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        Host.boot();
        vendor = Host.installVendor();
        service = Host.bind();
        app = shadowOf(Host.app());
    }

    private static String text(int id) {
        return Host.app().getString(id);
    }

    /**
     * An explicit class plus the action, run through setup to resume, so onCreate sees the action
     * the way a started intent carries it.
     */
    private static ActivityController<SmartCardAssociation> associationController(String action) {
        return Robolectric.buildActivity(SmartCardAssociation.class,
                new Intent(ACTION + action).setClass(Host.app(), SmartCardAssociation.class)).setup();
    }

    private static SmartCardAssociation association(String action) {
        return associationController(action).get();
    }

    /** Types the PIN, presses Next and waits until the operation has answered. */
    private static void enter(SmartCardAssociation screen, String pin) throws Exception {
        ((EditText) screen.findViewById(R.id.password_entry)).setText(pin);
        // The ProgressDialog must be the latest dialog right after the click. until keeps idling
        // the main looper until the operation's answer dismisses it.
        screen.findViewById(R.id.next_button).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        Host.until(() -> !wait.isShowing());
    }

    private static String header(Activity screen) {
        return ((TextView) screen.findViewById(R.id.headerText)).getText().toString();
    }

    @Test
    public void registerScreenRegistersWithThePinAndRejectsAWrongOne() throws Exception {
        // A round trip through the service before the screen opens. Without one, the association
        // screen finishes and starts pairing, as the pairing test shows.
        Host.triesLeft(service);
        SmartCardAssociation screen = association("REGISTERSMARTCARD");
        // Next with an empty field shows no dialog at all, so nothing was sent.
        screen.findViewById(R.id.next_button).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        // A wrong PIN shows the invalid-PIN header, clears the field and keeps the screen open for
        // another try.
        enter(screen, "000000");
        assertEquals(text(R.string.sc_pin_dialog_invalidpin), header(screen));
        assertEquals("", ((EditText) screen.findViewById(R.id.password_entry)).getText().toString());
        assertFalse(screen.isFinishing());
        // The right PIN then registers: a success toast appears, the screen finishes, and the
        // service reports a registered card.
        enter(screen, "123456");
        assertEquals(text(R.string.sc_pin_dialog_registersuccess), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertTrue(service.isCardRegistered());
    }

    @Test
    public void answerBeforeTheCallReturnsLeavesNoWaitDialogAfterRotation() throws Exception {
        Host.triesLeft(service);
        // Runs each AsyncTask's work on the calling thread, so the answer arrives before the Next
        // click returns. The test checks that no wait dialog is left showing after the screen is
        // rebuilt.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<SmartCardAssociation> screen = associationController("REGISTERSMARTCARD");
        enter(screen.get(), "000000");
        assertEquals(text(R.string.sc_pin_dialog_invalidpin), header(screen.get()));
        // Destroys and rebuilds the activity, as a rotation does; idle then runs whatever the new
        // instance posts.
        screen.recreate();
        Host.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unregisterScreenUnregistersWithThePin() throws Exception {
        // Registers first, so the unregister screen has a card to act on.
        assertEquals(0, Host.register(service, Host.pin()));
        SmartCardAssociation screen = association("UNREGISTERSMARTCARD");
        enter(screen, "000000");
        assertEquals(text(R.string.sc_pin_dialog_invalidpin), header(screen));
        enter(screen, "123456");
        assertEquals(text(R.string.sc_pin_dialog_unregistersuccess), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertFalse(service.isCardRegistered());
    }

    @Test
    public void pairingConnectsTheReaderAndReturnsToTheOperation() throws Exception {
        // With no earlier call through the service, the screen finishes at once and queues the
        // pairing activity.
        assertTrue(association("UNREGISTERSMARTCARD").isFinishing());
        Intent pairing = app.getNextStartedActivity();
        assertEquals(BluetoothPairingWithSmartCard.class.getName(), pairing.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(BluetoothPairingWithSmartCard.class, pairing).setup().get();
        screen.findViewById(R.id.next_button).performClick();
        // Next starts the connection. The screen finishes only after the reader is reached, so the
        // test waits on it.
        Host.until(screen::isFinishing);
        Intent back = app.getNextStartedActivity();
        assertEquals(SmartCardAssociation.class.getName(), back.getComponent().getClassName());
        // The operation comes back as the int extra smartcard_operation, 2 after starting from
        // UNREGISTERSMARTCARD; a missing extra would read as the default 0.
        assertEquals(2, back.getIntExtra("smartcard_operation", 0));
        assertTrue(service.isDeviceConnectedWithCard());
    }

    @Test
    public void pairingShowsConnectionErrorAndCancelCloses() throws Exception {
        // The vendor now reports no paired reader, so the pairing attempt must fail.
        vendor.setReaderPaired(false);
        Activity screen = Robolectric.setupActivity(BluetoothPairingWithSmartCard.class);
        screen.findViewById(R.id.next_button).performClick();
        // Waits for any toast, then checks it is the connection error. The screen stays open until
        // Cancel, which finishes it with no idle needed.
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(text(R.string.sc_pin_dialog_cardconnectionerror), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.cancel_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cardNotRegisteredDialogShowsItsTextAndOkCloses() {
        // setupActivity runs the activity to resume, where it shows its AlertDialog.
        Activity screen = Robolectric.setupActivity(CardNotRegisteredErrorDialogActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.sc_pin_register_errordialog), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void registerRequestDialogOpensTheRegisterScreen() {
        // The positive button finishes the activity and starts the REGISTERSMARTCARD screen.
        Activity screen = Robolectric.setupActivity(CardRegisterRequestDialogActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.sc_pin_register_dialog_title), shadowOf(dialog).getTitle().toString());
        assertEquals(text(R.string.sc_pin_register_dialog), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(screen.isFinishing());
        assertEquals(ACTION + "REGISTERSMARTCARD", app.getNextStartedActivity().getAction());

        // A second instance checks the negative button: it finishes the activity and starts
        // nothing. getLatestAlertDialog now returns this instance's dialog.
        Activity other = Robolectric.setupActivity(CardRegisterRequestDialogActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(other.isFinishing());
        assertNull(app.getNextStartedActivity());
    }
}
