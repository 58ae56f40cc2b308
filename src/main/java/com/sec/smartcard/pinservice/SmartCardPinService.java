/*
 * Hands out a smart card PIN over a binder interface and lets callers register, unregister or
 * verify a card and query card state. getPin answers at once from a cached PIN, or queues the
 * caller's callback and prompts the user through a dialog activity or a notification. The entered
 * PIN arrives through setPin and is checked on an AsyncTask by SmartCardPinVerifier. updatePin or
 * setSmartcardRegistered then answers every queued callback and empties the queue. A verified PIN
 * stays in mPin until invalidateCache wipes it, and an elapsed-time alarm broadcasts
 * INVALIDATE_CACHE when the cache interval ends. mLastError, mPin and mCardAssociationVerified are
 * shared by the binder methods and the background task callbacks.
 */
package com.sec.smartcard.pinservice;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.sec.enterprise.knox.smartcard.SmartCardAdapter;
import com.sec.enterprise.knox.smartcard.connection.SmartCardConnection;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SmartCardPinService extends ISmartCardPinService.Stub  {

        private static final String TAG = "SmartCardPinService";
        public static final String SMARTCARD_PIN_REMOVED = "com.sec.smartcard.pinservice.action.SMARTCARD_PIN_REMOVED";
        /**
         * Action of the broadcast fired by the cache alarm; setCacheAlarm and cancelCacheAlarm
         * build the same intent, package included, so the PendingIntent lookup in cancelCacheAlarm
         * matches the one that was scheduled.
         */
        public static final String INVALIDATE_CACHE = "com.sec.enterprise.mdm.sc.action.INVALIDATE_CACHE";
        /**
         * Single instance, created by the first getInstance call and returned by every later one.
         */
        private static SmartCardPinService mPinService = null;
        private final Context mContext;
        /**
         * Callbacks of getPin callers still waiting for an answer; created lazily in getPin, then
         * killed and set to null after each broadcast, so each round of waiters gets a fresh list.
         */
        private RemoteCallbackList<ISmartCardGetPinCallback> mGetPinCallbackList;
        /**
         * Cached PIN, or null when none is cached; it is replaced only through setPinCache after a
         * success status and wiped by invalidateCache.
         */
        private char[] mPin = null;
        /**
         * Status of the last verification or registration; it starts as the card error code, so
         * getPin on an unregistered card before any verification reports that code.
         */
        private int mLastError = SmartCardService.VERIFY_PIN_CARDERROR;
        /**
         * Set by verifyCard, while the task it starts answers through its own field of the same
         * name.
         */
        private ISmartCardVerifyCallback mVerifyCallback = null;
        /**
         * Whether the card association has been checked since the last cache wipe; background
         * tasks read it to choose between verifyPin alone and the fuller verifyCard.
         */
        private boolean mCardAssociationVerified = false;
        /**
         * For an unregistered card, chooses between queuing the caller behind a register dialog
         * and failing the caller at once.
         */
        private boolean mCardRegisterFlow = false;
        /**
         * When true, a PIN prompt or failed-verification status is posted as a notification if
         * neither the home screen nor the calling app is in front; updatePin and
         * setSmartcardRegistered reset it to false after answering waiters.
         */
        private boolean mpinDialogDisplayCheckNeed = false;
        /**
         * Fixed id, so a new notification replaces the previous one and cancelNotification removes
         * whichever is showing.
         */
        private static final int NOTIFICATION_ID = 1;
        private static final String  SMARTCARD_PREMISSION = "com.sec.smartcard.pinservice.permission.SMARTCARD_PIN_ACCESS";
        private static final String SMARTCARD_PREMISSION_ERROR = "Need com.sec.smartcard.pinservice.permission.SMARTCARD_PIN_ACCESS permission";
        /**
         * Handler message codes posted by getPin; each selects which dialog activity handleMessage
         * starts.
         */
        private static final int CARD_NOT_REGISTERED_ERROR = 1;
        private static final int CARD_REGISTER_REQUEST = 2;

        /**
         * Interval codes accepted by setPinCacheInterval; getPinCacheIntervalMils turns each into
         * milliseconds.
         */
        public static final int  CACHE_PIN_INTERVAL_15_MINS = 1;
        public static final int  CACHE_PIN_INTERVAL_30_MINS = 2;
        public static final int  CACHE_PIN_INTERVAL_1_HRS = 3;
        public static final int  CACHE_PIN_INTERVAL_2_HRS = 4;

        /**
         * Static, so the chosen interval is shared class-wide; a change applies only to alarms
         * scheduled after it.
         */
        private static int mPinCacheInterval = CACHE_PIN_INTERVAL_2_HRS;

        /**
         * Built without a Looper argument, so it binds to the Looper of the thread that constructs
         * the service; getPin posts messages here so the dialog activities are started from that
         * thread rather than from the binder thread.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case CARD_NOT_REGISTERED_ERROR:
                        // Initiate card not registered Error Activity
                        showCardNotRegisteredDialog();
                        break;
                    case CARD_REGISTER_REQUEST:
                        // Initiate card Register dailog activity
                        showCardRegisterDialog();
                        break;
                    default:
                        break;
                }
            }
        };

        /**
         * Private; instances come only from getInstance.
         */
        private SmartCardPinService(Context context) {
            mContext  = context;
        }

        /**
         * Creates the instance on the first call and keeps that call's context; the context passed
         * on later calls is ignored. Creation also asks SmartCardPinVerifier to refresh its
         * registration status before the service is handed out.
         */
        static SmartCardPinService getInstance(Context context) {
            if (mPinService == null) {
                mPinService = new SmartCardPinService(context);
                SmartCardPinVerifier.getInstance(context).updateRegistrationStaus();
            }
            return mPinService;
        }

        /**
         * Calls coming from this app's own package pass without a check; any other caller needs
         * the SMARTCARD_PIN_ACCESS permission, and enforceCallingOrSelfPermission throws
         * SecurityException when it is missing, ending the binder call before any work is done.
         */
        private void enforceSmartCardPermission(){
            int uid  = Binder.getCallingUid();
            String caller = mContext.getPackageManager().getNameForUid(uid);
            String PkgName = mContext.getPackageName();
            Log.i(TAG,"caller: "+ caller+"PkgName: "+PkgName);
            if(!caller.equals(PkgName)){
                mContext.enforceCallingOrSelfPermission(SMARTCARD_PREMISSION,SMARTCARD_PREMISSION_ERROR);
            }
        }

        /**
         * Answers in one of four ways. An unregistered card either queues the callback and posts a
         * register request, or fails the callback at once with mLastError. A cached PIN is
         * returned directly. Otherwise the callback is queued and the user is prompted. Queued
         * callbacks are answered later by updatePin or setSmartcardRegistered.
         */
        @Override
        public synchronized void getPin(ISmartCardGetPinCallback cb) throws RemoteException {
            enforceSmartCardPermission();
            Log.i(TAG,"getPin:Current Thread: " + Thread.currentThread().getName());
            if(mGetPinCallbackList == null) {
                 mGetPinCallbackList = new RemoteCallbackList<ISmartCardGetPinCallback>();
            }

            if(isCardRegistered() == false) {
                Log.i(TAG," Card not Registered");
                // Sent Message Card registration Dialog should be shown or not is handled by the hander.
                if (mCardRegisterFlow == true) {
                    mGetPinCallbackList.register(cb);
                    Message msg = handler.obtainMessage(CARD_REGISTER_REQUEST);
                    handler.sendMessage(msg);
                } else {
                    Log.e(TAG," Card is not Registered and shown error");
                    // Answered right away and not queued; the error dialog posted next is only for
                    // the user.
                    cb.onUserPinError(mLastError);
                    // Sent Message
                    Message msg = handler.obtainMessage(CARD_NOT_REGISTERED_ERROR);
                    handler.sendMessage(msg);
                }
                return;
            }

            // No prompt when a PIN is cached; the caller receives the cached array itself.
            if (mPin != null) {
                Log.i(TAG," PIN Cached");
                cb.onUserEnteredPin(mPin);
                return;
            }

            // Several callers can queue while one prompt is open; all of them are answered
            // together by one broadcast.
            mGetPinCallbackList.register(cb);

            // Binder.getCallingUid is read here on the binder call, so it names the app that asked
            // for the PIN.
            if (mpinDialogDisplayCheckNeed == true && isHomeActivityVisible() == false && 
			    			isCallingApplicationVisibile(Binder.getCallingUid()) == false) {
                showNotifcation();
            } else {
                showPinDialog();
            }
        }
        /**
         * Posts the PIN prompt or the last status as an ongoing notification whose tap target
         * depends on getLastError.
         */
        private void showNotifcation() {

            int iconId = android.R.drawable.stat_sys_warning;
            final int lError = getLastError();
            // Any status other than success switches to the error icon, for example
            // VERIFY_PIN_FAIL or VERIFY_PIN_CARDLOCKED.
            if (lError != SmartCardService.VERIFY_PIN_SUCCESS) {
                iconId = R.drawable.ic_dialog_error;
            }

            Notification notification;
            // Success or a wrong PIN opens the PIN dialog host; any other status opens the status
            // screen with the status string and showPinDialog set to 0.
            if ((lError == SmartCardService.VERIFY_PIN_FAIL)
                            || (lError == SmartCardService.VERIFY_PIN_SUCCESS)) {
                Intent i = new Intent(mContext,
                                        PinDialogHostActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its
                // extras, so a repost carries the current status id.
                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, i,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                notification = new Notification.Builder(mContext)
                        .setContentTitle(mContext.getText(R.string.sc_pin_dialog_title))
                        .setContentText(mContext.getText(getStatusMessageId()))
                        .setTicker(mContext.getText(R.string.sc_pin_dialog_title))
                        .setSmallIcon(iconId)
                        .setContentIntent(contentIntent).getNotification();
            } else {
                Intent i = new Intent(mContext, PinVerifierStatusDialogHostActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("status", getStatusMessageId());
                i.putExtra("showPinDialog", 0);
                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, i,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                notification = new Notification.Builder(mContext)
                        .setContentTitle(mContext.getText(R.string.sc_pin_dialog_title))
                        .setContentText(mContext.getText(getStatusMessageId()))
                        .setTicker(mContext.getText(R.string.sc_pin_dialog_title))
                        .setSmallIcon(iconId)
                        .setContentIntent(contentIntent).getNotification();
            }

            // FLAG_NO_CLEAR keeps the notification through a clear-all action, so it stays until
            // cancelNotification runs or a repost under the same id replaces it.
            notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_HIGH_PRIORITY;
            NotificationManager mgr = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mgr.notify(NOTIFICATION_ID, notification);
        }

        /**
         * Removes the prompt notification posted under NOTIFICATION_ID, if any.
         */
        void cancelNotification() {
            final  NotificationManager mgr = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mgr.cancel(NOTIFICATION_ID);
        }

        /**
         * Maps the last status to a string resource; codes not listed, such as success or user
         * cancel, keep the plain PIN prompt. Example: VERIFY_PIN_CARDLOCKED yields
         * sc_pin_dialog_cardlocked, and VERIFY_PIN_CARDASSOCIATEERROR yields
         * sc_pin_dialog_wrongcard.
         */
        private int getStatusMessageId() {
            int id = R.string.sc_pin_dialog;
            int lError = getLastError();
            switch (lError) {
                case SmartCardService.VERIFY_PIN_FAIL:
                    id = R.string.sc_pin_dialog_invalidpin;
                    break;
                case SmartCardService.VERIFY_PIN_CARDLOCKED:
                    id = R.string.sc_pin_dialog_cardlocked;
                    break;
                case SmartCardService.VERIFY_PIN_CARDEXPIRED:
                    id = R.string.sc_pin_dialog_cardexpired;
                    break;
                case SmartCardService.VERIFY_PIN_CONNECTIONERROR:
                    id = R.string.sc_pin_dialog_cardconnectionerror;
                    break;
                case SmartCardService.VERIFY_PIN_CARDERROR:
                    id = R.string.sc_pin_dialog_carderror;
                    break;
                case SmartCardService.VERIFY_PIN_CARDASSOCIATEERROR:
                    id = R.string.sc_pin_dialog_wrongcard;
                    break;
            }

            return id;
        }

        /**
         * Starts the PIN dialog only when it is not already the top activity, so a second getPin
         * while the dialog is open just adds its callback to the queue.
         */
        private void showPinDialog() {
            if(isDialogShown() == false) {
                Log.i(TAG," Show PIN Dialog");
                Intent intent = new Intent(mContext, PinDialogHostActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }

        }
        /**
         * Takes the single entry getRunningTasks(1) returns, the foreground task, and compares its
         * top activity class with PinDialogHostActivity.
         */
        private boolean isDialogShown() {
            boolean result = true;
            ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            ActivityManager.RunningTaskInfo rt = tasks.remove(0);
            if(rt.topActivity.getClassName().equals(PinDialogHostActivity.class.getName())) {
                Log.i(TAG," PIN Dialog is currently shown");
            } else {
                result = false;
            }
            return result;
        }

        /**
         * Runs on the handler thread in reply to CARD_REGISTER_REQUEST and starts the register
         * activity in a new task.
         */
        private void showCardRegisterDialog() {
            if(isCardRegisterDialogShown() == false) {
                Log.i(TAG," Show Card Register Dialog");
                Intent intent = new Intent(mContext, CardRegisterRequestDialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
            return;
        }

        /**
         * Runs on the handler thread in reply to CARD_NOT_REGISTERED_ERROR and starts the error
         * activity in a new task.
         */
        private  void showCardNotRegisteredDialog() {
            if(isCardNotRegisteredErrorDialogShown() == false) {
                Log.i(TAG," Show Card Not Register Error Dialog");
                Intent intent = new Intent(mContext, CardNotRegisteredErrorDialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
            return;
        }

        /**
         * Returns false unconditionally, so showCardNotRegisteredDialog starts its activity on
         * every call.
         */
        private boolean isCardNotRegisteredErrorDialogShown() {
            boolean result = false;
            // TODO - need to identify the test app is in top or not
            return result;
        }

        /**
         * Returns false unconditionally, so showCardRegisterDialog starts its activity on every
         * call.
         */
        private boolean isCardRegisterDialogShown() {
            boolean result = false;
            // TODO - need to identify the test app is in top or not
            return result;
        }

        /**
         * Answers and releases every queued getPin callback according to mLastError, then empties
         * the queue. On success the given pin is cached only if nothing is cached yet, and
         * callbacks receive mPin, so an earlier cached PIN takes precedence over pin. With no
         * queue it returns at once and leaves mpinDialogDisplayCheckNeed unchanged.
         */
        synchronized void updatePin(char[] pin) {
            if (mGetPinCallbackList == null) {
                return;
            }
            // beginBroadcast returns the number of registered callbacks and must be paired with
            // finishBroadcast; the loop counts down, so three waiters are answered at indexes 2, 1
            // and 0.
            int index = mGetPinCallbackList.beginBroadcast();
            while(index > 0) {
                index--;
                try {
                    if(mLastError == SmartCardService.VERIFY_PIN_SUCCESS ) {
                        // Caching happens inside the loop on the first waiter only, because mPin
                        // is no longer null for the rest.
                        if(mPin == null) {
                            setPinCache(pin);
                        }
                        mGetPinCallbackList.getBroadcastItem(index).onUserEnteredPin(mPin);
                    } else if (mLastError == SmartCardService.VERIFY_PIN_USERCANCEL) {
                        mGetPinCallbackList.getBroadcastItem(index).onUserCancelled();
                    } else {
                        mGetPinCallbackList.getBroadcastItem(index).onUserPinError(mLastError);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mGetPinCallbackList.finishBroadcast();
            // kill unregisters every callback and stops the list accepting new ones, which is why
            // the field is dropped and getPin builds a new list.
            mGetPinCallbackList.kill();
            mGetPinCallbackList = null;
            mpinDialogDisplayCheckNeed = false;
        }

        /**
         * Receives the PIN the user entered: null means the prompt was cancelled, so waiters get
         * onUserCancelled at once; otherwise the PIN is verified on an AsyncTask whose callbacks
         * answer the waiters.
         */
        void setPin(char [] pin) {
            if(pin == null) {
                setLastError(SmartCardService.VERIFY_PIN_USERCANCEL);
                updatePin(pin);
            }  else {
                // do the verification
                (new getPinVerifyCallbackTask(pin)).execute();
            }

        }

        /**
         * Synchronized read of mLastError; the task callbacks also write the field directly.
         */
        private synchronized int getLastError() {
            return mLastError;
        }

        private synchronized void setLastError(int e) {
            mLastError = e;
        }

        /**
         * Schedules the cache wipe. With the default code CACHE_PIN_INTERVAL_2_HRS the alarm fires
         * 7,200,000 ms after the current elapsed realtime.
         */
        private void setCacheAlarm() {
            Log.i(TAG,"setCacheAlarm");
            AlarmManager am =  (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(INVALIDATE_CACHE);
            intent.setPackage(mContext.getPackageName());
            // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent first, so a pending
            // wipe from an earlier cache is dropped and replaced.
            PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
            // device when the alarm is due.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,  SystemClock.elapsedRealtime() + getPinCacheIntervalMils(), pi);
        }

        /**
         * Cancels the scheduled cache wipe if one is pending.
         */
        private void cancelCacheAlarm() {
            Log.i(TAG,"cancelCacheAlarm");
            AlarmManager am =  (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(INVALIDATE_CACHE);
            intent.setPackage(mContext.getPackageName());
            // FLAG_NO_CREATE returns null instead of making a PendingIntent when none matches,
            // which means no alarm is pending.
            PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_NO_CREATE);
            if(pi != null) {
                Log.i(TAG,"cancelCacheAlarm: Found Pending alarm and canceling it ");
                am.cancel(pi);
            }
        }

        /**
         * Wipes the cached PIN and cancels its alarm, and in every case clears the association
         * flag.
         */
        synchronized void invalidateCache() {
            Log.i(TAG,"invalidateCache");
            if(mPin != null) {
                // The characters are overwritten with spaces before the reference is dropped, so
                // this array no longer holds the PIN afterwards.
                for (int index = 0; index < mPin.length; index++)
                    mPin[index] = ' ';
                mPin = null;
                // The alarm is cancelled only when a PIN was cached.
                cancelCacheAlarm();
            }
            // Make sure we requery the card association status
            mCardAssociationVerified = false;
        }

        /**
         * A null pin is ignored and starts no alarm; a non-null pin replaces any cached PIN and
         * restarts the full interval from now.
         */
        private void setPinCache(char [] pin) {
            Log.i(TAG,"setPinCache");
            if(pin != null) {
                setmPin(pin);
                setCacheAlarm();
            }
        }

        /**
         * Stores the array reference itself under the service lock.
         */
        private synchronized void setmPin(char [] pin){
            mPin  = pin;
        }

        /**
         * True when the top activity of the foreground task has the same class name as one of the
         * activities resolving MAIN with the HOME and DEFAULT categories.
         */
        private boolean isHomeActivityVisible() {
            boolean result = true;
            ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            ActivityManager.RunningTaskInfo rt = tasks.remove(0);
            PackageManager pm = mContext.getPackageManager();
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // MATCH_DEFAULT_ONLY keeps only activities that declare the DEFAULT category.
            List<ResolveInfo> lst = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
            Iterator<ResolveInfo> iterator = lst.iterator();
            while(iterator.hasNext()) {
                ActivityInfo ai = iterator.next().activityInfo;
                // Only class names are compared; the package of the top activity is not checked.
                if(ai.name.equals(rt.topActivity.getClassName())) {
                    Log.i(TAG,"Device in Home Activity");
                    Log.i(TAG,"isHomeActivityVisible: " + result);
                    return result;
                }
            }
            result = false;
            return result;
        }
        /**
         * True when the package of the top activity is one of the packages registered under uid;
         * several packages can share one uid, and a match on any of them counts.
         */
        private boolean isCallingApplicationVisibile(int uid) {
            boolean result = true;
            ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            ActivityManager.RunningTaskInfo rt = tasks.remove(0);
            String packageName = rt.topActivity.getPackageName();
            PackageManager pm = mContext.getPackageManager();
            String packages[] = pm.getPackagesForUid(uid);
            for(String s:packages) {
                if(s.equals(packageName)) {
                    Log.i(TAG,"Calling Application is visible");
                    Log.i(TAG,"isCallingApplicationVisibile: " + result);
                    return result;
                }
            }
            result = false;
            return result;
        }
        /**
         * A null pin or null callback returns silently and the caller gets no callback; otherwise
         * registration runs on an AsyncTask and the result is reported through cb.
         */
        @Override
        public synchronized void registerCard(char[] pin,
                ISmartCardRegisterCallback cb) throws RemoteException {
            enforceSmartCardPermission();
            if (cb == null || pin == null) {
                return;
            }
            (new registerCardCallbackTask(pin, cb)).execute();
        }

        /**
         * A null callback is only logged; a null pin is answered at once with VERIFY_PIN_FAIL;
         * otherwise verification runs on an AsyncTask and the result goes to cb.
         */
        @Override
        public synchronized void verifyCard(char[] pin, ISmartCardVerifyCallback cb)
                throws RemoteException {
            enforceSmartCardPermission();
            if (cb == null) {
                Log.e(TAG,"VerifyCard: callback is null");
            } else if (pin == null) {
                Log.e(TAG,"VerifyCard: pin is null");
                cb.onComplete(SmartCardService.VERIFY_PIN_FAIL);
            } else {
                mVerifyCallback = cb;
                (new VerifyCardCallbackTask(pin, cb)).execute();
            }
        }
		
		 /**
		  * Same checks as verifyCard; on success the unregister task wipes the cached PIN and
		  * broadcasts that registration is off.
		  */
		 @Override
        public synchronized void unRegisterCard(char[] pin,
                ISmartCardRegisterCallback cb) throws RemoteException {
            enforceSmartCardPermission();
            if (cb == null) {
                Log.e(TAG,"unRegisterCard: callback is null");
            } else if (pin == null) {
                Log.e(TAG,"unRegisterCard: pin is null");
                cb.onComplete(SmartCardService.VERIFY_PIN_FAIL);
            } else {
                (new unRegisterCardCallbackTask(pin, cb)).execute();
            }
        }

        /**
         * Delegates to the static registration state held by SmartCardPinVerifier.
         */
        @Override
        public boolean isCardRegistered() throws RemoteException{
            return SmartCardPinVerifier.isCardRegistered();
        }

        /**
         * False when there is no smart card adapter or no connection; otherwise the connection's
         * own answer is returned.
         */
        @Override
        public boolean isDeviceConnectedWithCard() {
            boolean ret = false;
            SmartCardAdapter adapter = SmartCardAdapter.getDefaultAdapter(mContext);
            if (adapter != null) {
                SmartCardConnection connection = adapter.getConnection();
                ret = connection != null && connection.isDeviceConnectedWithCard();
            }
            Log.i(TAG,"isDeviceConnectedWithCard: " + ret);
            return ret;
        }

        /**
         * True only when an adapter, a connection and a non-empty dependency map exist and every
         * named dependency package is installed; the first missing package makes the result false.
         */
        @Override
        public boolean isSmartCardAuthenticationAvailable() {
            boolean ret = false;
            SmartCardAdapter adapter = SmartCardAdapter.getDefaultAdapter(mContext);
            if (adapter == null) {
                Log.e(TAG,"No Smartcard vendor apk found ");
                return ret;
            }

            SmartCardConnection connection = adapter.getConnection();
            if (connection == null) {
                Log.e(TAG," Smartcardconnection error ");
                return ret;
            }

            Map<String,String> appDependency = connection.getSmartCardDependency();
            if (appDependency == null || appDependency.isEmpty()) {
                Log.e(TAG,"No dependency apks are listed ");
                return ret;
            }

            for (Map.Entry<String, String> pair : appDependency.entrySet()) {
                String pkg = pair.getKey();
                String pkgPath = pair.getValue();
                Log.i(TAG,"Package: " + pkg +"Path: " + pkgPath);
                // Entries with a null package name are skipped; the path value is only logged.
                if(pkg != null) {
                    try {
                        mContext.getPackageManager().getPackageInfo(pkg,PackageManager.GET_ACTIVITIES);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.i(TAG,"Smartcard dependency package: " + pkg +"not installed ");
                        return false;
                    }
                }
            }
            return true;
        }
        /**
         * Answers the queued getPin callbacks after registration, like updatePin but without
         * caching. Success counts only when a PIN is already cached; a success status with mPin
         * null reaches the else branch, so waiters get onUserPinError carrying the success code.
         */
        synchronized void setSmartcardRegistered() {
            Log.i(TAG,"setSmartcardRegistered: " + mLastError);
            if (mGetPinCallbackList == null) {
                return;
            }

            int index = mGetPinCallbackList.beginBroadcast();
            while(index > 0) {
                index--;
                try {
                    if(mLastError == SmartCardService.VERIFY_PIN_SUCCESS && mPin != null) {
                        mGetPinCallbackList.getBroadcastItem(index).onUserEnteredPin(mPin);
                    } else if (mLastError == SmartCardService.VERIFY_PIN_USERCANCEL) {
                        mGetPinCallbackList.getBroadcastItem(index).onUserCancelled();
                    } else {
                        mGetPinCallbackList.getBroadcastItem(index).onUserPinError(mLastError);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mGetPinCallbackList.finishBroadcast();
            mGetPinCallbackList.kill();
            mGetPinCallbackList = null;
            mpinDialogDisplayCheckNeed = false;
        }

        /**
         * Registers the card with the given PIN off the caller's thread and reports the status to
         * one callback.
         */
        private class registerCardCallbackTask extends AsyncTask<String, Void, Void> implements
        SmartCardPinVerifier.registerCardCallBack {
            char[] pin = null;
            ISmartCardRegisterCallback mRegisterCallback = null;
            SmartCardPinVerifier pinVerifier;

            public registerCardCallbackTask(char[] pinValue, ISmartCardRegisterCallback cb) {
                pin = pinValue;
                mRegisterCallback = cb;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(String... params) {
                pinVerifier = SmartCardPinVerifier.getInstance(mContext);
                pinVerifier.registerCard(pin, this);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }

            @Override
            public void onComplete(int status, char[] pin) {
                setLastError(status);
                switch(status) {
                case SmartCardService.VERIFY_PIN_SUCCESS:
                    setPinCache(pin);
                    Intent intent = new Intent(
                                    "com.sec.smartcard.pinservice.action.SMARTCARD_REGISTRATION_STATUS");
                    intent.putExtra("com.sec.smartcard.pinservice.extra.registration.enabled", true);
                    // Only receivers holding SMARTCARD_PIN_ACCESS get the registration status
                    // broadcast.
                    mContext.sendBroadcast(intent, "com.sec.smartcard.pinservice.permission.SMARTCARD_PIN_ACCESS");
                    Log.d(TAG, "broadcast send");
                    break;
                default:
                    break;
                }
                try {
                    mRegisterCallback.onComplete(status);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Dropping the reference means a repeated onComplete would fail with a
                // NullPointerException rather than answer twice.
                mRegisterCallback = null;
            }
        }

        /**
         * Unregisters the card with the given PIN off the caller's thread and reports the status
         * to one callback.
         */
        private class unRegisterCardCallbackTask extends AsyncTask<String, Void, Void> implements
        SmartCardPinVerifier.registerCardCallBack {
            char[] pin = null;
            ISmartCardRegisterCallback mUnRegisterCallback = null;
            SmartCardPinVerifier pinVerifier;

            public unRegisterCardCallbackTask(char[] pinValue, ISmartCardRegisterCallback cb) {
                pin = pinValue;
                mUnRegisterCallback = cb;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(String... params) {
                pinVerifier = SmartCardPinVerifier.getInstance(mContext);
                pinVerifier.unRegisterCard(pin, this);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }

            @Override
            public void onComplete(int status, char[] pin) {
                Log.i(TAG,"registerCardCallbackTask:onComplete:Thread: " + Thread.currentThread().getName());
                switch(status) {
                case SmartCardService.VERIFY_PIN_SUCCESS:
                    invalidateCache();
                    Intent intent = new Intent(
                                    "com.sec.smartcard.pinservice.action.SMARTCARD_REGISTRATION_STATUS");
                    intent.putExtra("com.sec.smartcard.pinservice.extra.registration.enabled", false);
                    mContext.sendBroadcast(intent, "com.sec.smartcard.pinservice.permission.SMARTCARD_PIN_ACCESS");
                    Log.d(TAG, "broadcast send");
                    break;
                default:
                    break;
                }
                try {
                    mUnRegisterCallback.onComplete(status);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mUnRegisterCallback = null;
            }
        }

        /**
         * Verifies a PIN typed into the dialog and routes the outcome to the queued getPin
         * callbacks and to the status UI.
         */
        private class  getPinVerifyCallbackTask extends AsyncTask<String, Void, Void>  implements
        SmartCardPinVerifier.verifyPinCallback, SmartCardPinVerifier.verifyCardCallBack  {
            char[] pin = null;
            SmartCardPinVerifier pinVerifier;

            public getPinVerifyCallbackTask (char[] pinValue) {
                pin = pinValue;
            }
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Log.i(TAG,"OnPreExecute:Current Thread: " + Thread.currentThread().getName());
            }

            @Override
            protected Void doInBackground(String... params) {
                Log.i(TAG,"doInBackground:Current Thread: " + Thread.currentThread().getName());
                pinVerifier = SmartCardPinVerifier.getInstance(mContext);
                // Once the association was verified, only the PIN is checked (answer in
                // onVerifyComplete); otherwise verifyCard checks the card as well (answer in
                // onComplete).
                if (mCardAssociationVerified == true) {
                    pinVerifier.verifyPin(pin, this);
                } else {
                    pinVerifier.verifyCard(pin, this);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                Log.i(TAG,"OnPostExecute():Current Thread: " + Thread.currentThread().getName());
            }

            @Override
            public void onVerifyComplete(int status, char[] pin) {
                mLastError = status;
                Log.i(TAG,"onVerifyComplete:status : Current Thread: " + status + Thread.currentThread().getName());
                switch(mLastError) {
                case SmartCardService.VERIFY_PIN_SUCCESS:
                    updatePin(pin);
                    break;
                case SmartCardService.VERIFY_PIN_CARDLOCKED:
                case SmartCardService.VERIFY_PIN_CARDEXPIRED:
                case SmartCardService.VERIFY_PIN_CONNECTIONERROR:
                case SmartCardService.VERIFY_PIN_CARDERROR:
                case SmartCardService.VERIFY_PIN_CARDDISCONNECT:
                    // No break: hard errors answer the waiters with the error, then fall through
                    // to show the status. When waiters were present, updatePin has just cleared
                    // mpinDialogDisplayCheckNeed, so the activity branch runs.
                    updatePin(null);
                case SmartCardService.VERIFY_PIN_FAIL:
                    // VERIFY_PIN_FAIL alone leaves the waiters queued so the user can retry.
                    if((mpinDialogDisplayCheckNeed == true) && (isHomeActivityVisible() == false) &&
                    			(isCallingApplicationVisibile(Binder.getCallingUid()) == false)) {
                        showNotifcation();
                    } else {
                        Intent intent = new Intent(mContext, PinVerifierStatusDialogHostActivity.class);
                        intent.putExtra("status", getStatusMessageId());
                        // A wrong PIN sets showPinDialog to 1; a hard error such as
                        // VERIFY_PIN_CARDLOCKED sets it to 0.
                        intent.putExtra("showPinDialog", (mLastError == SmartCardService.VERIFY_PIN_FAIL)?1:0);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                    break;
                }
            }

            @Override
            public void onComplete(int status, char[] pin) {
                mLastError = status;
                Log.i(TAG,"onComplete : Current Thread: " + status + Thread.currentThread().getName());
                switch(mLastError) {
                case SmartCardService.VERIFY_PIN_SUCCESS:
                    updatePin(pin);
                    // Set after answering the waiters; the next verification then goes through
                    // verifyPin alone until invalidateCache clears the flag.
                    mCardAssociationVerified = true;
                    break;
                case SmartCardService.VERIFY_PIN_CARDLOCKED:
                case SmartCardService.VERIFY_PIN_CARDEXPIRED:
                case SmartCardService.VERIFY_PIN_CONNECTIONERROR:
                case SmartCardService.VERIFY_PIN_CARDERROR:
                case SmartCardService.VERIFY_PIN_CARDDISCONNECT:
                case SmartCardService.VERIFY_PIN_CARDASSOCIATEERROR:
                    updatePin(null);
                case SmartCardService.VERIFY_PIN_FAIL:
                    if((mpinDialogDisplayCheckNeed == true) && (isHomeActivityVisible() == false) &&
                    			(isCallingApplicationVisibile(Binder.getCallingUid()) == false)) {
                        showNotifcation();
                    } else {
                        Intent intent = new Intent(mContext, PinVerifierStatusDialogHostActivity.class);
                        intent.putExtra("status", getStatusMessageId());
                        intent.putExtra("showPinDialog", (mLastError == SmartCardService.VERIFY_PIN_FAIL)?1:0);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                    break;
                }
            }
        }
        /**
         * Verifies a PIN for verifyCard callers and answers one callback, without touching
         * mLastError or the queued getPin callbacks.
         */
        private class VerifyCardCallbackTask extends AsyncTask<String, Void, Void>
                               implements SmartCardPinVerifier.verifyCardCallBack, SmartCardPinVerifier.verifyPinCallback {

            char[] pin = null;
            /**
             * Shadows the outer mVerifyCallback; this task reports only through its own copy.
             */
            ISmartCardVerifyCallback mVerifyCallback = null;
            SmartCardPinVerifier pinVerifier;

            public VerifyCardCallbackTask(char[] pinValue, ISmartCardVerifyCallback cb){
                pin = pinValue;
                mVerifyCallback = cb;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(String... params) {
                pinVerifier = SmartCardPinVerifier.getInstance(mContext);
                if (mCardAssociationVerified == true) {
                    pinVerifier.verifyPin(pin, this);
                } else {
                    pinVerifier.verifyCard(pin, this);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }

            @Override
            public void onComplete(int status, char[] pin) {
                switch(status){
                case SmartCardService.VERIFY_PIN_SUCCESS:
                    setPinCache(pin);
                    mCardAssociationVerified = true;
                    break;
                default:
                    break;
                }
                try {
                    mVerifyCallback.onComplete(status);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mVerifyCallback = null;
            }

            @Override
            public void onVerifyComplete(int status, char[] pin) {
                switch(status){
                case SmartCardService.VERIFY_PIN_SUCCESS:
                    setPinCache(pin);
                    break;
                default:
                    break;
                }
                try {
                    mVerifyCallback.onComplete(status);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mVerifyCallback = null;
            }
        }

        @Override
        public void getCardLoginAttemptRemain(ISmartCardInfoCallback callback){
            if (callback == null) {
                Log.i(TAG,"getCardLoginAttemptRemain: callback is null");
                return;
            }
            (new smartCardInfoCallbackTask(callback)).execute();
        }

        /**
         * Asks SmartCardPinVerifier for the remaining login attempts and forwards the count to one
         * callback.
         */
        private class smartCardInfoCallbackTask extends AsyncTask<String, Void, Void>
                                implements SmartCardPinVerifier.getCardInfoCallBack {

            SmartCardPinVerifier pinVerifier;
            // Each request answers its own caller.
            ISmartCardInfoCallback mCardInfoCallback = null;

            public smartCardInfoCallbackTask(ISmartCardInfoCallback cb) {
                mCardInfoCallback = cb;
            }

            @Override
            protected Void doInBackground(String... params) {
                pinVerifier = SmartCardPinVerifier.getInstance(mContext);
                pinVerifier.getCardLoginAttemptRemain(this);
                return null;
            }
            @Override
            public void onRemaingLoginAttempt(int remainCount) {
                Log.i(TAG, "onRemaingLoginAttempt: " + remainCount);
                try {
                    mCardInfoCallback.onRemaingLoginAttempt(remainCount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mCardInfoCallback = null;
            }
        }

        /**
         * Maps the interval code to milliseconds: 1 gives 900,000, 2 gives 1,800,000, 3 gives
         * 3,600,000 and 4 gives 7,200,000; an unknown code falls back to the two-hour value. All
         * products fit in int before the widening to long.
         */
        private  long getPinCacheIntervalMils() {
            long interval = 2*60*60*1000;

            switch (mPinCacheInterval) {
                case CACHE_PIN_INTERVAL_15_MINS:
                    interval = (15*60*1000);
                    break;
                case CACHE_PIN_INTERVAL_30_MINS:
                    interval = (30*60*1000);
                    break;
                case CACHE_PIN_INTERVAL_1_HRS:
                    interval = (60*60*1000);
                    break;
                case CACHE_PIN_INTERVAL_2_HRS:
                    interval = (2*60*60*1000);
                    break;
                default:
                    Log.w(TAG,"getPinCacheIntervalMils return default");
            }
            return interval;
        }

        /**
         * Returns the interval code, not a duration in milliseconds.
         */
        public int getPinCacheInterval () {
            return mPinCacheInterval;
        }
        /**
         * Accepts only codes 1 to 4 and returns true; any other value leaves the setting unchanged
         * and returns false. An alarm already scheduled keeps its old deadline.
         */
        public boolean setPinCacheInterval(int interval) {
            boolean result = false;
            switch (interval) {
                case CACHE_PIN_INTERVAL_15_MINS:
                case CACHE_PIN_INTERVAL_30_MINS:
                case CACHE_PIN_INTERVAL_1_HRS:
                case CACHE_PIN_INTERVAL_2_HRS:
                    mPinCacheInterval = interval;
                    result = true;
                    break;
                default:
                    Log.w(TAG,"setPinCacheInterval unknown");
            }
            return result;
        }
    }
