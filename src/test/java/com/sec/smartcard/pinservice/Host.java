/*
 * The device's part under Robolectric (not the project's): the card vendor's stand-in service,
 * the enterprise_policy service, a top task, and the PIN service as a client app binds it.
 */
package com.sec.smartcard.pinservice;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;

import cardvendor.SoftCardService;

import com.sec.enterprise.knox.smartcard.SmartCardAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Static helpers shared by the test classes. Their calls come in a fixed order: boot resets static
 * state and system services first, then installVendor and bind wire up the binders. The operation
 * helpers turn each callback into a queue entry that the test thread waits on.
 */
final class Host {
    /**
     * The package used for the top task in boot and for the installed package in the directory
     * test, so the service sees a client app in front rather than this app.
     */
    static final String CLIENT = "com.example.client";

    /** As on a device, each getRunningTasks call gives a new list. */
    @Implements(ActivityManager.class)
    public static class DeviceActivityManager extends ShadowActivityManager {
        /**
         * Returns a fresh ArrayList each call, so a caller that keeps or edits the list cannot
         * change what the shadow hands out on the next call.
         */
        @Implementation
        protected List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {
            return new ArrayList<>(super.getRunningTasks(maxNum));
        }
    }

    /** The card's PIN, a new array each time, as a binder call would copy it. */
    static char[] pin() {
        // Built from the literal on every call, so code that wipes or overwrites the array it
        // receives cannot change the PIN a later call passes.
        return "123456".toCharArray();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new process: no singletons left from the last test, a client app's task on top. */
    static void boot() throws Exception {
        // Static fields outlive a test in the same JVM. Setting them back to null, false and the
        // two-hour interval makes each test start from the same state whatever the last one did.
        reset(SmartCardPinService.class, "mPinService", null);
        reset(SmartCardPinVerifier.class, "mSmartCardPinVerifier", null);
        reset(SmartCardPinVerifier.class, "mIsCardRegistered", false);
        reset(SmartCardAdapter.class, "sAdapter", null);
        reset(SmartCardPinService.class, "mPinCacheInterval", SmartCardPinService.CACHE_PIN_INTERVAL_2_HRS);
        // Maps this process's uid to the app's own package name, so a lookup of the calling uid's
        // name, from a call made in this same process, resolves to this app.
        shadowOf(app().getPackageManager()).setNameForUid(Process.myUid(), app().getPackageName());
        // A single running task whose top activity is in CLIENT, so code reading the foreground
        // task sees the client app.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(CLIENT, CLIENT + ".Main");
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(top));
        // Registered anew on every boot, so each test gets its own EnterpriseDeviceManager under
        // the "enterprise_policy" name.
        shadowOf(app()).setSystemService("enterprise_policy", new EnterpriseDeviceManager());
    }

    /**
     * Only works for static fields, since the receiver is null. The name must be declared on that
     * exact class, or getDeclaredField throws NoSuchFieldException.
     */
    private static void reset(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Registers a package whose ApplicationInfo carries the given uid, so package-to-uid lookups
     * return it; the directory test expects 10123 back as the directory's owner.
     */
    static void install(String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Installs the card vendor's service and lets bindService reach it at once. */
    static SoftCardService installVendor() {
        // setupService runs the service's onCreate before its binder is taken below.
        SoftCardService vendor = Robolectric.setupService(SoftCardService.class);
        ComponentName name = new ComponentName(app(), SoftCardService.class);
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        // The component plus an intent filter for ACTION_SMARTCARD_SERVICE lets an implicit intent
        // with that action resolve to the vendor service.
        pm.addServiceIfNotPresent(name);
        pm.addIntentFilterForService(name, new IntentFilter(SmartCardAdapter.ACTION_SMARTCARD_SERVICE));
        ShadowApplication shadowApp = shadowOf(app());
        // vendor.onBind runs once here, so every later bind with this action and component
        // receives that same binder object.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SmartCardAdapter.ACTION_SMARTCARD_SERVICE).setComponent(name), name,
                vendor.onBind(null));
        // Without this, onServiceConnected would be posted to the main looper and arrive only at
        // the next idle; with it, the connection is delivered inside bindService itself.
        shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true);
        return vendor;
    }

