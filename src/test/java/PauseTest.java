/*
 * Folds the phone (attribute 2 set to 0) during a marathon and checks that the game clock and the
 * falling piece stand still while it is folded. After unfolding, the game waits in a pause stage
 * until key 1 resumes it.
 */
import static org.junit.Assert.*;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.PhoneSystem;

import org.junit.After;
import org.junit.Test;

public class PauseTest {

    @After
    public void tearDown() throws Exception {
        // Unfolds again so a failed test does not leave the next one folded.
        PhoneSystem.setAttribute(2, 1);
        Phone.stop();
    }

    @Test
    public void foldingPausesTheGameAndItGoesOnWhereItStopped() throws Exception {
        CombatController game = Phone.toGame(0);
        // A fresh piece at row 21 lets its fall be measured row by row.
        Movement piece = Phone.piece(2, 4, 21);
        PhoneSystem.setAttribute(2, 0);
        Phone.waitPaused(true);
        assertTrue(Phone.app.paused);
        int clock = Phone.player().clock;
        int row = piece.y;
        Thread.sleep(1500);
        assertEquals(clock, Phone.player().clock);
        assertEquals(row, piece.y);
        PhoneSystem.setAttribute(2, 1);
        Phone.waitPaused(false);
        Phone.waitFrames(10);
        assertFalse(Phone.app.paused);
        assertEquals(6, game.subState);
        assertEquals(6, Phone.stage().slot);
        int since = Phone.player().clock - clock;
        // Less than 100 ms of game time passes across the fold, although 1.5 s of real time did.
        assertTrue(since < 100);
        Phone.press(Display.KEY_1);
        // Key 1 takes the game from the pause (subState 6, slot 6) back to subState 5.
        assertEquals(5, game.subState);
        Phone.advance(1000);
        // One second of program time makes the piece fall exactly one row, and the clock moves on
        // by about that second.
        assertEquals(row + 1, piece.y);
        assertTrue(Phone.player().clock - clock >= 1000 && Phone.player().clock - clock < 1500);
    }
}
