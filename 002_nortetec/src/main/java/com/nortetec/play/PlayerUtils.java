/*
 * Static helpers shared by the player classes. It holds two process-wide flags (force portrait and
 * audio resume), integer ceiling division, adding the four-byte H.264 start code, and date-based
 * deletion of log files.
 */
package com.nortetec.play;

import android.util.Log;

import java.io.File;
import java.util.Calendar;

public final class PlayerUtils
{

    /**
     * Static, so one value serves every player in the process; MciPlayer and VideoPlayer write
     * these flags.
     */
    private static boolean mForcePortrait = false;
    private static boolean mAudioResume = true;

    public static boolean isAudioResume() {
        return mAudioResume;
    }

    public static void setAudioResume(boolean audioResume) {
        PlayerUtils.mAudioResume = audioResume;
    }

    public static void setForcePortrait(boolean forcePortrait){
        mForcePortrait = forcePortrait;
    }

    public static boolean isForcePortrait() {
        return mForcePortrait;
    }

    /**
     * Rounds up for positive x and y: ceilDiv(10, 4) = (10 + 3) / 4 = 3. A y of 0 throws
     * ArithmeticException.
     */
    public static int ceilDiv(int x, int y)
    {
        return ((x + y - 1) / y);
    }

    public static final byte[] START_CODE = new byte[]{0, 0, 0, 1};

    /**
     * Recognizes only the four-byte 00 00 00 01 prefix, so data that starts with the three-byte 00
     * 00 01 form is treated as missing it.
     */
    public static boolean hasStartCode(byte[] buffer)
    {
        return null != buffer && buffer.length > 3 &&
                buffer[0] == 0 && buffer[1] == 0 && buffer[2] == 0 && buffer[3] == 1;
    }

    /**
     * Returns the same array when it is null, empty or already prefixed. Otherwise it returns a
     * new array four bytes longer: 10 bytes become 14.
     */
    public static byte[] ensureStartCode(byte[] buffer)
    {
        if (null != buffer && buffer.length > 0 && !hasStartCode(buffer)) {
            byte[] temp = buffer;
            Log.e("mci", "h264 data has't heads!");
            SWLog.warn("mci", "h264 data has't heads!");
            buffer = new byte[temp.length + 4];
            System.arraycopy(START_CODE, 0, buffer, 0, 4);
            System.arraycopy(temp, 0, buffer, 4, temp.length);
        }

        return buffer;
    }

    /**
     * Each .log name is read with its first three characters dropped, then split on '-' into year,
     * month and day, with ".log" cut from the day. A non-numeric part throws NumberFormatException
     * and stops the whole sweep. A file is deleted once it is more than days full days older than
     * its date's midnight.
     */
    public static void deleteOldLogs(File dir, int days)
    {
        if (null != dir && dir.isDirectory() && days > 0) {
            File [] files = dir.listFiles();
            if (null != files && files.length > 0) {
                long now = System.currentTimeMillis();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        String name = files[i].getName();
                        if (null != name && name.endsWith(".log")) {
                            String[] splits = name.substring(3).split("-");
                            if (null != splits && splits.length == 3) {
                                int year = Integer.valueOf(splits[0]);
                                int month = Integer.valueOf(splits[1]) - 1;
                                int day = Integer.valueOf(splits[2].substring(0, splits[2].length() - 4));

                                Calendar calendar = Calendar.getInstance();
                                calendar.set(year, month, day, 0, 0, 0);

                                // The long literal keeps the product from overflowing: 30 days is
                                // 2,592,000,000 ms, which is more than an int can hold.
                                if (now - calendar.getTimeInMillis() > days * 3600L * 24 * 1000) {
                                    files[i].delete();
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
