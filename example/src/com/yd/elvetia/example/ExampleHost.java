/*
 * Runs ExampleActivity to its end under Robolectric and turns the outcome into a process exit
 * code. main runs the single JUnit method. run builds the Activity and pumps the main looper until
 * the Activity finishes, then checks that its result is RESULT_OK.
 */
package com.yd.elvetia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Plays the device for ExampleActivity: Robolectric stands in for Android, and JUnit is only how
 * Robolectric is started (this is no test of the suite). Exits 0 when the Activity ends with RESULT_OK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleHost {

    public static void main(String[] args) {
        // A timeout or a wrong result code in run shows up as a failure here, and so as exit code
        // 1.
        Result result = JUnitCore.runClasses(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("example failed: " + failure.getTrace());
        }
        // The SDK's pool and timer threads would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // setup() drives the Activity through onCreate to resume, so the SDK init and the game
        // query thread start inside this call.
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The SDK answers from its threads and posts to the main looper: run it until the Activity ends.
        long end = System.currentTimeMillis() + 30000;
        while (!activity.isFinishing()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle runs everything posted to the main looper, such as the runOnUiThread blocks.
            // The short sleep gives the SDK's own threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The shadow exposes the code passed to setResult. fail never sets one, so any failed step
        // is caught here.
        if (shadowOf(activity).getResultCode() != Activity.RESULT_OK) {
            throw new AssertionError("the example did not go through");
        }
    }
}
