/*
 * Robolectric tests check that MainActivity's start screen builds its chart rows and places the
 * pointer. In portrait, every row is inflated into R.id.rows. In landscape, only the current row
 * is shown. The pointer check reads the activity's private testIndexes and currentIndex to find
 * the tested cell, then compares window rectangles once layout has run. A separate test shows that
 * a stored IS_CHECK_ERROR flag ends the activity during create.
 */
package com.brateria.visualchart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.storage.SpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class StartTest extends AppTestBase {

    @Test
    public void portraitShowsEveryRowWithThePointerUnderTheTestedRing() {
        launch(1);
        ViewGroup rows = activity.findViewById(R.id.rows);
        assertEquals(14, rows.getChildCount());
        assertEquals("4.0", rowText(rows, 0, R.id.alternate));
        assertEquals("0.1", rowText(rows, 0, R.id.decimal));
        assertEquals("5.3", rowText(rows, 13, R.id.alternate));
        assertEquals("2.0", rowText(rows, 13, R.id.decimal));
        assertEquals(8, ((ViewGroup) rows.getChildAt(13).findViewById(R.id.crosses)).getChildCount());
        assertEquals("5米", text(R.id.distance));
        assertEquals("标准检查5米", text(R.id.selected_row_type));
        assertPointerUnderTestedRing(rows.getChildAt(0));
    }

    @Test
    public void landscapeShowsTheCurrentRowsWindow() {
        RuntimeEnvironment.setQualifiers(LANDSCAPE);
        launch(1);
        ViewGroup rows = activity.findViewById(R.id.rows);
        // Landscape holds a single row, so child 0 is the current row rather than the first row of
        // the chart.
        assertEquals(1, rows.getChildCount());
        assertEquals("0.1", rowText(rows, 0, R.id.decimal));
        assertEquals("5米", text(R.id.distance));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.portConLayout).getVisibility());
        assertPointerUnderTestedRing(rows.getChildAt(0));
    }

    @Test
    public void checkErrorFlagStopsTheStart() {
        // The flag must be stored before create(), because the check runs inside onCreate.
        SpUtils.getInstance().prefs.edit().putBoolean("IS_CHECK_ERROR", true).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity stopped = controller.get();
        assertTrue(stopped.isFinishing());
        // A null lookup shows the layout holding the rows was never set before finishing.
        assertEquals(null, stopped.findViewById(R.id.rows));
        controller.destroy();
        assertTrue(stopped.isDestroyed());
    }

    private static String rowText(ViewGroup rows, int row, int id) {
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** The pointer's left edge lies within the tested column and its top just below the row's rings. */
    private void assertPointerUnderTestedRing(View row) {
        // Views report zero size until laid out, which would collapse every rectangle compared
        // below.
        waitFor(() -> row.getHeight() > 0);
        List<Integer> testIndexes = field("testIndexes");
        int currentIndex = field("currentIndex");
        // currentIndex picks an entry of testIndexes, and that entry is the column of the crosses
        // cell under test.
        ViewGroup cell = (ViewGroup) ((ViewGroup) row.findViewById(R.id.crosses)).getChildAt(testIndexes.get(currentIndex));
        Rect cellBox = box(cell);
        // The ring is rotated, which moves its window location, but not its place in the cell.
        int ringBottom = cellBox.top + cell.getChildAt(0).getBottom();
        Rect pointerBox = box(activity.findViewById(R.id.pointer));
        assertTrue(pointerBox + " under " + cellBox, pointerBox.left >= cellBox.left && pointerBox.left < cellBox.right);
        // For example, a cell top of 300 and a ring bottom of 60 give 360, so the pointer top must
        // lie in [360, 400).
        assertTrue(pointerBox + " below " + ringBottom, pointerBox.top >= ringBottom && pointerBox.top < ringBottom + 40);
    }

    /**
     * Window coordinates let views under different parents, such as the pointer and a cell, be
     * compared directly.
     */
    private static Rect box(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
