/*
 * Posts work to the main looper, creating a new Handler on each call.
 */
package elvetia.gamebox;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    /**
     * Queues the task to the main thread, even when called from it.
     */
    public static void runAsync(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
