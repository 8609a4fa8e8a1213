/*
 * Checks the first stage after a fresh start: an input screen ready for keys, drawn with its
 * page's yellow title. Soft key 1 then moves on to slot 25, the title stays on the screen, and a
 * host layer is set.
 */
import static org.junit.Assert.*;

import com.nttdocomo.ui.Display;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    @Test
    public void firstScreenIsDrawnFromItsPageAndTakesKeys() throws Exception {
        Phone.start();
        Stage first = Phone.stage();
        assertTrue(first instanceof InputScreen);
        assertEquals(5, first.subState);
        // the title of page 20, yellow, is on the screen
        assertTrue(Phone.count(0xFFE040, 0, 70, 240, 21) > 20);
        Phone.press(Display.KEY_SOFT1);
        assertEquals(25, Phone.stage().slot);
        assertTrue(Phone.count(0xFFE040, 0, 70, 240, 21) > 20);
        assertNotNull(ArrayOps.game.scene.hostLayer);
    }
}
