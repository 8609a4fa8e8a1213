/*
 * Plays game types 0, 1 and 2 through Phone to their ends and checks the results stage each one
 * opens. Marathon (type 0) ends when the stack tops out and keeps its score as the first high
 * score. Ultra (type 1) ends when its clock runs out. Sprint (type 2) ends at forty rows and shows
 * its time. Each test drives the program only by key presses and by advance(), which moves the
 * program's clock on, and reads the result back through ArrayOps and the stage on top.
 */
import static org.junit.Assert.*;

import com.nttdocomo.ui.Display;

import org.junit.After;
import org.junit.Test;

public class GameTest {

    /**
     * Stopping after each test ends the game thread so no loop outlives its test.
     */
    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    @Test
    public void marathonEndsWhenTheStackTopsOutAndKeepsItsRecord() throws Exception {
        CombatController game = Phone.toGame(0);
        assertEquals(0, game.world.kind);
        // Key 2 drops pieces until the player reaches state 5, with at most 40 presses so a stack
        // that never tops out cannot hang the test.
        for (int i = 0; i < 40 && Phone.player().state != 5; i++) {
            Phone.press(Display.KEY_2);
        }
        assertEquals(2, Phone.player().kind);
        assertTrue(game.boards[0].filled);
        // 3100 ms of program time takes the ended game on to its results stage, which is slot 13
        // for marathon.
        Phone.advance(3100);
        Stage results = Phone.stage();
        assertEquals(13, results.slot);
        int score = Phone.player().score;
        assertTrue(score > 0);
        // The new score becomes highScores[0], is shown as text in resource 17, and resource 9 is
        // visible.
        assertEquals(score, ArrayOps.game.scene.options.highScores[0]);
        assertEquals("" + score, ArrayOps.toString(((TileLayer) ArrayOps.fetch(17, results.resources)).text));
        assertTrue(((Drawable) ArrayOps.fetch(9, results.resources)).visible);
        // a second game below the record marks nothing
        Phone.press(Display.KEY_1);
        // Key 1 from the results and then 4600 ms run through the count into a new marathon, the
        // same wait that toGame uses.
        Phone.advance(4600);
        for (int i = 0; i < 40 && Phone.player().state != 5; i++) {
            Phone.press(Display.KEY_2);
        }
        // Zeroing the score before the end keeps it below the record, so highScores[0] must stay
        // as it was and resource 9 stays hidden.
        Phone.player().score = 0;
        Phone.advance(3100);
        assertEquals(13, Phone.stage().slot);
        assertFalse(((Drawable) ArrayOps.fetch(9, Phone.stage().resources)).visible);
        assertEquals(score, ArrayOps.game.scene.options.highScores[0]);
    }

    @Test
    public void ultraEndsWhenItsTimeIsUpAndItsClockCountsDown() throws Exception {
        CombatController game = Phone.toGame(1);
        Phone.advance(30000);
        // After 30 s the clock reads 1:30, counting down from two minutes, so 91 s more takes it
        // past zero.
        assertEquals("1:30", ArrayOps.toString(game.clockLabel.text));
        Phone.advance(91000);
        // Outcome 2 goes with the TIME UP label, and its results are in slot 14.
        assertEquals(2, Phone.player().outcome);
        assertEquals("TIME UP", ArrayOps.toString(game.outcomeLabel.text));
        Phone.advance(3100);
        assertEquals(14, Phone.stage().slot);
    }

    @Test
    public void sprintEndsAtFortyRowsWithItsTime() throws Exception {
        CombatController game = Phone.toGame(2);
        // The sprint clock counts up from 0:00.
        assertEquals("0:00", ArrayOps.toString(game.clockLabel.text));
        // Changed under the program's lock so the loop never sees the board half set: 38 rows
        // done, and rows 38 and 39 full but for column 9 (mask 1 << 9).
        synchronized (ArrayOps.lock) {
            Phone.player().lines = 38;
            Phone.fillRow(39, 1 << 9);
            Phone.fillRow(38, 1 << 9);
        }
        // The upright long piece fills column 9 of both rows, which brings lines to 40 and ends
        // the sprint with outcome 1.
        Phone.dropLongPieceRight();
        Phone.advance(400);
        assertEquals(40, Phone.player().lines);
        assertEquals(1, Phone.player().outcome);
        Phone.advance(3100);
        Stage results = Phone.stage();
        assertEquals(15, results.slot);
        // The results show the player's clock as the program itself formats it, and resource 7 is
        // visible.
        assertEquals(ArrayOps.toString(ArrayOps.format(Phone.player().clock)),
                ArrayOps.toString(((TileLayer) ArrayOps.fetch(17, results.resources)).text));
        assertTrue(((Drawable) ArrayOps.fetch(7, results.resources)).visible);
    }
}
