/*
 * Holds process-wide static settings and helpers for the player: mouse resync, wheel and
 * touch-mapping tuning, a no-data timeout, and the current video size with a change flag. It also
 * adds and checks the 4-byte H.264 start code, deletes dated log files past an age limit, and
 * sleeps without losing an interrupt. All state is plain static fields that setters overwrite for
 * every reader; only videoChanged is volatile.
 */
package com.nortetec.play;

import android.util.Log;

import java.io.File;
import java.util.Calendar;

public final class Util {

    private static final String TAG = "Util";

    private static boolean sForcePortrait = false;
    private static boolean sAudioResume = true;
    //平板滚轮控制
    private static int rollerStep = 50;
    private static int rollerNum = 3;
    private static int rollerSleepTime = 25;
    //鼠标复位间隔（毫秒）
    private static int adjustMouseCursorTime = 15000;

    private static int videoWidth = 0;
    private static int videoHeight = 0;
    //视频宽高是否有变化
    private static volatile boolean videoChanged = false;
    private static int videoScreenRotation = 0;
    /**
     * Wheel repeat count read by TouchMouseHandler: a value n sends n-1 extra steps on a large
     * scroll. The default 0 sends none.
     */
    private static int adjustMouseHover = 0;

    //鼠标复位移动范围
    public static int ADJUST_MOUSE_MIN = 3;

    //指定时间内没有播放数据，停止播放
    public static long noVideoDataTimeout = 15 * 1000;

    //是否忽略触摸分辨率
    public static boolean ignoreTouchResolution = false;

    /**
     * When true, TouchMouseHandler turns single DOWN/UP events into left clicks and treats moves
     * as cursor moves.
     */
    private static boolean useMouse = false;

    //解码耗时统计的采样次数
    private static int collectTimeFreq = 100;
    //是否显示绘制时间戳
    private static boolean showDrawPts = false;

    public static int collectTimeFreq() {
        return collectTimeFreq;
    }

    public static boolean showDrawPts() {
        return showDrawPts;
    }

    /**
     * When set, a landscape codec size keeps its axis order in touch mapping instead of swapping
     * it.
     */
    public static boolean isIgnoreTouchResolution() {
        return ignoreTouchResolution;
    }

    public static void setIgnoreTouchResolution(boolean ignoreTouchResolution) {
        Util.ignoreTouchResolution = ignoreTouchResolution;
    }

    public static long getNoVideoDataTimeout() {
        return noVideoDataTimeout;
    }

    public static void setNoVideoDataTimeout(long timeout) {
        noVideoDataTimeout = timeout;
    }

    public static int getAdjustMouseHover() {
        return adjustMouseHover;
    }

    public static void setAdjustMouseHover(int value) {
        adjustMouseHover = value;
    }

    public static int getVideoScreenRotation() {
        return videoScreenRotation;
    }

    public static void setVideoScreenRotation(int rotation) {
        videoScreenRotation = rotation;
    }

    public static boolean isVideoChanged() {
        return videoChanged;
    }

    public static void setVideoChanged(boolean flag) {
        videoChanged = flag;
    }

    public static int getVideoWidth() {
        return videoWidth;
    }

    public static void setVideoWidth(int value) {
        // The flag is raised only on a real change: 1280 to 1280 leaves it alone, 1280 to 1920
        // sets it.
        if (videoWidth != value) {
            setVideoChanged(true);
        }
        videoWidth = value;
    }

    public static int getVideoHeight() {
        return videoHeight;
    }

    public static void setVideoHeight(int value) {
        if (videoHeight != value) {
            setVideoChanged(true);
        }
        videoHeight = value;
    }

    public static int getAdjustMouseCursorTime() {
        return adjustMouseCursorTime;
    }

    public static void setAdjustMouseCursorTime(int value) {
        // Example: 15 becomes 15000. Inputs above about 2147483 overflow int.
        adjustMouseCursorTime = value * 1000;
    }

    public static boolean isUseMouse() {
        return useMouse;
    }

    public static void setUseMouse(boolean use) {
        useMouse = use;
        Log.d(TAG, "setUseMouse useMouse = " + use);
    }

    public static int getRollerNum() {
        return rollerNum;
    }

    public static void setRollerNum(int value) {
        rollerNum = value;
    }

    public static int getRollerSleepTime() {
        return rollerSleepTime;
    }

