package com.sec.smartcard.pinservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sec.enterprise.knox.smartcard.SmartCardAdapter;
import com.sec.enterprise.knox.smartcard.connection.SmartCardConnection;
import com.sec.enterprise.knox.smartcard.connection.SmartCardConnectionCallback;
import com.sec.enterprise.knox.smartcard.connection.SmartCardConnectionData;

/**
 * Asks the user to connect the smart card over Bluetooth, then reopens SmartCardAssociation with
 * the operation it was given.
 */
public class BluetoothPairingWithSmartCard extends Activity implements View.OnClickListener {

    private final static String TAG = "BluetoothPairingWithSmartCard";

    private static final String SMARTCARD_OPT_TYPE = "smartcard_operation";

    private int mOperation = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOperation = getIntent().getIntExtra(SMARTCARD_OPT_TYPE, 0);
        setContentView(R.layout.bluetooth_pairing_with_smartcard);
        findViewById(R.id.cancel_button).setOnClickListener(this);
        findViewById(R.id.next_button).setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_button:
                connectCard();
                break;
            case R.id.cancel_button:
                finish();
                break;
        }
    }

    private void connectCard() {
        SmartCardAdapter adapter = SmartCardAdapter.getDefaultAdapter(this);
        if (adapter == null) {
            Log.e(TAG, "connectCard: no smart card adapter");
            showError();
            return;
        }
        SmartCardConnection connection = adapter.getConnection();
        // The callbacks arrive on another thread, so UI work is posted to the main thread.
        connection.registerCallback(new SmartCardConnectionCallback() {

            @Override
            public void onSmartCardConnected(String deviceId) {
                Log.i(TAG, "onSmartCardConnected: " + deviceId);
                runOnUiThread(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(BluetoothPairingWithSmartCard.this,
                                SmartCardAssociation.class);
                        intent.putExtra(SMARTCARD_OPT_TYPE, mOperation);
                        startActivity(intent);
                        finish();
                    }
                });
            }

            @Override
            public void onSmartCardDisconnected(String deviceId, int errorCode) {
                Log.i(TAG, "onSmartCardDisconnected: " + deviceId + errorCode);
            }

            @Override
            public void onSmartCardConnectionProgress(int progress) {
                Log.i(TAG, "onSmartCardConnectionProgress: " + progress);
            }

            @Override
            public void onSmartCardConnectionError(int errorCode) {
                Log.e(TAG, "onSmartCardConnectionError: " + errorCode);
                runOnUiThread(new Runnable() {
                    public void run() {
                        showError();
                    }
                });
            }
        });
        // 0 means connecting; the outcome arrives through the callback.
        int result = connection.open(new SmartCardConnectionData(
                SmartCardConnectionData.CONNECTION_TYPE_BLUETOOTH));
        if (result != 0) {
            Log.e(TAG, "connectCard: open failed " + result);
            showError();
        }
    }

    private void showError() {
        Toast.makeText(this, R.string.sc_pin_dialog_cardconnectionerror, Toast.LENGTH_SHORT).show();
    }
}
