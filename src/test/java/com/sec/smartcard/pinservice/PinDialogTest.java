/*
 * Tests getPin with a registered card. setUp registers with the right PIN and empties the PIN
 * cache, so a test's first getPin starts PinDialogHostActivity; openStarted builds that activity
 * and the test drives its AlertDialog by digit and dialog buttons. A right PIN answers the client
 * and fills the cache, so a second getPin answers with no new activity. A wrong PIN leads to
 * PinVerifierStatusDialogHostActivity, whose OK button asks again, and firing the cache alarm
 * empties the cache.
 */
package com.sec.smartcard.pinservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.concurrent.BlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** A client app's getPin with a registered card: the PIN dialog, its answers and the cache. */
@RunWith(RobolectricTestRunner.class)
public class PinDialogTest {
    /**
     * Indexed by digit value: '7' - '0' = 7 picks R.id.n7.
     */
    private static final int[] DIGITS = { R.id.n0, R.id.n1, R.id.n2, R.id.n3, R.id.n4, R.id.n5,
            R.id.n6, R.id.n7, R.id.n8, R.id.n9 };

    private ISmartCardPinService service;
    private ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        Host.boot();
        Host.installVendor();
        service = Host.bind();
        app = shadowOf(Host.app());
        // Registration uses the right PIN; the cache is emptied straight after, so a test's first
        // getPin must show the dialog.
        assertEquals(0, Host.register(service, Host.pin()));
        invalidateCache();
    }

    private void invalidateCache() throws Exception {
        // idle delivers the broadcast on the main looper. Clearing the started activities
        // afterwards means openStarted sees only starts caused by the test itself.
        Host.app().sendBroadcast(new Intent(SmartCardPinService.INVALIDATE_CACHE));
        Host.idle();
        app.clearNextStartedActivities();
    }

    /** Opens the activity that the app started last, as Android would, and its dialog. */
    private AlertDialog openStarted(Class<?> expected) throws Exception {
        // Waits until some start is queued, then checks it targets the expected class. Building
        // the activity with that same intent through setup runs it to resume, and the dialog it
        // shows becomes the latest AlertDialog.
        Host.until(() -> app.peekNextStartedActivity() != null);
        Intent intent = app.getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(expected.asSubclass(android.app.Activity.class), intent).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        // idle runs whatever the click posted, such as the callback to the client or the start of
        // another activity.
        dialog.getButton(button).performClick();
        Host.idle();
    }

    private static String type(AlertDialog dialog, String digits) {
        for (char digit : digits.toCharArray()) {
            // Returns the number field's text, so a test can check what the dialog shows after
            // typing; an empty string clicks nothing and just reads the field.
            dialog.findViewById(DIGITS[digit - '0']).performClick();
        }
        return ((TextView) dialog.findViewById(R.id.number)).getText().toString();
    }

    @Test
    public void typedPinAnswersTheClientAndIsCachedThen() throws Exception {
        BlockingQueue<String> answers = Host.getPin(service);
        AlertDialog dialog = openStarted(PinDialogHostActivity.class);
        assertEquals("123456", type(dialog, "123456"));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("pin:123456", Host.next(answers));
        // A second getPin is answered from the cache. The assertNull below shows no dialog
        // activity was started for it.
        assertEquals("pin:123456", Host.next(Host.getPin(service)));
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void cancelAnswersCancelledAndClearKeepsTheDialog() throws Exception {
        BlockingQueue<String> answers = Host.getPin(service);
        AlertDialog dialog = openStarted(PinDialogHostActivity.class);
        type(dialog, "12");
        // The neutral button clears the typed digits; the dialog stays showing and no answer is
        // sent.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("", type(dialog, ""));
        assertTrue(dialog.isShowing());
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("cancelled", Host.next(answers));
    }

    @Test
    public void wrongPinShowsInvalidPinAndOkAsksAgain() throws Exception {
        // The answer queue is ignored; this test checks only which screens follow.
        Host.getPin(service);
        AlertDialog dialog = openStarted(PinDialogHostActivity.class);
        type(dialog, "000000");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        AlertDialog status = openStarted(PinVerifierStatusDialogHostActivity.class);
        assertEquals(Host.app().getString(R.string.sc_pin_dialog_invalidpin),
                shadowOf(status).getMessage().toString());
        // The status dialog's neutral button leads back to a new PIN dialog, which openStarted
        // must find.
        press(status, AlertDialog.BUTTON_NEUTRAL);
        openStarted(PinDialogHostActivity.class);
    }

    @Test
    public void cacheAlarmOfTheSetIntervalClearsTheCache() throws Exception {
        SmartCardPinService.getInstance(Host.app())
                .setPinCacheInterval(SmartCardPinService.CACHE_PIN_INTERVAL_15_MINS);
        // Read before verify; the assertion below expects the alarm exactly 15 × 60 × 1000 =
        // 900000 ms after this reading.
        long start = SystemClock.elapsedRealtime();
        assertEquals(0, Host.verify(service, Host.pin()));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app()
                .getSystemService(Context.ALARM_SERVICE));
        // The alarm that verify scheduled once the right PIN was cached.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(start + 15 * 60 * 1000, alarm.getTriggerAtMs());
        assertEquals("pin:123456", Host.next(Host.getPin(service)));
        // Sends the alarm's PendingIntent directly instead of moving the clock; idle delivers it.
        // The next getPin must then open the dialog again, which shows the cache was emptied.
        alarm.operation.send();
        Host.idle();
        Host.getPin(service);
        openStarted(PinDialogHostActivity.class);
    }
}
