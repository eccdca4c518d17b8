/*
 * Builds two fixed row tables at class load from parallel per-row arrays, one at full ring size
 * and one at half size for the shorter distance. It also holds the mutable screen settings used to
 * size the rings. Each row's ring diameter is the unit size divided by that row's decimal value.
 */
package app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The standard logarithmic chart, 4.0 to 5.3 on the five-point scale, at 5 m and at 2.5 m.
 */
public class ChartData {

    /**
     * The three arrays are indexed by row and must all keep the same length, 14.
     */
    private static final double[] DECIMALS = {0.1, 0.12, 0.15, 0.2, 0.25, 0.3, 0.4, 0.5, 0.6, 0.8, 1.0, 1.2, 1.5, 2.0};
    private static final int[] COLUMNS = {1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 8, 8};
    private static final int[] VISIBLE_ROWS = {1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3};
    /** Ring diameter in millimetres for decimal value 1.0 at 5 m. */
    private static final double UNIT_SIZE = 7.27;
    /** Pixels per millimetre of the portrait chart, which fits the rows on one screen. */
    private static final double PORTRAIT_PX_PER_MM = 2.75;

    /**
     * Declared after the arrays on purpose: static fields initialize in source order, and
     * buildRows would read null arrays if these came first.
     */
    public static final List<RowItem> fiveMeterRows = buildRows(UNIT_SIZE);
    public static final List<RowItem> twoHalfMeterRows = buildRows(UNIT_SIZE / 2);

    /** Gap between rows in millimetres. */
    public static double rowSpacing = 8;

    /** Ring size factor for this screen; see screen.ScreenScale. */
    public static double scale = 1;

    /** Scale for screens that report their density wrongly, keyed width:height:Build.FINGERPRINT. */
    public static final Map<String, Double> deviceScales = new HashMap<>();

    private static List<RowItem> buildRows(double unitSize) {
        List<RowItem> rows = new ArrayList<>();
        for (int i = 0; i < DECIMALS.length; i++) {
            // At 5 m, row 0 is 7.27 / 0.1 = 72.7 mm, and 72.7 × 2.75 rounds to 200 px, with
            // five-point value 4.0. Row 13 is 3.635 mm, 10 px and 5.3.
            double letterSize = unitSize / DECIMALS[i];
            rows.add(new RowItem(COLUMNS[i], VISIBLE_ROWS[i], letterSize,
                    (int) Math.round(letterSize * PORTRAIT_PX_PER_MM), (40 + i) / 10.0, DECIMALS[i]));
        }
        return rows;
    }
}
