/*
 * Gives each test a fresh MainActivity and a TCP socket that plays the phone, and keeps the test
 * in step with the app's threads. Writes wait until the app logs a read, reads wait until enough
 * bytes have arrived, and every wait pumps the main looper so that work posted by the link thread
 * actually runs. State with no view is read from MainActivity's private fields by reflection, so
 * those field names bind the tests.
 */
package com.brateria.visualchart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import app.ChartData;
import app.Utils;
import app.connection.WifiConnection;
import app.storage.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does and plays the phone over the Wi-Fi link on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Landscape tablet qualifiers, for tests that need the landscape row window.
     */
    static final String LANDSCAPE = "w1280dp-h800dp-land";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    Socket phone;

    @Before
    public void resetStatics() {
        SpUtils.instances.clear();
        ChartData.scale = 1;
        ChartData.deviceScales.clear();
    }

    @After
    public void stop() throws IOException {
        if (phone != null) phone.close();
        // The isDestroyed check keeps an activity from being destroyed twice.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /** Starts MainActivity with the given link: 0 Wi-Fi, 1 Bluetooth. */
    MainActivity launch(int wifiMode) {
        // The mode is stored before setup so the activity starts with that link.
        SpUtils.getInstance().prefs.edit().putInt("IS_WIFI_MODE", wifiMode).apply();
        return start();
    }

    /** Closes the activity as onDestroy does and starts it again in the same app. */
    MainActivity restart() throws IOException {
        // stop() also closes the phone socket, so a test must reconnect after a restart.
        stop();
        return start();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    MainActivity launchAndConnect(String qualifiers) throws IOException {
        if (qualifiers != null) RuntimeEnvironment.setQualifiers(qualifiers);
        launch(0);
        // Waits for the listening text first; a connection made earlier could find no server bound
        // yet and be refused.
        waitFor(() -> text(R.id.connection_info).startsWith("网络:"));
        phone = new Socket("127.0.0.1", WifiConnection.PORT);
        waitFor(() -> text(R.id.connected).equals("已连接"));
        return activity;
    }

    /** Sends a command byte followed by 4-byte ints. */
    void send(int command, int... values) throws IOException {
        byte[] packet = {(byte) command};
        // send(1, 8) writes 01 00 00 00 08, and send(4, 0, 0, 0, 0) writes 17 bytes.
        for (int value : values) packet = Utils.concat(packet, Utils.intToBytes(value));
        write(packet);
    }

    /** Writes a packet and waits until the app has read it (it logs each chunk), so no two arrive as one. */
    void write(byte[] packet) throws IOException {
        // Counted before writing, so only a read logged after this write ends the wait.
        long reads = reads();
        phone.getOutputStream().write(packet);
        waitFor(() -> reads() > reads);
    }

    private static long reads() {
        return ShadowLog.getLogsForTag("MainActivity").stream().filter(log -> log.msg.startsWith("tt_bt onSocketRead")).count();
    }

    byte[] receive(int length) throws IOException {
        return receive(phone.getInputStream(), length);
    }

    /** Reads what the app wrote once it is all there, running the main looper meanwhile. */
    byte[] receive(InputStream in, int length) throws IOException {
        waitFor(() -> {
            try {
                // available() counts bytes already buffered, so readNBytes below returns without
                // blocking the main looper.
                return in.available() >= length;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        return in.readNBytes(length);
    }

    /** Reads 0x02|row or 0x03|row and returns the row; fails on any other command. */
    int receiveRow(int command) throws IOException {
        byte[] packet = receive(5);
        assertTrue("expected 0x0" + command + " got " + Utils.toHexString(packet), packet[0] == command);
        return Utils.bytesToInt(new byte[]{packet[1], packet[2], packet[3], packet[4]});
    }

    /** Answers the tested ring rightly or wrongly, as the phone does. */
    void answer(boolean right) throws IOException {
        List<Integer> testDirections = field("testDirections");
        int direction = testDirections.get((Integer) field("currentIndex"));
        // A wrong answer is the next direction modulo 4, so direction 3 is answered with 0.
        send(0, right ? direction : (direction + 1) % 4);
    }

    /** Answers where the app sends nothing back but moves on to the next tested ring, and waits for that. */
    void answerSilently(boolean right) throws IOException {
        int index = field("currentIndex");
        answer(right);
        // Waits on the index because no packet comes back to wait for.
        waitFor(() -> (Integer) field("currentIndex") == index + 1);
    }

    /** Selects a row as the phone does and waits until the app has drawn it and picked its tested rings. */
    void selectRow(int row) throws IOException {
        Object testIndexes = field("testIndexes");
        send(1, row);
        // Compared by identity, so the wait relies on the app storing a new object rather than
        // changing the old one; selecting an out-of-range row would time out here.
        waitFor(() -> field("testIndexes") != testIndexes);
    }

    /** Runs the main looper until the condition holds, as the app's posted work needs. */
    void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last pass runs work posted after the condition turned true, such as view updates,
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    <T> T field(String name) {
        // The caller's target type is an unchecked cast, so a wrong type fails only where the
        // value is used.
        return ReflectionHelpers.getField(activity, name);
    }
}
