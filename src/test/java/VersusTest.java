/*
 * Checks versus play, game type 3, where the program plays side 1. That side places pieces by
 * itself, and rows the player clears arrive on its board as garbage. When it tops out, the game
 * ends and the player's win is recorded.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class VersusTest {

    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    private static ArrayOps computer() {
        return ArrayOps.game.scene.world.cursors[1].owner;
    }

    /**
     * Counts the filled cells of all 40 rows, using the low 10 bits of each row's mask, one bit
     * per column.
     */
    private static int taken(Board board) {
        int n = 0;
        for (int y = 0; y < 40; y++) {
            n += Integer.bitCount(board.rows[y].filledMask & 1023);
        }
        return n;
    }

    @Test
    public void sideOnePlacesItsPiecesWithoutTheKeypad() throws Exception {
        Phone.toGame(3);
        assertEquals(1, ArrayOps.game.scene.world.cursors[1].side);
        // Waits up to 40 half-seconds for at least 12 cells, three four-cell pieces' worth.
        for (int i = 0; i < 40 && taken(computer().board) < 12; i++) {
            Phone.advance(500);
        }
        assertTrue(taken(computer().board) >= 12);
        assertTrue(computer().board.boardLimit < 40);
    }

    @Test
    public void rowsClearedOnOneSideComeInOnTheOther() throws Exception {
        Phone.toGame(3);
        synchronized (ArrayOps.lock) {
            Phone.fillRow(39, 1 << 9);
            Phone.fillRow(38, 1 << 9);
            Phone.fillRow(37, 1 << 9);
        }
        Phone.dropLongPieceRight();
        // Clearing three rows sends 2 rows of garbage.
        assertEquals(3, Phone.player().lines);
        assertEquals(2, Phone.player().sent);
        int before = taken(computer().board);
        // Each second of program time lets garbage come in, until none is left.
        for (int i = 0; i < 10 && computer().garbage > 0; i++) {
            Phone.advance(1000);
        }
        assertEquals(0, computer().garbage);
        // At least 18 more cells arrive, two rows of 9 with one hole each, and the bottom row has
        // 9 cells filled.
        assertTrue(taken(computer().board) >= before + 18);
        assertEquals(9, Integer.bitCount(computer().board.rows[39].filledMask & 1023));
    }

    @Test
    public void aSideThatTopsOutEndsTheGame() throws Exception {
        Phone.toGame(3);
        synchronized (ArrayOps.lock) {
            Board board = computer().board;
            // Rows 18 to 39 are full but for column 9, and boardLimit is moved to row 18 to match,
            // so the computer's next pieces top out.
            for (int y = 18; y < 40; y++) {
                for (int x = 0; x < 9; x++) {
                    Util.setCell(x, (byte) 7, board.rows[y]);
                }
            }
            board.boardLimit = 18;
        }
        for (int i = 0; i < 10 && computer().state != 5; i++) {
            Phone.advance(1000);
        }
        assertEquals(2, computer().kind);
        // The player's outcome 3 and FINISH in resource 20 follow the computer's top-out. The
        // versus results are in slot 16, show the player's lines, and count one win in
        // highScores[6].
        assertEquals(3, Phone.player().outcome);
        TileLayer word = (TileLayer) ArrayOps.fetch(20, Phone.stage().resources);
        assertTrue(word.visible);
        assertEquals("FINISH", ArrayOps.toString(word.text));
        Phone.advance(3100);
        Stage results = Phone.stage();
        assertEquals(16, results.slot);
        assertEquals("" + Phone.player().lines, ArrayOps.toString(((TileLayer) ArrayOps.fetch(17, results.resources)).text));
        assertTrue(((Drawable) ArrayOps.fetch(21, results.resources)).visible);
        assertFalse(((Drawable) ArrayOps.fetch(22, results.resources)).visible);
        assertEquals(1, ArrayOps.game.scene.options.highScores[6]);
    }
}
