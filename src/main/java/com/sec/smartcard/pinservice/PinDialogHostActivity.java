/*
 * Hosts the smart card PIN dialog inside an activity. onCreate builds and shows a
 * SmartCardPinDialog, then asks the SmartCardPinService singleton to cancel its notification. The
 * entered PIN, or null on cancel, is handed to the service's setPin. Stopping the activity removes
 * the dialog, and leaving it finishes it.
 */
package com.sec.smartcard.pinservice;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class PinDialogHostActivity extends Activity {

    private static final String TAG = "PinDialogHostActivity";

    private SmartCardPinDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener finishes the activity first, then passes the PIN through the application
        // context, which outlives this finishing activity.
        mDialog = new SmartCardPinDialog(this, new SmartCardPinDialog.PinListener() {

            @Override
            public void onPinEntered(char[] pin) {
                finish();
                SmartCardPinService.getInstance(PinDialogHostActivity.this.getApplicationContext()).setPin(pin);
            }
        });
        mDialog.showDialog();
        SmartCardPinService.getInstance(this).cancelNotification();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After OK or Cancel the dialog has already dismissed itself, so removeDialog does nothing
        // here and setPin is not called a second time.
        mDialog.removeDialog();
    }

    /*
     * @see android.app.Activity#onUserLeaveHint()
     * 
     * The user is leaving this activity; close it so the PIN dialog goes away.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Log.d(TAG, "onUserLeaveHint");

        finish();
    }
}
