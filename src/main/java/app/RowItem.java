/*
 * Immutable value for one chart row; in the shown code it is created only by ChartData.buildRows.
 */
package app;

/**
 * One row of the chart.
 */
public class RowItem {

    /** Rings in the row. */
    public final int columns;
    /** Rows shown in landscape while this row is tested (the row above, this row, the row below). */
    public final int visibleRows;
    /** Ring diameter in millimetres. */
    public final double letterSize;
    /** Ring diameter in pixels for the portrait chart. */
    public final int pixelSize;
    /** Five-point value. */
    public final double alternateValue;
    /**
     * Decimal acuity, running from 0.1 at row 0 to 2.0 at row 13; the ring diameter is inversely
     * proportional to it.
     */
    public final double decimalValue;

    public RowItem(int columns, int visibleRows, double letterSize, int pixelSize, double alternateValue, double decimalValue) {
        this.columns = columns;
        this.visibleRows = visibleRows;
        this.letterSize = letterSize;
        this.pixelSize = pixelSize;
        this.alternateValue = alternateValue;
        this.decimalValue = decimalValue;
    }
}
