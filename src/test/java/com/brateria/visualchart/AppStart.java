/*
 * Keeps MainActivity and its link running under Robolectric for a fixed time instead of asserting
 * anything. It picks the screen qualifiers and the link from system properties and stores the link
 * mode before the activity is built. It then pumps the main looper until the deadline and tears
 * the activity down.
 */
package com.brateria.visualchart;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import app.storage.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The README's start, left out of the test run: hosts the app in Robolectric for -Dseconds (60), with -Dlink=wifi or
 * bluetooth and -Dscreen=qualifiers (port, land, w1280dp-h800dp-land, ...).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws InterruptedException {
        RuntimeEnvironment.setQualifiers(System.getProperty("screen", "port"));
        boolean bluetooth = System.getProperty("link", "wifi").equals("bluetooth");
        // 1 selects Bluetooth and 0 selects Wi-Fi, matching AppTestBase.launch.
        SpUtils.getInstance().prefs.edit().putInt("IS_WIFI_MODE", bluetooth ? 1 : 0).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        if (bluetooth && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // Android announces an adapter that the app turned on; Robolectric's adapter does not.
            controller.get().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        }
        // Long.getLong falls back to 60 when the property is missing or not a number, so a default
        // run lasts one minute.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
        while (System.currentTimeMillis() < end) {
            // idleFor advances the paused main looper's clock and runs the work that is due, such
            // as listener calls posted by the link thread; the sleep gives that thread real time
            // to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        controller.pause().stop().destroy();
    }
}
