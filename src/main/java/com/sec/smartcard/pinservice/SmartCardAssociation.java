/*
 * Screen where the user enters a smart card PIN to register or unregister the card with the
 * service. onResume picks the operation from the intent action or an int extra. If no card is
 * connected, it hands off to BluetoothPairingWithSmartCard. Submitting the PIN calls the service
 * with a binder callback and shows a spinner. The callback posts the status to the main-thread
 * handler, and handleAssociationResults either shows an error for a retry or toasts success and
 * finishes.
 */
package com.sec.smartcard.pinservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class SmartCardAssociation extends Activity implements View.OnClickListener,
        TextView.OnEditorActionListener {

    private final static String TAG = "SmartCardAssociation";

    /**
     * Name of the int extra. Its values, 1 and 2, double as handler message codes, so one number
     * identifies the operation in intents, messages and results.
     */
    private static final String SMARTCARD_OPT_TYPE = "smartcard_operation";
    private static final int SMARTCARD_REGISTER_OPT = 1;
    private static final int SMARTCARD_UNREGISTER_OPT = 2;
    private static final String SMARTCARD_REGISTER = "com.sec.smartcard.pinservice.action.REGISTERSMARTCARD";
    private static final String SMARTCARD_UNREGISTER = "com.sec.smartcard.pinservice.action.UNREGISTERSMARTCARD";

    /**
     * Static, so callbacks created by an earlier instance deliver to the newest one. Weak, so it
     * does not keep a destroyed activity alive.
     */
    private static WeakReference<SmartCardAssociation> mCurrent = null;
    private ProgressDialog mDialog = null;
    private SmartCardPinService mSmartCardPinService = null;
    private TextView mHeaderText;
    private Button mCancelButton;
    private Button mNextButton;
    private TextView mPasswordEntry;
    /**
     * Stays 0 until onResume sets it; while it is 0, handleNext matches no case and does nothing.
     */
    private int mOperation = 0;

    private String mTitle, mMessage;
    /**
     * True from the service call until the result is posted. It is saved across recreation so the
     * spinner can be shown again.
     */
    private boolean mIsOptProgress = false;

    /**
     * Created during construction on the main thread, so results handled here can touch views even
     * though the callbacks arrive on a binder thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage:what:  " + msg.what + "result: " + msg.arg1);
            switch (msg.what) {
                case SMARTCARD_REGISTER_OPT:
                case SMARTCARD_UNREGISTER_OPT:
                    // msg.what tells register from unregister, and arg1 carries the service
                    // status.
                    handleAssociationResults(msg.what, msg.arg1);
                    break;
            }
        }
    };

    /**
     * Runs on a binder thread. It only wraps the status into arg1 of a message and passes it to
     * postMessage.
     */
    ISmartCardRegisterCallback registerCallback = new ISmartCardRegisterCallback.Stub() {

        @Override
        public void onComplete(int status) throws RemoteException {
            Message newMsg = mHandler.obtainMessage(SMARTCARD_REGISTER_OPT, status, 0);
            postMessage(newMsg);
        }
    };
    ISmartCardRegisterCallback unRegisterCallback = new ISmartCardRegisterCallback.Stub() {

        @Override
        public void onComplete(int status) throws RemoteException {
            Message newMsg = mHandler.obtainMessage(SMARTCARD_UNREGISTER_OPT, status, 0);
            postMessage(newMsg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate:  ");
        // Updated on every creation, so a recreated activity becomes the target of pending
        // callbacks.
        mCurrent = new WeakReference<SmartCardAssociation>(this);
        mSmartCardPinService = SmartCardPinService.getInstance(getApplicationContext());
        setContentView(R.layout.smartcard_association);
        mCancelButton = findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(this);
        mCancelButton.setClickable(true);
        mCancelButton.setEnabled(true);
        mNextButton = findViewById(R.id.next_button);
        mNextButton.setOnClickListener(this);
        mPasswordEntry = findViewById(R.id.password_entry);
        mPasswordEntry.setOnEditorActionListener(this);
        mHeaderText = findViewById(R.id.headerText);
        mHeaderText.setText(R.string.sc_choose_your_pin_header);
        // Restores only what onSaveInstanceState stored while an operation was in progress;
        // onResume then brings the spinner back.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("title");
            mMessage = savedInstanceState.getString("msg");
            mIsOptProgress = savedInstanceState.getBoolean("operation");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume:  ");
        Intent intent = getIntent();
        if (intent == null) {
            Log.w(TAG, "onResume:  intent is null");
        } else {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(SMARTCARD_REGISTER)) {
                    mOperation = SMARTCARD_REGISTER_OPT;
                } else if (action.equals(SMARTCARD_UNREGISTER)) {
                    mOperation = SMARTCARD_UNREGISTER_OPT;
                }
            }
            // The extra is checked after the action and overrides it. For example, action
            // REGISTERSMARTCARD with extra 2 ends as unregister. Any other value, including the
            // default -1, leaves the earlier choice in place.
            int optType = intent.getIntExtra(SMARTCARD_OPT_TYPE, -1);
            if (optType == SMARTCARD_REGISTER_OPT) {
                mOperation = SMARTCARD_REGISTER_OPT;
            } else if (optType == SMARTCARD_UNREGISTER_OPT) {
                mOperation = SMARTCARD_UNREGISTER_OPT;
            }
            // Without a connected card, the pairing screen opens with the chosen operation in the
            // same extra, and this instance finishes.
            if (!mSmartCardPinService.isDeviceConnectedWithCard()) {
                Log.i(TAG, "device is not paired with smart card. Starting pairing activity");
                Intent pairingIntent = new Intent().setClass(this, BluetoothPairingWithSmartCard.class);
                pairingIntent.putExtra(SMARTCARD_OPT_TYPE, mOperation);
                startActivity(pairingIntent);
                finish();
            }
            // After recreation mid-operation, this reshows the spinner using the restored title
            // and message.
            if (mIsOptProgress) {
                showDialog();
            }
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            // click on the next button
            case R.id.next_button:
                handleNext();
                break;
            // click on the cancel button
            case R.id.cancel_button:
                finish();
                break;
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only in-progress state is saved; otherwise nothing is restored and the screen starts
        // fresh.
        if (mIsOptProgress) {
            outState.putString("title", mTitle);
            outState.putString("msg", mMessage);
            outState.putBoolean("operation", mIsOptProgress);
        }
    }

    private void handleNext() {
        String pin = getEditTextValue(R.id.password_entry);
        // A blank entry comes back as null and is ignored.
        if (pin != null) {
            switch (mOperation) {
                case SMARTCARD_REGISTER_OPT:
                    mTitle = getResources().getString(R.string.sc_pin_dialog_register_message);
                    mMessage = getResources().getString(R.string.sc_pin_dialog_wait_message);
                    try {
                        // The flag is set before the call, since the result may clear it before
                        // the call returns. On an exception, status -1 falls through to the
                        // generic register error.
                        mIsOptProgress = true;
                        mSmartCardPinService.registerCard(pin.toCharArray(), registerCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message newMsg = mHandler.obtainMessage(SMARTCARD_REGISTER_OPT, -1, 0);
                        mHandler.sendMessage(newMsg);
                        mIsOptProgress = false;
                    }
                    // The spinner is shown even when the call threw. The error message queued
                    // above is handled only after this method returns, so it then dismisses this
                    // same dialog.
                    showDialog();
                    break;
                case SMARTCARD_UNREGISTER_OPT:
                    mTitle = getResources().getString(R.string.sc_pin_dialog_unregister_message);
                    mMessage = getResources().getString(R.string.sc_pin_dialog_wait_message);
                    try {
                        mIsOptProgress = true;
                        mSmartCardPinService.unRegisterCard(pin.toCharArray(), unRegisterCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message newMsg = mHandler.obtainMessage(SMARTCARD_UNREGISTER_OPT, -1, 0);
                        mHandler.sendMessage(newMsg);
                        mIsOptProgress = false;
                    }
                    showDialog();
                    break;
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // IME_NULL covers the hardware Enter key, so Enter, Done and Next all submit the PIN.
        if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_NEXT) {
            handleNext();
            handled = true;
        }
        return handled;
    }

    // Delivers the result to the current activity instance via its handler
    private void postMessage(Message msg) {
        // Each failure branch finishes this instance, which may be an older one than the target.
        // On success, the in-progress flag is cleared on the target instance.
        if (mCurrent == null) {
            Log.e(TAG, "postMessage: mCurrent is null ");
            finish();
        } else {
            SmartCardAssociation sa = mCurrent.get();
            if (sa == null) {
                Log.e(TAG, "postMessage: activity is null ");
                finish();
            } else if (sa.mHandler == null) {
                Log.e(TAG, "postMessage: mHandler is null ");
                finish();
            } else {
                sa.mHandler.sendMessage(msg);
                sa.mIsOptProgress = false;
            }
        }
    }

    private String getEditTextValue(int id) {
        EditText tempEditText = findViewById(id);
        // Trims before testing, so "  1234 " gives "1234" and an all-space entry gives null.
        return (tempEditText.getText().toString().trim().length() == 0) ? null : tempEditText
                .getText().toString().trim();
    }

    private void handleAssociationResults(final int optType, final int result) {
        int errorId = 0;
        Log.d(TAG, "handleAssociationResults: " + result);
        // Maps the service status to a message id, where 0 means success. For example,
        // VERIFY_PIN_CARDLOCKED shows the card-locked text. An unlisted code after an unregister
        // falls to the unregister error.
        switch (result) {
            case SmartCardService.VERIFY_PIN_SUCCESS:
                break;
            case SmartCardService.VERIFY_PIN_FAIL:
                errorId = R.string.sc_pin_dialog_invalidpin;
                break;
            case SmartCardService.VERIFY_PIN_CARDLOCKED:
                errorId = R.string.sc_pin_dialog_cardlocked;
                break;
            case SmartCardService.VERIFY_PIN_CARDEXPIRED:
                errorId = R.string.sc_pin_dialog_cardexpired;
                break;
            case SmartCardService.VERIFY_PIN_CONNECTIONERROR:
                errorId = R.string.sc_pin_dialog_connectionerror;
                break;
            case SmartCardService.VERIFY_PIN_CARDERROR:
                errorId = R.string.sc_pin_dialog_carderror;
                break;
            default:
                if (optType == SMARTCARD_REGISTER_OPT) {
                    errorId = R.string.sc_pin_dialog_registererror;
                } else {
                    errorId = R.string.sc_pin_dialog_unregistererror;
                }
        }
        // The spinner is closed for both outcomes before the screen is updated.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        if (errorId != 0) {
            // On error, the entry is cleared and re-enabled (showDialog disabled it), and the
            // header shows the reason so the user can retry.
            mPasswordEntry.setText("");
            mHeaderText.setText(errorId);
            mPasswordEntry.setEnabled(true);
        } else {
            // show toast message that operation was successful and finish the
            // dialog
            Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
            if (optType == SMARTCARD_REGISTER_OPT) {
                toast.setText(R.string.sc_pin_dialog_registersuccess);
            } else {
                toast.setText(R.string.sc_pin_dialog_unregistersuccess);
            }
            toast.show();
            finish();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Dismisses a spinner that is still showing when the activity goes away.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    private void showDialog() {
        // Title and message come from handleNext or from restored state; if either is missing,
        // nothing is shown.
        if (mTitle != null && mMessage != null) {
            // One ProgressDialog is reused until a result or onDestroy clears it.
            if (mDialog == null) {
                mDialog = new ProgressDialog(this);
            }
            mDialog.setTitle(mTitle);
            mDialog.setMessage(mMessage);
            // The PIN field stays disabled behind the non-cancelable spinner until
            // handleAssociationResults re-enables it on error.
            mPasswordEntry.setEnabled(false);
            mDialog.setIndeterminate(true);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.setCancelable(false);
            mDialog.show();
        } else {
            Log.e(TAG, "showDialog : " + "mDialog: " + mDialog + "mTitle: " + mTitle + "mMessage: "
                    + mMessage);
        }
    }
}
