/*
 * Holds process-wide playback setup as a single instance. init() configures native logging once,
 * guarded by lock and the inited flag, so later calls return at once. It also records the device
 * id. getUUID() returns "0" until init has run, and genId() hands out ids from native.
 */
package com.nortetec.play;

import android.app.Application;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.File;

/**
 * 播放环境[singleton]
 * 
 */
public class SWRuntime {
	@SuppressWarnings("unused")
	private static final String TAG = "SWRuntime-j";

	private static SWRuntime instance = new SWRuntime();

	private String uuid = "0"; // device id
	/**
	 * A zero-length array, used only as the monitor for init.
	 */
	private byte[] lock;
	private int inited;

	private SWRuntime() {
		uuid = "0";
		lock = new byte[0];
		inited = 0;
	}

	public static SWRuntime getInstance() {
		return instance;
	}

	/**
	 * Reads ANDROID_ID from system settings and falls back to "0" if the lookup throws.
	 */
	private String getUUID(Application application) {
		String uuid = "0";
		try {
			uuid = Settings.System.getString(application.getContentResolver(), Settings.System.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uuid;
	}

	private static native String native_version();

	private static native void native_init(int logLv, String logDir);

	private static native int native_genId();

	public void init(final Application application, String appKey, int logLv, boolean isWriteSdcard, String logDir) {
		synchronized (lock) {
			if (inited == 1) {
				return;
			}
			// Native gets a null log directory when writing is disabled or external-storage write
			// permission is not granted.
			if (!isWriteSdcard || application.getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", application.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
				logDir = null;
			} else {
				try {
					if (logDir == null) {
						String packageName = application.getPackageName();
						logDir = "/mnt/sdcard/" + packageName + "/log";
					}
					// A trailing slash is stripped, so "x/log/" becomes "x/log".
					if (logDir.endsWith("/")) {
						logDir = logDir.substring(0, logDir.length() - 1);
					}
					final File dir = new File(logDir);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					// Cleanup of old files runs on its own thread, with 7 as its limit, so init
					// does not wait for it.
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								Util.handlerFileOutOfDate(dir, 7);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}).start();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			native_init(logLv, logDir);
			SWLog.i(TAG,
					String.format("SWPlay SDK version:%s-%s, so:%s", "3.0.15", "release", native_version()));
			uuid = getUUID(application);
			inited = 1;
		}
	}

	public String getUUID() {
		return uuid;
	}

	public int genId() {
		return native_genId();
	}

}
