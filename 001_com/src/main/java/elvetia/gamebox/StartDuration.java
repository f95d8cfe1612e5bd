/*
 * Stopwatch started at construction; elapsedRealtime keeps counting through deep sleep and ignores
 * wall-clock changes.
 */
package elvetia.gamebox;

import android.os.SystemClock;

/**
 * Time since construction, on the monotonic clock.
 */
public class StartDuration {
    private final long mStart = SystemClock.elapsedRealtime();

    public long getElapsed() {
        return SystemClock.elapsedRealtime() - mStart;
    }

    @Override
    public String toString() {
        return getElapsed() + "ms";
    }
}
