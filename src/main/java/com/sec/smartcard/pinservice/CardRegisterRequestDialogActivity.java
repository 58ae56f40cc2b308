package com.sec.smartcard.pinservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks the user to register a smart card. OK opens SmartCardAssociation to register; Cancel closes.
 */
public class CardRegisterRequestDialogActivity extends Activity {

    private static final String SMARTCARD_REGISTER = "com.sec.smartcard.pinservice.action.REGISTERSMARTCARD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this).setCancelable(false)
                .setTitle(R.string.sc_pin_register_dialog_title)
                .setMessage(R.string.sc_pin_register_dialog)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(CardRegisterRequestDialogActivity.this,
                                SmartCardAssociation.class);
                        intent.setAction(SMARTCARD_REGISTER);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                }).show();
    }
}
