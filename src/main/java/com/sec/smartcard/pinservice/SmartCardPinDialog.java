/*
 * Shows a modal PIN entry dialog built from a digit pad and reports the result through
 * PinListener. showDialog must run before any other call, because it creates mDialog and mPinView.
 * OK sends the typed digits and Cancel sends null. Clear empties the field and keeps the dialog
 * open. removeDialog reports a null PIN to the service when the dialog is closed from outside.
 */
package com.sec.smartcard.pinservice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Collection;
import java.util.HashMap;

public class SmartCardPinDialog {

    private static final String TAG = "SmartCardPinDialog";

    private Context mContext;
    private PinListener mListener;
    private Dialog mDialog;
    private TextView mPinView;

    /**
     * Receives the PIN characters, or null when the user cancels.
     */
    public interface PinListener {
        public void onPinEntered(char[] pin);
    }

    public SmartCardPinDialog(Context context, PinListener listener) {
        mContext = context;
        mListener = listener;

    }

    public void showDialog() {
        View textEntryView = LayoutInflater.from(mContext).inflate(R.layout.pin_entry, null);

        mPinView = textEntryView.findViewById(R.id.number);
        TextView statusTextView = textEntryView.findViewById(R.id.statusTextID);
        statusTextView.setText(R.string.sc_pin_dialog);

        // The constructor attaches itself to the ten digit buttons, and those buttons keep it
        // alive, so the instance need not be stored.
        new DialPadListener(textEntryView);

        // setCancelable(false) and a key listener that consumes every key together mean the dialog
        // closes only through its buttons or removeDialog.
        mDialog = new AlertDialog.Builder(mContext).setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.sc_pin_dialog_title)
                .setView(textEntryView)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // consume every key event, including back
                        return true;
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // A null PIN tells the listener that entry was cancelled.
                        mListener.onPinEntered(null);
                        clearPinView();
                    }
                }).setNeutralButton(R.string.clear, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing here because the button's click listener is
                        // replaced in onShow so that clearing keeps the dialog open.
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Surrounding whitespace is trimmed, and an empty field gives an empty
                        // array rather than null.
                        mListener.onPinEntered(mPinView.getText().toString().trim()
                                .toCharArray());
                        clearPinView();
                    }
                }).create();

        // The neutral button can only be fetched once the dialog is shown
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Replacing the button's View listener bypasses AlertDialog's automatic dismiss,
                // so pressing Clear leaves the dialog showing.
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearPinView();
                    }
                });
            }
        });

        mDialog.show();
    }

    /**
     * Requires that showDialog has already run, because otherwise mDialog is null.
     */
    public void removeDialog() {
        Log.v(TAG, "removeDialog");
        if (mDialog.isShowing()) {
            Log.v(TAG, "dismissDialog");
            mDialog.dismiss();
            // This path runs only when the dialog closed without OK or Cancel, so the service
            // receives null as the outcome.
            SmartCardPinService.getInstance(mContext).setPin(null);
            clearPinView();
        }
    }

    /**
     * Maps each digit button's view id to its button, so a click can be traced back to its label.
     */
    public class DialPadListener implements View.OnClickListener {
        HashMap<Integer, Button> btnMap = null;

        public DialPadListener(View view) {
            btnMap = new HashMap<Integer, Button>();
            btnMap.put(R.id.n0, view.findViewById(R.id.n0));
            btnMap.put(R.id.n1, view.findViewById(R.id.n1));
            btnMap.put(R.id.n2, view.findViewById(R.id.n2));
            btnMap.put(R.id.n3, view.findViewById(R.id.n3));
            btnMap.put(R.id.n4, view.findViewById(R.id.n4));
            btnMap.put(R.id.n5, view.findViewById(R.id.n5));
            btnMap.put(R.id.n6, view.findViewById(R.id.n6));
            btnMap.put(R.id.n7, view.findViewById(R.id.n7));
            btnMap.put(R.id.n8, view.findViewById(R.id.n8));
            btnMap.put(R.id.n9, view.findViewById(R.id.n9));

            Collection<Button> buttons = btnMap.values();
            for (Button btn : buttons) {
                btn.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // The button is looked up by the clicked view's id, and ids outside the ten digits are
            // ignored.
            Button button = btnMap.get(v.getId());
            if (button != null) {
                // Appends the button's label. For example, pressing 1 and then 2 gives "12".
                mPinView.append(button.getText());
            }
        }
    }

    /**
     * Relies on mPinView, which only showDialog sets.
     */
    private void clearPinView() {
        mPinView.clearComposingText();
        mPinView.setText("");
        System.gc();
    }
}
