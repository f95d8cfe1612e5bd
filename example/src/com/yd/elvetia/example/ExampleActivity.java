/*
 * Runs one fixed sequence of SDK calls, each step started from the previous step's callback. The
 * order is onCreate, then onGames, playGame, applyPhone and usePhone. The apply callbacks hop back
 * to the main thread with runOnUiThread before touching the Activity. containerId, appKey and
 * appSecret are set once in onCreate and reused by both the game and the phone steps. Any
 * unexpected code ends in fail, which finishes without setting a result. RESULT_OK is set only
 * after the phone's 1011, so the result code alone tells a host whether every step went through.
 */
package com.yd.elvetia.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.yd.elvetia.gameboxlib.APICallback;
import com.yd.elvetia.gameboxlib.CloudPhoneManager;
import com.yd.elvetia.gameboxlib.DeviceControl;
import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.GameInfo;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A host app's part, through the public API only: a cloud game (list, apply, start into the container,
 * a key and a message to the device, stop), then a cloud phone (apply by user tag, start, release).
 * Each callback is printed as "<what>: <code> <data>". Ends with finish(), RESULT_OK when all went through.
 */
public class ExampleActivity extends Activity {
    private static final String CHANNEL = "example";
    private static final String USER_TAG = "example-user";

    /**
     * Passed to both startGame calls, so the game and later the cloud phone render into the same
     * container.
     */
    private int containerId;
    /**
     * Read in onCreate and needed again by applyPhone, which initialises the phone manager with
     * the same keys.
     */
    private String appKey;
    private String appSecret;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK puts its video view into this container.
        FrameLayout container = new FrameLayout(this);
        // generateViewId gives an id that cannot clash with resource ids.
        containerId = View.generateViewId();
        container.setId(containerId);
        setContentView(container);

        // Keys issued to the app; here the stand-in server's data file holds them.
        try {
            // The "example.data" system property names a JSON file. If the property is missing,
            // new File(null) throws a NullPointerException, which lands in the same catch and ends
            // in fail.
            JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("example.data")).toPath()), "UTF-8"));
            appKey = data.getString("appKey");
            appSecret = data.getString("appSecret");
        } catch (Exception e) {
            fail("reading the keys: " + e);
            // Returning here keeps init from running with null keys.
            return;
        }
        // init runs before any query, on the main thread, before the worker thread starts.
        GameBoxManager.getInstance(this).init(appKey, appSecret, CHANNEL);
        // Queries go to the network: off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The list is handed back to the main thread because onGames starts SDK calls that
                // take this Activity.
                final List<GameInfo> games = GameBoxManager.getInstance(ExampleActivity.this).queryGameList(0, 10);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onGames(games);
                    }
                });
            }
        }).start();
    }

    private void onGames(List<GameInfo> games) {
        if (games == null || games.isEmpty()) {
            fail("no games");
            return;
        }
        System.out.println("game list: " + games.size() + " games");
        for (GameInfo game : games) {
            // The time left is totalTime minus usedTime. For example, 3600 and 600 print "3000 s
            // left".
            System.out.println("  " + game.gid + " " + game.pkgName + " (" + (game.totalTime - game.usedTime) + " s left)");
        }
        // Only the first game in the list is ever applied.
        GameBoxManager.getInstance(this).applyCloudDevice(games.get(0), new APICallback<DeviceControl>() {
            @Override
            public void onAPICallback(final DeviceControl device, final int code) {
                // Answered from an SDK thread: back to the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        print("apply game device", code, device == null ? null : device.getDeviceId());
                        // 1000 is the only code treated as a successful apply; any other code, or
                        // a null device, leads to fail.
                        if (code == 1000) {
                            playGame(device);
                        } else {
                            fail("no game device");
                        }
                    }
                });
            }
        });
    }

    private void playGame(final DeviceControl device) {
        // The device's reply is what ends the game: receiving data calls stopGame, whose 1011
        // reaches the start callback below and moves on to the phone.
        device.registerDataTransferListener(new DeviceControl.DataTransferListener() {
            @Override
            public void onReceiveData(Map<String, String> data) {
                System.out.println("message from device: " + data);
                device.stopGame();
            }

            @Override
            public void onSendFailed(int errorCode) {
                print("message to device", errorCode, null);
                fail("message not sent");
            }
        });
        // The start callback also gets the stop's 1011.
        device.startGame(this, containerId, new APICallback<String>() {
            @Override
            public void onAPICallback(String data, int code) {
                print("game", code, data);
                // On 1002 the example sends one Back key and then one message. The device's answer
                // to that message arrives in onReceiveData and stops the game.
                if (code == 1002) {
                    device.sendKeyEvent(KeyEvent.KEYCODE_BACK);
                    System.out.println("key to device: " + KeyEvent.KEYCODE_BACK);
                    Map<String, String> message = new HashMap<>();
                    message.put("text", "hello device");
                    device.sendMessageToDevice(message);
                    System.out.println("message to device: " + message);
                } else if (code == 1011) {
                    applyPhone();
                } else {
                    // Any code other than 1002 and 1011 ends the example.
                    fail("game ended");
                }
            }
        });
    }

    private void applyPhone() {
        CloudPhoneManager phones = CloudPhoneManager.getInstance(this);
        phones.init(appKey, appSecret, CHANNEL, true);
        phones.applyCloudDevice(USER_TAG, new APICallback<DeviceControl>() {
            @Override
            public void onAPICallback(final DeviceControl device, final int code) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        print("apply cloud phone", code, device == null ? null : device.getDeviceId());
                        // Same rule as the game apply: only 1000 with a device continues.
                        if (code == 1000) {
                            usePhone(device);
                        } else {
                            fail("no cloud phone");
                        }
                    }
                });
            }
        });
    }

    private void usePhone(final DeviceControl device) {
        // The same container is reused after the game has stopped.
        device.startGame(this, containerId, new APICallback<String>() {
            @Override
            public void onAPICallback(String data, int code) {
                print("cloud phone", code, data);
                if (code == 1002) {
                    // Releases the cloud phone; 1011 follows.
                    device.stopGame();
                } else if (code == 1011) {
                    // The only place a result is set; ExampleHost checks for exactly this code.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    fail("cloud phone ended");
                }
            }
        });
    }

    private static void print(String what, int code, Object data) {
        // trim drops the trailing space when data is null, so print("x", 1011, null) prints "x:
        // 1011".
        System.out.println((what + ": " + code + " " + (data == null ? "" : data)).trim());
    }

    private void fail(String why) {
        System.out.println("example failed: " + why);
        // No setResult here, so the Activity keeps its default RESULT_CANCELED and the host
        // reports a failure.
        finish();
    }
}
