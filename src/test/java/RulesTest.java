/*
 * Checks the rules of play in marathon. Moves and turns into walls or blocks are refused, and a
 * piece falls one row a second at the start and faster at level 10. A piece can be held only once
 * before it locks, a full row scores and clears, and a curve animator moves its listener between
 * keys.
 */
import static org.junit.Assert.*;

import com.nttdocomo.ui.Display;

import org.junit.After;
import org.junit.Test;

public class RulesTest {

    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    /**
     * Like Phone.piece, but with waitTime at 1 << 30 so the piece stays put while keys are
     * pressed.
     */
    private static Movement still(int d, int x, int y) {
        Movement m = Phone.piece(d, x, y);
        Phone.player().waitTime = 1 << 30;
        return m;
    }

    @Test
    public void aMoveOrTurnIntoAWallOrABlockIsRefused() throws Exception {
        Phone.toGame(0);
        Movement m = still(4, 4, 30);
        // Six presses left from column 4 stop at column 1, so the last three are refused by the
        // wall.
        for (int i = 0; i < 6; i++) {
            Phone.press(Display.KEY_4);
        }
        assertEquals(1, m.x);
        Board board = Phone.player().board;
        synchronized (ArrayOps.lock) {
            // A block in column 3 of the piece's row refuses the move right.
            Util.setCell(3, (byte) 7, board.rows[30]);
        }
        Phone.press(Display.KEY_6);
        assertEquals(1, m.x);
        Phone.press(Display.KEY_3);
        // Key 3 turns the piece to rotation 1.
        assertEquals(1, m.rotation);
        synchronized (ArrayOps.lock) {
            // Blocks fill rows 25 to 35 around the piece, leaving columns 0 to 2 of rows 29 to 31
            // open while it still fits, so a turn by key 3 or key 1 is refused.
            for (int y = 25; y < 36; y++) {
                for (int x = 0; x < 10; x++) {
                    if (ArrayOps.fits(board, m, m.x, m.y, m.rotation) && y >= 29 && y <= 31 && x <= 2) {
                        continue;
                    }
                    Util.setCell(x, (byte) 7, board.rows[y]);
                }
            }
        }
        Phone.press(Display.KEY_3);
        Phone.press(Display.KEY_1);
        assertEquals(1, m.rotation);
    }

    @Test
    public void aPieceFallsAtTheSpeedOfItsLevel() throws Exception {
        Phone.toGame(0);
        Phone.waitFrames(10);
        Movement m = Phone.piece(2, 4, 21);
        synchronized (ArrayOps.lock) {
            // A fall time of zero starts the measurement at the start of a row.
            Phone.player().fallTime = 0;
        }
        Phone.advance(1000);
        // One second at the starting level moves the piece one row, from 21 to 22.
        assertEquals(22, m.y);
        Phone.player().level = 10;
        Phone.advance(640);
        // At level 10, 640 ms moves it at least eight rows further.
        assertTrue(m.y >= 30);
    }

    @Test
    public void aPieceIsHeldOnlyOnceAndTheOneThatComesInIsDrawn() throws Exception {
        CombatController game = Phone.toGame(0);
        Movement first = Phone.player().piece;
        Phone.press(Display.KEY_0);
        // Key 0 holds the first piece and brings in a new one, which the piece layer draws, while
        // the first next box shows the next piece in the queue.
        assertSame(first, Phone.player().heldPiece);
        Movement second = Phone.player().piece;
        assertNotSame(first, second);
        assertSame(second, game.pieceLayer.piece);
        assertEquals(ArrayOps.peek(Phone.player(), 0), game.nextBoxes[0][0].piece.type);
        assertFalse(Phone.player().canHold);
        // A second hold before the piece locks does nothing.
        Phone.press(Display.KEY_0);
        assertSame(first, Phone.player().heldPiece);
        assertSame(second, Phone.player().piece);
        // with the next piece in, hold swaps it for the held one
        Phone.press(Display.KEY_2);
        // A hard drop and 600 ms bring in the next piece and allow hold again, which swaps the
        // held first piece back in at row 19.
        Phone.advance(600);
        Phone.press(Display.KEY_0);
        assertSame(first, Phone.player().piece);
        assertSame(first, game.pieceLayer.piece);
        assertEquals(19, first.y);
    }

    @Test
    public void aFullRowIsClearedAndCounted() throws Exception {
        CombatController game = Phone.toGame(0);
        synchronized (ArrayOps.lock) {
            // Row 39 is full but for columns 6 to 9 (mask 0x3C0), which the flat long piece at
            // column 7 fills.
            Phone.fillRow(39, 0x3C0);
        }
        Phone.piece(5, 7, 19);
        Phone.press(Display.KEY_2);
        assertEquals(1, Phone.player().lines);
        // The single scores 140 and shows SINGLE in resource 89.
        assertEquals(100 + 2 * 20, Phone.player().score);
        assertEquals("SINGLE", ArrayOps.toString(((TileLayer) ArrayOps.fetch(89, game.resources)).text));
        Phone.advance(400);
        // 400 ms later the cleared row has left the bottom row empty.
        assertEquals(0, Phone.player().board.rows[39].filledMask);
    }

    @Test
    public void aCurveMovesBetweenItsKeys() {
        CurveAnimator curve = new CurveAnimator(0);
        curve.params = new short[] {0, 2, 2, 0, 1, 0, 0, 0, 100, 0, 0, 50, 200};
        TileLayer target = new TileLayer(1);
        curve.listener = target;
        curve.listenerId = 1;
        curve.step(25, 25);
        assertEquals(13, target.originX);
        assertEquals(50, target.originY);
        curve.step(150, 125);
        assertEquals(50, target.originX);
        // Changing params[5] changes the result for the same 150 ms, from 50 to 25.
        curve.params[5] = 200;
        curve.step(150, 0);
        assertEquals(25, target.originX);
    }
}
