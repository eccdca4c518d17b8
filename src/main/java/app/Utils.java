/*
 * Static helpers shared across the app: the byte and int conversions used to build and parse link
 * packets, hex formatting for logs and assertions, and Android lookups for network state, the
 * Bluetooth address, display metrics, dp conversion and window brightness.
 */
package app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class Utils {

    public static int byteToInt(byte b) {
        // Masks off sign extension, so byte -1 gives 255.
        return b & 0xFF;
    }

    /** Reads a big-endian int, the order intToBytes writes. */
    public static int bytesToInt(byte[] bytes) {
        // Needs at least four bytes, or ByteBuffer throws BufferUnderflowException; bytes past the
        // fourth are ignored.
        return ByteBuffer.wrap(bytes).getInt();
    }

    public static byte[] intToBytes(int value) {
        // For example, 7 becomes 00 00 00 07.
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static byte[] concat(byte[] first, byte[] second) {
        // copyOf zero-pads to the joined length and arraycopy fills the tail; neither input is
        // changed.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Formatter treats a negative byte as unsigned, so -1 prints as FF; trim drops the
            // last space.
            builder.append(String.format("%02X ", b));
        }
        return builder.toString().trim();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getBluetoothAddress() {
        return BluetoothAdapter.getDefaultAdapter().getAddress();
    }

    /** Metrics of the whole screen, system bars included. */
    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public static int dp2px(Context context, float dp) {
        // At density 2.0, 8 dp gives 16 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Sets the window's brightness from 0 (dark) to 255 (full). */
    public static void setBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = brightness / 255f;
        activity.getWindow().setAttributes(params);
    }
}
