/*
 * Drives the protocol byte by byte from the phone's side, with commands 4 (config), 0 (answer), 1
 * (select row) and 5 (reset). The app replies with 0x02 and the current row, 0x03 and the result
 * row, a lone 6, or 0x08 placements. Each test traces how answers move between rows and change the
 * number of right answers needed.
 */
package com.brateria.visualchart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ChartData;

import org.junit.Test;

import java.io.IOException;
import java.util.List;

public class ProtocolTest extends AppTestBase {

    @Test
    public void configIsSavedAndRestartsTheRound() throws IOException {
        launchAndConnect(null);
        send(4, 1, 2, 3, 1);
        // Pattern 1 starts five rows past the start row, so start row 2 gives row 7.
        assertEquals(7, receiveRow(2));
        SharedPreferences config = activity.getSharedPreferences("config_info", Context.MODE_PRIVATE);
        assertEquals(1, config.getInt("pattern", -1));
        assertEquals(2, config.getInt("start_row", -1));
        assertEquals(3, config.getInt("end_row", -1));
        assertEquals(1, config.getInt("distance", -1));
        assertEquals("2.5米", text(R.id.distance));
        assertEquals("标准检查2.5米", text(R.id.selected_row_type));
        ViewGroup firstRing = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.crosses)).getChildAt(0);
        // Compared with row 0 of the 2.5 m table: 7.27 / 2 / 0.1 = 36.35 mm, and 36.35 × 2.75
        // rounds to 100 px.
        assertEquals(ChartData.twoHalfMeterRows.get(0).pixelSize, firstRing.getChildAt(0).getLayoutParams().width);
    }

    @Test
    public void rightAnswersClimbUntilTheEndRowSendsTheResult() throws IOException {
        launchAndConnect(null);
        send(4, 0, 0, 0, 0);
        assertEquals(0, receiveRow(2));
        for (int row = 0; row < 10; row++) {
            answer(true);
            assertEquals(row + 1, receiveRow(2));
        }
        // After ten right answers, row 10 (decimal 1.0) needs four right answers; the first three
        // send nothing and the fourth sends the result.
        assertEquals(4, activity.needCorrectNum);
        for (int i = 0; i < 3; i++) answerSilently(true);
        answer(true);
        assertEquals(10, receiveRow(3));
    }

    @Test
    public void aMissRaisesTheTargetAndPassingAfterGoingBackEndsTheTest() throws IOException {
        launchAndConnect(null);
        selectRow(8);
        assertEquals(1, activity.needCorrectNum);
        answerSilently(false);
        // Row 8 needs one right answer, and the first miss raises that to three.
        assertEquals(3, activity.needCorrectNum);
        answerSilently(false);
        answer(false);
        // Two more misses move the test back a row, to 7, and clear the row's active state.
        assertEquals(7, receiveRow(2));
        assertFalse(activity.isRowActive);
        answerSilently(true);
        answerSilently(true);
        answer(true);
        assertEquals(7, receiveRow(3));
    }

    @Test
    public void failingRowZeroTwiceAsksForOtherOptions() throws IOException {
        launchAndConnect(null);
        answer(false);
        assertEquals(0, receiveRow(2));
        answer(false);
        // The second miss at row 0 sends the single byte 6 before resending row 0.
        assertArrayEquals(new byte[]{6}, receive(1));
        assertEquals(0, receiveRow(2));
    }

    @Test
    public void patternOneStartsFiveRowsDownAndAcceptsOneAfterGoingBack() throws IOException {
        launchAndConnect(null);
        send(4, 1, 0, 0, 0);
        assertEquals(5, receiveRow(2));
        answerSilently(false);
        // In pattern 1 the first miss sets the target to two, and the second goes back to row 4
        // with a target of one.
        assertEquals(2, activity.needCorrectNum);
        answer(false);
        assertEquals(4, receiveRow(2));
        assertEquals(1, activity.needCorrectNum);
        answer(true);
        assertEquals(4, receiveRow(3));
    }

    @Test
    public void patternTwoMovesThePointerWithinTheRowAndSendsItsDirections() throws IOException {
        launchAndConnect(LANDSCAPE);
        send(4, 2, 0, 0, 0);
        assertEquals(5, receiveRow(2));
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.rows)).getChildCount());
        List<List<Integer>> groups = field("directionGroups");
        byte[] directions = new byte[4];
        for (int i = 0; i < 4; i++) directions[i] = groups.get(1).get(i).byteValue();
        int left = pointerLeft();
        // Each placement is 0x08, the column number, then the four directions of the second
        // direction group.
        assertArrayEquals(placement(1, directions), receive(6));
        send(0, 1);
        assertArrayEquals(placement(2, directions), receive(6));
        // Answer 1 moves the pointer one ring right and sends the next placement.
        assertTrue(pointerLeft() > left);
        send(0, 1);
        assertArrayEquals(placement(3, directions), receive(6));
        send(0, 1);
        send(0, 3);
        // Answer 1 at column 3 sends nothing before answer 3 moves the pointer back, so the next
        // six bytes place column 2.
        assertArrayEquals(placement(2, directions), receive(6));
    }

    @Test
    public void selectRowShowsItsWindowAndIgnoresRowsOutsideTheChart() throws IOException {
        launchAndConnect(LANDSCAPE);
        // Rows 14 and -1 fall outside the 14-row chart; send is used instead of selectRow because
        // no new tested rings would end its wait.
        send(1, 14);
        send(1, -1);
        assertEquals(0, (int) field("currentRow"));
        selectRow(3);
        // Row 3 shows rows 2 and 3, and row 13 shows rows 11 to 13.
        assertRowsShow("0.15", "0.2");
        selectRow(13);
        assertRowsShow("1.2", "1.5", "2.0");
    }

    @Test
    public void resetReloadsTheConfigAndClearsTheAttempt() throws IOException {
        launchAndConnect(null);
        answer(false);
        assertEquals(0, receiveRow(2));
        selectRow(3);
        answerSilently(false);
        send(5);
        // Reset answers with row 0, clears the answers and the other-option count, and restores
        // the first-attempt flag.
        assertEquals(0, receiveRow(2));
        assertEquals(0, (int) field("currentRow"));
        assertTrue(activity.answers.isEmpty());
        assertTrue(field("isFirstAttempt"));
        assertEquals(0, activity.otherOptionCount);
        answer(false);
        // A miss after the reset counts as a first miss again, so row 0 comes back rather than the
        // byte 6.
        assertEquals(0, receiveRow(2));
    }

    @Test
    public void shortPacketsAreDropped() throws IOException {
        launchAndConnect(null);
        // Sixteen bytes, one short of command 4's seventeen; the next two writes are also shorter
        // than the five bytes an answer or a row selection takes.
        write(new byte[]{4, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        write(new byte[]{0, 0, 0});
        write(new byte[]{1, 0});
        assertTrue(activity.answers.isEmpty());
        send(5);
        assertEquals(0, receiveRow(2));
    }

    private int pointerLeft() {
        return ((RelativeLayout.LayoutParams) activity.findViewById(R.id.pointer).getLayoutParams()).leftMargin;
    }

    private static byte[] placement(int column, byte[] directions) {
        byte[] packet = new byte[directions.length + 2];
        packet[0] = 8;
        packet[1] = (byte) column;
        System.arraycopy(directions, 0, packet, 2, directions.length);
        return packet;
    }

    private void assertRowsShow(String... decimals) {
        ViewGroup rows = activity.findViewById(R.id.rows);
        assertEquals(decimals.length, rows.getChildCount());
        for (int i = 0; i < decimals.length; i++) {
            assertEquals(decimals[i], ((TextView) rows.getChildAt(i).findViewById(R.id.decimal)).getText().toString());
        }
    }
}
