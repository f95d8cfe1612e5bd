/*
 * Static helpers that read device facts for log records. They read screen size, the Android ID, OS
 * version, model, brand, the telephony device id and memory figures from /proc/meminfo, and one
 * helper reads a whole stream into text. Each method is independent and keeps no state. Failures
 * are caught and printed rather than thrown, and the methods return null, or the initial value,
 * instead.
 */
package com.nortetec.uploadlog.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DeviceInfoUtils {

	public static String getResolution(Context context) {
		if (context == null) {
			return null;
		}
		String resolution = null;
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		if (displayMetrics != null) {
			int width = displayMetrics.widthPixels;
			int height = displayMetrics.heightPixels;
			// Height comes first, so a portrait screen of 1080 by 1920 pixels gives "1920x1080".
			resolution = String.valueOf(height) + "x" + String.valueOf(width);
		}
		return resolution;
	}

	public static String getAndroidId(Context context) {
		// "0" is returned only when the lookup throws; a successful lookup returns whatever the
		// resolver gives, which may be null.
		String androidId = "0";
		try {
			androidId = Settings.System.getString(context.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return androidId;
	}
	
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;

	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	public static String getImei(Context context) {
		if (context == null) {
			return null;
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			// Returns the device id only when READ_PHONE_STATE is granted to this package;
			// otherwise, and when there is no telephony service, the result is null.
			if (PackageManager.PERMISSION_GRANTED == context.getPackageManager()
					.checkPermission("android.permission.READ_PHONE_STATE", context.getPackageName())) {
				return tm.getDeviceId();
			}
		}
		return null;
	}

	/**
	 * Finds the first line of /proc/meminfo that contains key and converts its kB figure to whole
	 * megabytes as text. A null context or an empty key returns null before the file is opened.
	 */
	private static String readMemInfo(Context ctx, String key) {
		String memInfoPath = "/proc/meminfo";
		String str = null;
		if (ctx == null || TextUtils.isEmpty(key)) {
			return null;
		}
		File memInfoFile = new File(memInfoPath);
		BufferedReader memReader = null;
		try {
			memReader = new BufferedReader(new InputStreamReader(new FileInputStream(memInfoFile)));
			// Stops at the first line that contains key, or at end of file, where str is null.
			do {
				str = memReader.readLine();
				if (str == null) {
					break;
				}
			} while (!str.contains(key));
			// When no line matched, str is null here, so the parse throws and the catch block
			// returns null.
			int beginIndex = str.indexOf(':');
			int endIndex = str.indexOf('k');
			// The number is taken between the first ':' and the first 'k' of "kB"; for example,
			// "MemTotal:  3809868 kB" gives 3809868, which is 3720 after dividing by 1024, so the
			// result is "3720 MB".
			long byteNum = Long.parseLong(str.substring(beginIndex + 1, endIndex).trim());
			byteNum /= 1024;
			str = String.valueOf(byteNum) + " MB";
		} catch (Exception e) {
			e.printStackTrace();
			str = null;
		} finally {
			if (memReader != null) {
				try {
					memReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return str;
	}

	public static String getMemFree(Context ctx) {
		return readMemInfo(ctx, "MemFree");
	}

	public static String getMemTotal(Context ctx) {
		return readMemInfo(ctx, "MemTotal");
	}

	/**
	 * Reads until end of stream and always closes the reader, and with it the stream. A null
	 * stream returns null, while an empty stream returns "".
	 */
	public static String readStream(InputStream inputStream) {
		if(inputStream == null){
			return null;
		}
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder response = new StringBuilder();
		String line;
		try {
			while ((line = bufferedReader.readLine()) != null) {
				// readLine strips line terminators and none are added back, so a multi-line body
				// comes back joined into one line.
				response.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			try {
				bufferedReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return response.toString();
	}
}
