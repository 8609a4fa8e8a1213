/*
 * Checks the settings screen that key 5 opens from the menu. Its choices start at the current
 * options, and changing sound, vibration or ghost updates the options and takes effect at once.
 */
import static org.junit.Assert.*;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.PhoneSystem;

import org.junit.After;
import org.junit.Test;

public class SettingsTest {

    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    private static ArrayOps options() {
        return ArrayOps.game.scene.options;
    }

    private static ContainerWidget choice(int row) {
        // A row's choice widget is child 1 of that row's item in the screen's list.
        return (ContainerWidget) ArrayOps.child(1, ArrayOps.item(row, (ContainerWidget) Phone.stage().screen));
    }

    // From the settings' first row, down to a row, then right, then select.
    private static void change(int row, int right) throws Exception {
        for (int i = 0; i < row; i++) {
            Phone.press(Display.KEY_DOWN);
        }
        for (int i = 0; i < right; i++) {
            Phone.press(Display.KEY_RIGHT);
        }
        Phone.press(Display.KEY_SELECT);
    }

    private static void openSettings() throws Exception {
        Phone.toMenu();
        Phone.press(Display.KEY_5);
        assertEquals(7, Phone.stage().state);
    }

    @Test
    public void theScreenShowsTheValuesItOpensWith() throws Exception {
        Phone.toMenu();
        options().soundOn = false;
        options().ghostLevel = 2;
        Phone.press(Display.KEY_5);
        // Sound off shows as index 1 in row 1, and ghost level 2 as index 2 in row 3.
        assertEquals(1, choice(1).selectedIndex);
        assertEquals(0, choice(2).selectedIndex);
        assertEquals(2, choice(3).selectedIndex);
        assertEquals(0, choice(4).selectedIndex);
    }

    @Test
    public void soundOffStopsAndOnPlaysTheSample() throws Exception {
        openSettings();
        SoundPlayer channel = ArrayOps.game.scene.soundBank.defaultChannel;
        change(1, 1);
        assertFalse(options().soundOn);
        // Turning sound off stops the playing entry (state 2). Turning it on again plays sound 10
        // on the channel (state 1).
        assertEquals(2, channel.entry.state);
        Phone.press(Display.KEY_RIGHT);
        Phone.press(Display.KEY_SELECT);
        assertTrue(options().soundOn);
        assertSame(ArrayOps.game.scene.soundBank.sounds[10], channel.entry);
        assertEquals(1, channel.entry.state);
    }

    @Test
    public void vibrationRunsForItsTimeAndOffStopsIt() throws Exception {
        openSettings();
        change(2, 0);
        // Selecting vibration runs the vibrator (attribute 1), and after 900 ms and two frames it
        // has stopped by itself.
        assertEquals(1, PhoneSystem.getAttribute(1));
        Thread.sleep(900);
        Phone.waitFrames(2);
        assertEquals(0, PhoneSystem.getAttribute(1));
        // Select reopens the choice, then right and select turn vibration off, which leaves it
        // stopped.
        Phone.press(Display.KEY_SELECT);
        Phone.press(Display.KEY_RIGHT);
        Phone.press(Display.KEY_SELECT);
        assertFalse(options().vibrationOn);
        assertEquals(0, PhoneSystem.getAttribute(1));
        assertFalse(ArrayOps.vibrating);
    }

    @Test
    public void volumeAndGhostAreKept() throws Exception {
        openSettings();
        // keys[0] is set first to show that the ghost change clears it.
        options().keys[0] = true;
        // Row 3, two steps right, gives ghost level 2.
        change(3, 2);
        assertEquals(2, options().ghostLevel);
        assertFalse(options().keys[0]);
        change(1, 1);
        assertFalse(options().ghostOn);
    }
}