    public static void setRollerSleepTime(int value) {
        rollerSleepTime = value;
    }

    public static int getRollerStep() {
        return rollerStep;
    }

    public static void setRollerStep(int value) {
        rollerStep = value;
    }

    public static boolean isAudioResume() {
        return sAudioResume;
    }

    public static void setAudioResume(boolean audioResume) {
        sAudioResume = audioResume;
    }

    public static void setForcePortrait(boolean portrait) {
        sForcePortrait = portrait;
    }

    public static boolean getForcePortrait() {
        return sForcePortrait;
    }

    public static int ceilDivide(int a, int b) {
        // Rounds up for positive a and b: 10 and 4 give 13 / 4 = 3. A b of 0 throws
        // ArithmeticException.
        return (a + b - 1) / b;
    }

    /////////////////// H.264 stream related interfaces ////////////////////////
    public final static byte[] H264_Heads = {0x00, 0x00, 0x00, 0x01};

    public static boolean hasH264Heads(byte[] data) {
        // Needs at least 4 bytes, and only the 4-byte form of the start code matches.
        return data != null && data.length > 3 &&
                data[0] == H264_Heads[0] && data[1] == H264_Heads[1] &&
                data[2] == H264_Heads[2] && data[3] == H264_Heads[3];
    }

    /**
     * Returns the same array when it is null, empty or already prefixed; otherwise it returns a
     * new array 4 bytes longer, e.g. 10 bytes become 14.
     */
    public static byte[] addH264Heads(byte[] data) {
        if (data == null || data.length <= 0) {
            return data;
        }

        if (!Util.hasH264Heads(data)) {
            Log.e("mci", "h264 data has't heads!");
            SWLog.w("mci", "h264 data has't heads!");
            byte[] newData = new byte[data.length + 4];
            System.arraycopy(H264_Heads, 0, newData, 0, 4);
            System.arraycopy(data, 0, newData, 4, data.length);
            return newData;
        }

        return data;
    }

    //删除周期文件夹下过期的文件
    public static void handlerFileOutOfDate(File cycleFolder, int day_out_of_date) {
        // Returns without doing anything for a non-directory, a non-positive age or an empty
        // listing.
        if (cycleFolder == null || !cycleFolder.isDirectory())
            return;

        if (day_out_of_date <= 0)
            return;

        File[] log_files = cycleFolder.listFiles();
        if (log_files == null || log_files.length <= 0)
            return;

        // Long arithmetic keeps large day counts from overflowing: 7 days gives 604800000 ms.
        long last_to_now_duration = day_out_of_date * 3600L * 24 * 1000;//过期天数转换为毫秒
        long cal_mills_now = System.currentTimeMillis();
        for (int i = 0; i < log_files.length; i++) {
            if (log_files[i].isFile()) {
                String file_name = log_files[i].getName();
                if (file_name == null || !file_name.endsWith(".log")) continue;

                //去掉三个字符的前缀，剩余 年-月-日.log
                String date_time = file_name.substring(3);
                // Expects a three-character prefix followed by year-month-day.log; any other split
                // count skips the file.
                String[] splits = date_time.split("-");
                if (splits == null || splits.length != 3) continue;

                // A non-numeric part throws NumberFormatException, which is not caught and ends
                // the scan.
                int year = Integer.valueOf(splits[0]);
                // Calendar months start at 0.
                int month = Integer.valueOf(splits[1]) - 1;
                // Drops the ".log" suffix before parsing the day.
                int day = Integer.valueOf(splits[2].substring(0, splits[2].length() - 4));
                Calendar calLog = Calendar.getInstance();
                calLog.set(year, month, day, 0, 0, 0);
                long cal_mills_log = calLog.getTimeInMillis();
                long time_duration = cal_mills_now - cal_mills_log;
                // Age is measured from local midnight of the named day. With 1 day, a log named
                // for the previous day is already past 24 hours, so it is deleted, while today's
                // log is kept.
                if (time_duration > last_to_now_duration) {
                    log_files[i].delete();
                }
            }//if
        }//for
    }

    ////////////////////////////////////////////////////////////////////////////
    public static void sleep(long ms) {
        // An interrupt ends the sleep early. The thread's interrupt flag is set again, so its
        // owner still sees it.
        try {
            // TouchMouseHandler paces wheel steps with this, so it blocks the calling thread.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }
}
