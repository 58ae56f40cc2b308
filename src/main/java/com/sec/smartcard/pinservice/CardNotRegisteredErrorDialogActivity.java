package com.sec.smartcard.pinservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Tells the user that no smart card is registered. OK closes it.
 */
public class CardNotRegisteredErrorDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this).setCancelable(false)
                .setIcon(R.drawable.ic_dialog_error).setTitle(R.string.sc_pin_dialog_title)
                .setMessage(R.string.sc_pin_register_errordialog)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        finish();
                    }
                }).show();
    }
}
