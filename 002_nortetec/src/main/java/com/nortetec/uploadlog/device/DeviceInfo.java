/*
 * Static helpers gather device facts for log payloads: screen size from display metrics, Android
 * ID, OS release, model and brand from Build, the phone's device ID when permission allows, and
 * memory figures parsed from /proc/meminfo. The two memory getters share readMemInfo, and
 * readStream drains an input stream into one string for callers such as the HTTP uploader. Most
 * methods return null rather than throwing when the context is null or a lookup fails.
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

public class DeviceInfo {

    public static String getScreenResolution(Context context) {
        if (context == null) return null;

        String result = null;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (dm != null) {
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            // Height comes first, so metrics of 1080 pixels wide by 1920 high give "1920x1080".
            result = String.valueOf(screenHeight) + "x" + String.valueOf(screenWidth);
        }
        return result;
    }

    public static String getAndroidId(Context context) {
        // "0" is kept only when the lookup throws; a lookup that finds no value returns null
        // instead.
        String androidId = "0";
        try {
            androidId = Settings.System.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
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
        if (context == null) return null;

        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return null;

        // Returns null unless READ_PHONE_STATE, which getDeviceId needs, is granted.
        if (context.getPackageManager().checkPermission("android.permission.READ_PHONE_STATE", context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        return tm.getDeviceId();
    }

    // Reads the given /proc/meminfo entry (in kB) and formats it as "N MB".
    private static String readMemInfo(Context context, String key) {
        String result = null;
        final String path = "/proc/meminfo";
        if (context == null || TextUtils.isEmpty(key)) return null;
        File file = new File(path);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

            String line;
            // Reads line by line until one contains the key anywhere in it, not only at its start;
            // reaching end of file leaves line null, and the method then returns null.
            do {
                line = reader.readLine();
            } while (line != null && !line.contains(key));

            if (line != null) {
                // For "MemTotal:  3881236 kB" the text between ':' and 'k' trims to "3881236", and
                // dividing by 1024 truncates to 3790, giving "3790 MB".
                int start = line.indexOf(':') + 1;
                int end = line.indexOf('k');
                String substring = line.substring(start, end).trim();

                long meminfo = Long.parseLong(substring);
                meminfo /= 1024;
                result = new StringBuilder().append(String.valueOf(meminfo)).append(" MB").toString();
                return result;

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public static String getMemFree(Context context) {
        return readMemInfo(context,  "MemFree");
    }

    public static String getMemTotal(Context context) {
        return readMemInfo(context,  "MemTotal");
    }

    public static String readStream(InputStream stream) {
        if (stream == null) return  null;

        BufferedReader buffer = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();
        try {
            String line;
            while ((line = buffer.readLine()) != null) {
                // Lines are joined without separators, so "a\nb" becomes "ab". An empty stream
                // yields "", and a read error yields whatever was read before it. The stream is
                // closed afterwards, so callers cannot reuse it.
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                buffer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return builder.toString();
    }

}
