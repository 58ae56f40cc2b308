/*
 * Reacts to broadcasts by their action string. The cache-invalidation action calls the service's
 * invalidateCache, and the PIN-removed action is only logged. Any other action, a null action or a
 * null intent does nothing.
 */
package com.sec.smartcard.pinservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SmartCardBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "SmartCardBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "CardRemovalBroadcastReciver: onReceive ");
        if (intent != null) {
            String name = intent.getAction();
            // The null check comes first so that an intent without an action cannot throw on
            // equals.
            if (name != null && name.equals("com.sec.enterprise.mdm.sc.action.INVALIDATE_CACHE")) {
                SmartCardPinService.getInstance(context).invalidateCache();
            } else if (name != null && name.equals("com.sec.smartcard.pinservice.action.SMARTCARD_PIN_REMOVED")) {
                Log.i(TAG, "Broadcast received for smartcard pin removed ");
            }
        }
    }

}
