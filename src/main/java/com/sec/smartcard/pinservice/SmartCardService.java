/*
 * Hands a bound client the shared SmartCardPinService instance, but only when the bind intent's
 * action is BIND_PIN_SERVICE; any other bind gets no binder. The public strings and result codes
 * are declared here for other code to use. Start requests are accepted but do no work, and the
 * system is not asked to restart the service after its process is killed.
 */
package com.sec.smartcard.pinservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class SmartCardService extends Service {
	private static final String TAG = "SmartCardService";
	public static final String ACTION_SMARTCARD_REGISTRATION_STATUS = "com.sec.smartcard.pinservice.action.SMARTCARD_REGISTRATION_STATUS";
	public static final String EXTRA_REGISTRATION_ENABLED = "com.sec.smartcard.pinservice.extra.registration.enabled";
	public static final String BIND_PIN_SERVICE = "com.sec.smartcard.pinservice.action.BIND_SMART_CARD_PIN_SERVICE";

	/**
	 * Result codes run from 0 to 8; none of them is read inside this class.
	 */
	public static final int VERIFY_PIN_SUCCESS = 0;
	public static final int VERIFY_PIN_FAIL = 1;
	public static final int VERIFY_PIN_CARDLOCKED = 2;
	public static final int VERIFY_PIN_CARDEXPIRED = 3;
	public static final int VERIFY_PIN_CONNECTIONERROR = 4;
	public static final int VERIFY_PIN_CARDERROR = 5;
	public static final int VERIFY_PIN_CARDDISCONNECT = 6;
	public static final int VERIFY_PIN_USERCANCEL = 7;
	public static final int VERIFY_PIN_CARDASSOCIATEERROR = 8;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_NOT_STICKY means the system does not recreate the service after a kill unless
		// start intents are still pending.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Stays null for a null intent, a null action or any other action, so such a bind gets no
		// binder.
		SmartCardPinService myBinder = null;
		if (intent == null) {
			Log.e(TAG, "onBind : intent is null");
		} else {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(BIND_PIN_SERVICE)) {
					Log.i(TAG, "onBind : SmartcardPin serveice connected");
					// Every matching bind returns whatever getInstance yields for the application
					// context, not for this service's context.
					myBinder = SmartCardPinService.getInstance(getApplicationContext());
				}
			} else {
				Log.w(TAG, "onBind : action is null");
			}
		}
		return myBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
