/*
 * Process-wide singleton that initialises the native library once, sets up native logging and
 * caches the device's Android ID. init is serialised on initLock, and once initState is 1 later
 * calls return at once. getAndroidId returns "0" until init has run, and generateId delegates to
 * native code.
 */
package com.nortetec.play;

import android.app.Application;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.File;

/**
 * sdk运行环境类
 */
public class SWRuntime {
	private static SWRuntime instance = new SWRuntime();
	private String androidId = "0";
	
	/**
	 * Zero-length array used only as the monitor for init.
	 */
	private byte[] initLock = new byte[0];
	private int initState = 0;

	private SWRuntime() {

	}

	public static SWRuntime getInstance() {
		return instance;
	}
	
	private String readAndroidId(Application app) {
		// Falls back to "0" if the lookup throws.
		String androidId = "0";
		try {
			androidId = Settings.System.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return androidId;
	}

	private static native String native_version();

	private static native void native_init(int logLevel, String logDir);
	
	private static native int native_genId();

	/**
	 * 库初始化
	 * @param application 调用库的应用指针，用于获取运行上下文
	 */
	public void init(Application application, String key, int logLevel, boolean storageLog, String logDir) {
		synchronized (initLock) {
			if(initState == 1){
				return;
			}

			// File logging needs the storage-write permission; without it, or when storageLog is
			// false, native_init receives a null directory.
			if(storageLog){
				if(application.getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", application.getPackageName()) != PackageManager.PERMISSION_GRANTED){
					logDir = null;
				}else{
					try {
						// A null logDir defaults to a per-package folder under /mnt/sdcard, and
						// one trailing slash is trimmed, so ".../log/" becomes ".../log".
						if(logDir == null) {
							String packageName = application.getPackageName();
							logDir = "/mnt/sdcard/"+packageName+"/log";
						}

						if(logDir.endsWith("/")){
							logDir = logDir.substring(0, logDir.length() - 1);
						}
						File f = new File(logDir);
						if(!f.exists()){
							f.mkdirs();
						}
						final File dir = f;
						// Old-log pruning runs on its own thread so init does not wait for file
						// deletion; its errors are only printed.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try{
									//clear old logs
									PlayerUtils.deleteOldLogs(dir, 7);
								}catch (Exception e){
									e.printStackTrace();
								}
							}
						}).start();
					} catch (Exception e){
						// A failure while preparing the directory is only printed, and the chosen
						// logDir is still passed to native_init.
						e.printStackTrace();
					}
				}
			}else{
				logDir = null;
			}

			native_init(logLevel,logDir);

			SWLog.info("SWRuntime-j", String.format("SWPlay SDK version:%s-%s, so:%s", "3.0.4", "release",  native_version()));

			androidId = readAndroidId(application);
			// Set last, so an exception thrown earlier in init leaves the state at 0 and a later
			// call runs init again.
			initState = 1;
		}
	}
	
	public String getAndroidId() {
		return androidId;
	}

	public int generateId() {
		return native_genId();
	}
}