    /** The PIN service as a client app gets it from SmartCardService.onBind. */
    static ISmartCardPinService bind() {
        // A new SmartCardService on every call. asInterface on a binder from this same process
        // returns the local Stub, so the test's calls run directly on its own thread.
        SmartCardService service = Robolectric.setupService(SmartCardService.class);
        return ISmartCardPinService.Stub.asInterface(
                service.onBind(new Intent(SmartCardService.BIND_PIN_SERVICE)));
    }

    static void idle() {
        // Runs every task that is due on the main looper now; work posted later needs another
        // call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as a device's main thread would. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Idles first so already queued work runs before the first check. It then polls at most
        // 500 times at 20 ms, about 10 s, idling each round so work posted from background threads
        // gets run. If the condition still fails, the test fails with "timed out".
        idle();
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static <T> T next(BlockingQueue<T> answers) throws InterruptedException {
        // Waits up to 10 s; a null on timeout fails with "no answer" instead of blocking the test
        // forever.
        T answer = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer", answer);
        return answer;
    }

    /** An operation's answer, once the verifier has also finished it and is free again. */
    static int done(BlockingQueue<Integer> answers) throws InterruptedException {
        // The answer is taken first, then updateRegistrationStaus runs on the verifier singleton,
        // so it comes after the operation it follows rather than during it.
        int answer = next(answers);
        SmartCardPinVerifier.getInstance(app()).updateRegistrationStaus();
        return answer;
    }

    /**
     * Each onComplete appends one status. A second call would leave a second entry, but done reads
     * only the first.
     */
    private static ISmartCardRegisterCallback answerTo(BlockingQueue<Integer> answers) {
        return new ISmartCardRegisterCallback.Stub() {
            public void onComplete(int status) {
                answers.add(status);
            }
        };
    }

    static int register(ISmartCardPinService service, char[] pin) throws Exception {
        BlockingQueue<Integer> answers = new LinkedBlockingQueue<>();
        // The answer may come on another thread; the queue hands the status over to this thread
        // through done.
        service.registerCard(pin, answerTo(answers));
        return done(answers);
    }

    static int unregister(ISmartCardPinService service, char[] pin) throws Exception {
        BlockingQueue<Integer> answers = new LinkedBlockingQueue<>();
        service.unRegisterCard(pin, answerTo(answers));
        return done(answers);
    }

    /**
     * Same pattern as register, but with the verify callback type, because verifyCard takes a
     * different callback interface.
     */
    static int verify(ISmartCardPinService service, char[] pin) throws Exception {
        BlockingQueue<Integer> answers = new LinkedBlockingQueue<>();
        service.verifyCard(pin, new ISmartCardVerifyCallback.Stub() {
            public void onComplete(int status) {
                answers.add(status);
            }
        });
        return done(answers);
    }

    /**
     * The blocking form of askTriesLeft: it waits for the count and for updateRegistrationStaus
     * before returning.
     */
    static int triesLeft(ISmartCardPinService service) throws Exception {
        return done(askTriesLeft(service));
    }

    /** Asks for the tries left and returns at once: the answer comes into the queue. */
    static BlockingQueue<Integer> askTriesLeft(ISmartCardPinService service) throws Exception {
        // The queue comes back before any answer, so a test can act while the request is still
        // pending and read the count later with next or done.
        BlockingQueue<Integer> answers = new LinkedBlockingQueue<>();
        service.getCardLoginAttemptRemain(new ISmartCardInfoCallback.Stub() {
            public void onRemaingLoginAttempt(int remainCount) {
                answers.add(remainCount);
            }
        });
        return answers;
    }

    /** Each answer of getPin as a string: "pin:1234", "cancelled" or "error:5". */
    static BlockingQueue<String> getPin(ISmartCardPinService service) throws Exception {
        // Each of the three callbacks becomes one string in the queue. For example, a typed 123456
        // arrives as "pin:123456" and can be compared with assertEquals.
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        service.getPin(new ISmartCardGetPinCallback.Stub() {
            public void onUserEnteredPin(char[] pin) {
                answers.add("pin:" + new String(pin));
            }

            public void onUserCancelled() {
                answers.add("cancelled");
            }

            public void onUserPinError(int error) {
                answers.add("error:" + error);
            }
        });
        return answers;
    }
}
