/*
 * Exercises Board's full-row removal and bottom-row insertion on a 40-row grid, where each row's
 * filledMask keeps one bit per column. The fill helper sets cells and refreshes every column
 * height before the checks.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BoardTest {

    private static void fill(Board board, int row, int mask) {
        for (int x = 0; x < 10; x++) {
            if ((mask & (1 << x)) != 0) {
                Util.setCell(x, (byte) 3, board.rows[row]);
            }
        }
        // Heights are rescanned from the highest row filled so far, since updateColumn stops at
        // the first taken row at or below it.
        board.boardLimit = Math.min(board.boardLimit, row);
        for (int x = 0; x < 10; x++) {
            Util.updateColumn(x, board.boardLimit, board);
        }
    }

    @Test
    public void fullRowIsRemovedAndTheRowsAboveMoveDown() {
        Board board = new Board();
        fill(board, 39, 1023);
        fill(board, 38, 1);
        assertEquals(2, board.heights[0]);
        // With false the full row stays put, and the result is expected to hold bit 39 − 16 for
        // row 39.
        assertEquals(1 << (39 - 16), board.removeFullRows(false));
        assertEquals(1023, board.rows[39].filledMask);
        board.removeFullRows(true);
        assertEquals(1, board.rows[39].filledMask);
        assertEquals(0, board.rows[38].filledMask);
        assertEquals(1, board.heights[0]);
        assertEquals(0, board.heights[1]);
    }

    @Test
    public void insertRowPushesInAtTheBottomAndKeepsSolidRowsUnder() {
        Board board = new Board();
        fill(board, 39, 1);
        assertTrue(board.insertRow((short) 2047, false));
        assertTrue(board.insertRow((short) 0x3FE, false));
        assertEquals(2047, board.rows[39].filledMask);
        assertEquals(0x3FE, board.rows[38].filledMask);
        assertEquals(1, board.rows[37].filledMask);
        // Column 0 is taken in rows 39 and 37 but not 38, so its height is 40 − 37 = 3. Column 5's
        // topmost cell is in row 38, giving 2.
        assertEquals(3, board.heights[0]);
        assertEquals(2, board.heights[5]);
    }

    @Test
    public void insertRowRefusesWhenTheTopRowIsTaken() {
        Board board = new Board();
        fill(board, 0, 1);
        assertFalse(board.insertRow((short) 0x3FE, false));
        assertEquals(0, board.rows[39].filledMask);
    }
}
