/*
 * Integer video quality levels, with a source-retained IntDef so lint can flag int arguments
 * outside the three values.
 */
package com.yd.elvetia.gameboxlib;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class APIConstants {
    // 画质级别，与播放器的videoQuality一致：1 高，2 中，3 低
    public static final int VIDEO_QUALITY_HIGH = 1;
    public static final int VIDEO_QUALITY_MEDIUM = 2;
    public static final int VIDEO_QUALITY_LOW = 3;

    @IntDef({VIDEO_QUALITY_HIGH, VIDEO_QUALITY_MEDIUM, VIDEO_QUALITY_LOW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface VideoQuality {
    }
}
