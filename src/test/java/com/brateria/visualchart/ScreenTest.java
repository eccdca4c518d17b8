/*
 * Covers behaviour on the screen side: the switch button's pointer image, and brightness saved
 * from the seek bar. It also covers the connection panel, which a tap on the title shows and which
 * stays visible across restarts until a phone connects. The last two tests cover per-device ring
 * scales and the row window on one specific portrait device.
 */
package com.brateria.visualchart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ChartData;
import app.Utils;
import app.connection.WifiConnection;
import app.storage.SpUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.IOException;
import java.net.Socket;

public class ScreenTest extends AppTestBase {

    @Test
    public void switchTogglesThePointerImage() {
        launch(1);
        ImageView pointer = activity.findViewById(R.id.pointer);
        activity.findViewById(R.id.tv_switch).performClick();
        // The tag and the drawable change together: tag 1 pairs with pointer_up and 0 with
        // pointer_low.
        assertEquals("1", pointer.getTag());
        assertEquals(R.drawable.pointer_up, shadowOf(pointer.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.tv_switch).performClick();
        assertEquals("0", pointer.getTag());
        assertEquals(R.drawable.pointer_low, shadowOf(pointer.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void seekBarSetsTheBrightnessAndTheNextStartKeepsIt() throws IOException {
        launch(1);
        // Full brightness before any change.
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0.001);
        ((SeekBar) activity.findViewById(R.id.number_seek_bar)).setProgress(51);
        // 51 / 255 = 0.2.
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.001);
        assertEquals(51, SpUtils.getInstance().prefs.getInt("SET_LIGHT", -1));
        restart();
        // The new activity restores progress 51 and brightness 0.2 from SET_LIGHT.
        assertEquals(51, ((SeekBar) activity.findViewById(R.id.number_seek_bar)).getProgress());
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.001);
    }

    @Test
    public void titleTogglesTheConnectionPanelWhichOutlivesARestartUntilAPhoneConnects() throws IOException {
        launch(0);
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("如果需要显示切换连接方式,请点击标题", shadowOf(tip).getMessage().toString());
        View panel = activity.findViewById(R.id.portConLayout);
        assertEquals(View.GONE, panel.getVisibility());
        activity.findViewById(R.id.selected_row).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        restart();
        // The same dialog object is still the latest, so the restart shows no new tip.
        assertSame(tip, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.portConLayout).getVisibility());
        waitFor(() -> text(R.id.connection_info).startsWith("网络:"));
        phone = new Socket("127.0.0.1", WifiConnection.PORT);
        // A connecting phone hides the panel again.
        waitFor(() -> activity.findViewById(R.id.portConLayout).getVisibility() == View.GONE);
    }

    @Test
    public void aDeviceScaleForThisScreenResizesTheRings() throws IOException {
        RuntimeEnvironment.setQualifiers(LANDSCAPE);
        launch(1);
        int plain = firstRing().getLayoutParams().width;
        DisplayMetrics metrics = Utils.getDisplayMetrics(activity);
        // The key is built from the full-screen metrics and the fingerprint, in the deviceScales
        // format.
        ChartData.deviceScales.put(metrics.widthPixels + ":" + metrics.heightPixels + ":" + Build.FINGERPRINT, 2.0);
        // Restarted so the next start sizes the rings with the stored scale.
        restart();
        // Scale 2.0 doubles the ring width, within one pixel for rounding.
        assertEquals(2 * plain, firstRing().getLayoutParams().width, 1);
    }

    @Test
    public void targetDeviceShowsRowsZeroToFourThenFromFourOn() throws IOException {
        RuntimeEnvironment.setQualifiers("w1080dp-h1920dp-port-mdpi");
        ShadowBuild.setFingerprint("Android/rk3288/rk3288:5.1.1/LMY49F/root06121457:userdebug/test-keys");
        launchAndConnect(null);
        ViewGroup rows = activity.findViewById(R.id.rows);
        // Five rows, 0 to 4, are shown at start and are still shown at row 4.
        assertEquals(5, rows.getChildCount());
        selectRow(4);
        assertEquals(5, rows.getChildCount());
        answer(true);
        assertEquals(5, receiveRow(2));
        // Moving to row 5 switches to a window of ten rows starting at row 4, decimal 0.25.
        assertEquals(10, rows.getChildCount());
        assertEquals("0.25", ((TextView) rows.getChildAt(0).findViewById(R.id.decimal)).getText().toString());
    }

    private View firstRing() {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.crosses)).getChildAt(0)).getChildAt(0);
    }
}
