/*
 * Checks the main menu reached through Phone.toMenu. Up and down move its selection and wrap at
 * both ends, select opens the chosen screen and soft key 1 comes back, a digit opens its own
 * entry, and a hidden stage closes.
 */
import static org.junit.Assert.*;

import com.nttdocomo.ui.Display;

import org.junit.After;
import org.junit.Test;

public class MenuTest {

    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    private static ContainerWidget list() {
        return (ContainerWidget) Phone.stage().screen;
    }

    @Test
    public void keypadMovesTheChoiceAndSelectOpensItsScreen() throws Exception {
        Phone.toMenu();
        // The menu is the stage in slot 21, with six rows and the first one selected.
        assertEquals(21, Phone.stage().slot);
        assertEquals(6, list().childCount);
        assertEquals(0, list().selectedIndex);
        Phone.press(Display.KEY_DOWN);
        assertEquals(1, list().selectedIndex);
        // The selected row is also the scene's focus.
        assertSame(list().children[1], ArrayOps.game.scene.focus);
        Phone.press(Display.KEY_UP);
        // Up from row 0 wraps to row 5, and down from row 5 wraps back to row 0.
        Phone.press(Display.KEY_UP);
        assertEquals(5, list().selectedIndex);
        Phone.press(Display.KEY_DOWN);
        assertEquals(0, list().selectedIndex);
        Phone.press(Display.KEY_UP);
        Phone.press(Display.KEY_UP);
        // Two ups from row 0 select row 4, and its screen opens with stage state 7, the state the
        // settings screen has in SettingsTest.
        Phone.press(Display.KEY_SELECT);
        assertEquals(7, Phone.stage().state);
        Phone.press(Display.KEY_SOFT1);
        assertEquals(21, Phone.stage().slot);
    }

    @Test
    public void digitPicksItsEntryAndRowFiveGivesWay() throws Exception {
        Phone.toMenu();
        ContainerWidget rowFive = (ContainerWidget) list().children[5];
        assertEquals(45, rowFive.command);
        // Key 4 opens the options stage in slot 10 with game type 3, whatever row is selected.
        Phone.press(Display.KEY_4);
        assertEquals(10, Phone.stage().slot);
        assertEquals(3, ArrayOps.game.scene.options.gameType);
    }

    @Test
    public void aStageThatIsHiddenCloses() throws Exception {
        Phone.toMenu();
        Stage menu = Phone.stage();
        synchronized (ArrayOps.lock) {
            // Hiding the menu stage closes it at once: it goes to subState 8 and is detached from
            // its parent.
            ArrayOps.setVisible(false, menu);
        }
        assertEquals(8, menu.subState);
        assertNull(menu.parent);
    }
}
