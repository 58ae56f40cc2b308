/*
 * Creates and removes per-package directories under /data/sc/ through the EnterpriseDeviceManager,
 * one queued intent at a time on the IntentService worker thread. A create request looks up the
 * package's uid, removes any old directory, recreates it owned by that uid and then restores its
 * SELinux label. A remove request only deletes. Any other action sets up the base directory for
 * this process's own uid. Both helpers first check whether the path already exists, then call the
 * device manager, then poll until the file system shows the change. Exceptions are logged and
 * swallowed.
 */
package com.sec.smartcard.pinservice;

import android.app.IntentService;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.SELinux;
import android.util.Log;

import java.io.File;

public class SmartcardDirectoryService extends IntentService {

	private static final String TAG = "SmartcardDirectoryService";

	/**
	 * Passed unchanged as the mode argument of createDirectory, which accepts only 0 to 777.
	 */
	private static final int SMARTCARD_DIR_PERMISSION = 775;
	private static final String SMARTCARD_BASE_DIR = "/data/sc/";

	public SmartcardDirectoryService() {
		super("SmartcardDirectoryService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String pack = null;
		String action = intent.getAction();

		if (action.equals("com.sec.smartcard.pinservice.action.CREATE_SMARTCARD_DIR")) {
			try {
				if (intent.hasExtra("package")) {
					pack = intent.getStringExtra("package");
				}

				// An unknown package throws NameNotFoundException here, so the catch skips the
				// remove, create and relabel steps.
				ApplicationInfo appinfo = getPackageManager().getApplicationInfo(pack, 0);
				Log.i(TAG, "UID: " + appinfo.uid);
				boolean ret = false;
				String packageDirPath = SMARTCARD_BASE_DIR + pack;
				// Remove the package dir first so it is created anew
				ret = removeDirectory(getApplicationContext(), packageDirPath);
				Log.i(TAG, pack + " remove succeeded - " + ret);

				// createDirectory returns true at once if the path still exists, so this step
				// depends on the removal above having completed.
				ret = createDirectory(getApplicationContext(), packageDirPath, appinfo.uid, SMARTCARD_DIR_PERMISSION);
				Log.i(TAG, pack + " setup succeeded - " + ret);

				// Relabelling runs after creation so the new directory gets the SELinux context
				// that policy assigns to its path.
				ret = SELinux.restorecon(packageDirPath);
				Log.i(TAG, "restorecon(): " + ret);

			} catch (Exception e) {
				Log.e(TAG, "Exception" + e);
			}
		} else if (action.equals("com.sec.smartcard.pinservice.action.REMOVE_SMARTCARD_DIR")) {
			try {
				if (intent.hasExtra("package")) {
					pack = intent.getStringExtra("package");
				}
				// Without a package extra, string concatenation turns the null into
				// "/data/sc/null".
				boolean ret = removeDirectory(getApplicationContext(), SMARTCARD_BASE_DIR + pack);
				Log.i(TAG, getApplicationContext() + " remove succeeded - " + ret);
			} catch (Exception e) {
				Log.e(TAG, "Exception" + e);
			}
		} else {
			try {
				// Here the owner is this service's own uid instead of a package's uid.
				boolean ret = createDirectory(getApplicationContext(), SMARTCARD_BASE_DIR, android.os.Process.myUid(), SMARTCARD_DIR_PERMISSION);
				Log.i(TAG, SMARTCARD_BASE_DIR + " setup succeeded - " + ret);


				ret = SELinux.restorecon(SMARTCARD_BASE_DIR);
				Log.i(TAG, "restorecon(): " + ret);

			} catch (Exception e) {
				Log.e(TAG, "Exception" + e);
			}
		}

	}

	/**
	 * Callers pass an owner uid as the third argument, which must be positive. Returns false for
	 * bad arguments, true without calling the device manager if the path exists, and otherwise the
	 * device manager's result. It returns false if the wait is interrupted.
	 */
	private boolean createDirectory(Context context, String path, int permission, int mode) {
		Log.i(TAG, "createDirectory called");
		boolean ret = false;
		if ((context == null) || path == null || permission <= 0 || mode < 0 || mode > 777) {
			Log.i(TAG, "createDirectory - Invalid parameter");
			return false;
		}
		File file = new File(path);
		if (file.exists()) {
			Log.i(TAG, "createDirectory - " + path + " exists!!");
			return true;
		} else {
			Log.i(TAG, "createDirectory - " + path + " NOT found");
		}

		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");

		try {
			ret = edm.createSmardCardDirectory(path, permission, mode);
			Log.i(TAG, "createDirectory - " + path + " ret " + ret);
			if (ret) {
				// Wait until the directory shows up
				synchronized (this) {
					// wait(1000) releases the monitor and rechecks about once a second. The loop
					// ends only when the directory appears or the thread is interrupted.
					while (!file.exists()) {
						this.wait(1000);
					}
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

	/**
	 * Mirrors createDirectory. It returns true if the path is already absent and catches any
	 * Exception, not only interruption.
	 */
	private boolean removeDirectory(Context context, String path) {
		Log.i(TAG, "removeDirectory called");
		boolean ret = false;
		if (context == null || path == null) {
			Log.i(TAG, "removeDirectory - Invalid parameter");
			return false;
		}

		File file = new File(path);
		if (!file.exists()) {
			Log.i(TAG, "removeDirectory - " + path + " does not exist!!");
			return true;
		} else {
			Log.i(TAG, "removeDirectory - " + path + " found");
		}

		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
		try {
			ret = edm.removeSmardCardDirectory(path);
			Log.i(TAG, "removeSmardCardDirectory - " + path + " ret " + ret);
			if (ret) {
				// Wait until the directory is gone
				synchronized (this) {
					// Polls once a second until the directory no longer exists.
					while (file.exists()) {
						this.wait(1000);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}
}
