/*
 * Converts the screen's horizontal density into millimetres per pixel for sizing rings.
 */
package screen;

import android.content.Context;
import android.util.DisplayMetrics;

import app.ChartData;

public class ScreenScale {

    /**
     * Millimetres per pixel of this screen, divided by ChartData.scale: a scale above 1 draws the rings larger.
     */
    public static double getRatio(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // At 160 xdpi and scale 1 this gives 0.15875; a scale of 2 halves it to 0.079375.
        return 25.4 / metrics.xdpi / ChartData.scale;
    }
}
