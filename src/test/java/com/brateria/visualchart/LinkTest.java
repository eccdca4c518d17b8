/*
 * Checks both links end to end. The Wi-Fi server carries a command and its answer, then accepts a
 * new phone after one leaves. The Bluetooth server waits for the adapter-state broadcast before
 * listening. The switch button closes one link, opens the other and stores the mode.
 */
package com.brateria.visualchart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.Utils;
import app.connection.WifiConnection;
import app.storage.SpUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.Socket;

public class LinkTest extends AppTestBase {

    @Test
    public void wifiLinkCarriesPacketsAndListensForTheNextPhone() throws IOException {
        launchAndConnect(null);
        assertEquals("网络:0.0.0.0", text(R.id.connection_info));
        // Command 4 with four zero ints is answered with 0x02 and row 0.
        send(4, 0, 0, 0, 0);
        assertEquals(0, receiveRow(2));

        // Closing the phone ends the app's read, and the same server then accepts the next socket.
        phone.close();
        waitFor(() -> text(R.id.connected).equals("已断开"));
        phone = new Socket("127.0.0.1", WifiConnection.PORT);
        waitFor(() -> text(R.id.connected).equals("已连接"));
    }

    @Test
    public void bluetoothLinkStartsWhenTheAdapterTurnsOn() throws IOException {
        launch(1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isEnabled());
        // Empty text shows the link has not started, even though the adapter is already on.
        assertEquals("", text(R.id.connection_info));

        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        waitFor(() -> text(R.id.connection_info).equals("蓝牙:DefaultBluetoothDeviceName:null"));
        // Reads MainActivity's connection field, then BluetoothConnection's server field, to reach
        // the shadow server socket.
        BluetoothServerSocket server = ReflectionHelpers.getField(field("connection"), "server");
        // Simulates a phone connecting, which makes the blocked accept() return.
        BluetoothSocket socket = shadowOf(server).deviceConnected(adapter.getRemoteDevice("00:11:22:33:AA:BB"));
        waitFor(() -> text(R.id.connected).equals("已连接"));

        // Command byte 5 alone gets 02 00 00 00 00 back, read from the shadow socket's output
        // sink.
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{5});
        assertEquals("02 00 00 00 00", Utils.toHexString(receive(shadowOf(socket).getOutputStreamSink(), 5)));
    }

    @Test
    public void switchingLinksClosesTheOldOneAndSavesTheMode() throws IOException {
        launchAndConnect(null);
        View switchView = findByText(activity.findViewById(R.id.portConLayout), "切换连接");

        switchView.performClick();
        // -1 means the app closed the Wi-Fi socket from its side.
        assertEquals(-1, phone.getInputStream().read());
        assertEquals("切换为蓝牙模式", ShadowToast.getTextOfLatestToast());
        assertEquals(1, SpUtils.getInstance().prefs.getInt("IS_WIFI_MODE", -1));

        switchView.performClick();
        assertEquals("切换为wifi模式", ShadowToast.getTextOfLatestToast());
        assertEquals(0, SpUtils.getInstance().prefs.getInt("IS_WIFI_MODE", -1));
        phone = new Socket("127.0.0.1", WifiConnection.PORT);
        waitFor(() -> text(R.id.connected).equals("已连接"));
    }

    private static View findByText(ViewGroup group, String text) {
        // Searches direct children only, not nested groups.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(text)) return child;
        }
        throw new AssertionError("no view reads " + text);
    }
}
