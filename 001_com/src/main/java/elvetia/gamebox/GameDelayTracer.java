/*
 * Sample list guarded by one lock and gated by a recording flag. record drops values while
 * stopped, and stop keeps the earlier samples because nothing clears the list.
 */
package elvetia.gamebox;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects ping delays (ms) of one game session while recording is on.
 */
public class GameDelayTracer {
    private final List<Integer> mDelayList = new ArrayList<Integer>();
    private boolean mRecording;

    public synchronized void start() {
        mRecording = true;
    }

    public synchronized void stop() {
        mRecording = false;
    }

    public synchronized boolean isRecording() {
        return mRecording;
    }

    public synchronized void record(int delay) {
        if (mRecording) {
            mDelayList.add(delay);
        }
    }

    /**
     * A copy of the samples so far.
     */
    public synchronized List<Integer> getDelayList() {
        // Callers can iterate the copy without holding the lock and without seeing samples added
        // later.
        return new ArrayList<Integer>(mDelayList);
    }
}
