/*
 * Activity that only hosts a non-cancelable error dialog showing a status message taken from the
 * launching intent. onCreate reads a string resource id and a showPinDialog flag from the extras.
 * It then builds the inner dialog wrapper, shows it and cancels the service's notification.
 * Pressing OK, or the activity stopping, goes through removeDialog, which dismisses the dialog and
 * finishes the activity. When the flag is 1, OK also starts PinDialogHostActivity.
 */
package com.sec.smartcard.pinservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class PinVerifierStatusDialogHostActivity extends Activity {

    private final static String TAG = "PinVerifierStatusDialogHostActivity";

    private SmartCardPinVerifierStatusDialog mDialog;

    private class SmartCardPinVerifierStatusDialog {
        private static final String TAG = "SmartCardPinVerifierStatusDialog";
        private Dialog mDialog;
        private Context mContext;
        private int mStatustextId;
        /**
         * A value of 1 means OK chains into the PIN entry screen; any other value just closes the
         * dialog.
         */
        private int mShowPinDialog = 0;

        public SmartCardPinVerifierStatusDialog(Context context, int statustextId, int showPinDialog) {
            mContext = context;
            mStatustextId = statustextId;
            mShowPinDialog = showPinDialog;
        }

        private void showDialog() {
            mDialog = new AlertDialog.Builder(mContext).setCancelable(false)
                    .setIcon(R.drawable.ic_dialog_error).setTitle(R.string.sc_pin_dialog_title)
                    .setMessage(mStatustextId)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removeDialog();
                            if (mShowPinDialog == 1) {
                                showPinDialog();
                            }
                        }
                    }).create();
            // Once the dialog is shown, the neutral button's built-in click handling is replaced
            // by a View listener that does the same work. The dialog then closes only through
            // removeDialog, not through the builder's automatic dismissal.
            mDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
                    b.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            removeDialog();
                            if (mShowPinDialog == 1) {
                                showPinDialog();
                            }
                        }
                    });
                }
            });
            mDialog.show();
        }

        /**
         * Acts only while the dialog is showing, so a second call, such as OK followed by onStop,
         * neither dismisses nor finishes again.
         */
        public void removeDialog() {
            Log.v(TAG, "removeDialog");
            if (mDialog.isShowing()) {
                Log.d(TAG, "dismissDialog");
                mDialog.dismiss();
                finish();
            }
        }

        /**
         * Runs after removeDialog has already finished this activity; the PIN screen is still
         * started from the same context.
         */
        private void showPinDialog() {
            Log.d(TAG, " Show PIN Dialog");
            Intent intent = new Intent(mContext, PinDialogHostActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Both extras default to 0: a missing status gives resource id 0, and a missing flag means
        // no PIN dialog follows.
        int statustextId = intent.getIntExtra("status", 0);
        int showPinDialog = intent.getIntExtra("showPinDialog", 0);
        mDialog = new SmartCardPinVerifierStatusDialog(this, statustextId, showPinDialog);
        mDialog.showDialog();
        SmartCardPinService.getInstance(getApplicationContext()).cancelNotification();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the screen dismisses the dialog and finishes the activity, so it does not linger
        // in the background.
        mDialog.removeDialog();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }
}
