/*
 * Checks the yes/no question stage. Quitting and clearing the records each ask first, a name too
 * wide for its line is cut and ends with a dot, and the download screen changes its soft key and
 * status as each try fails or hangs.
 */
import static org.junit.Assert.*;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;

import org.junit.After;
import org.junit.Test;

public class QuestionTest {

    @After
    public void tearDown() throws Exception {
        // Clearing doja.sourceURL keeps one test's download address from reaching the next test.
        Phone.stop();
        System.clearProperty("doja.sourceURL");
    }

    private static Object object(int index) {
        return ArrayOps.fetch(index, Phone.stage().resources);
    }

    @Test
    public void quitAsksFirstWithItsAnswersBetweenTheMarks() throws Exception {
        Phone.toMenu();
        Phone.press(Display.KEY_6);
        // Key 6 on the menu opens the question (stage state 5), which names the application and
        // offers the answer commands 51 and 48.
        assertEquals(5, Phone.stage().state);
        assertEquals("Tetris", ArrayOps.toString(((TileLayer) object(5)).text));
        assertEquals(51, ((ContainerWidget) object(8)).command);
        assertEquals(48, ((ContainerWidget) object(9)).command);
        Segment font = ((TileLayer) object(10)).font;
        // The answers are centred as one block on a 192-pixel line, with the left mark 9 pixels
        // before the wider answer and the right mark 11 pixels after it. For an answer 60 wide,
        // left is (192 - 60) / 2 - 9 = 57 and the right mark is at 57 + 60 + 11 = 128.
        int wider = Math.max(ArrayOps.textWidth((BigNum) object(22), font), ArrayOps.textWidth((BigNum) object(23), font));
        int left = (192 - wider) / 2 - 9;
        assertEquals(left, ((Drawable) object(13)).originX);
        assertEquals(left + wider + 11, ((Drawable) object(12)).originX);
        // Key 2 declines, and the menu comes back in slot 21, ready for keys.
        Phone.press(Display.KEY_2);
        assertEquals(21, Phone.stage().slot);
        assertEquals(5, Phone.stage().subState);
        // The flag is reset so that only the accept below can set it: key 6 asks again and key 1
        // accepts and ends the application.
        IApplication.terminated = false;
        Phone.press(Display.KEY_6);
        Phone.press(Display.KEY_1);
        assertTrue(IApplication.terminated);
    }

    @Test
    public void clearRecordsAsksFirst() throws Exception {
        Phone.toMenu();
        // A record is planted so that clearing it can be seen.
        ArrayOps.game.scene.options.highScores[0] = 500;
        Phone.press(Display.KEY_5);
        Phone.press(Display.KEY_SELECT);
        assertEquals(5, Phone.stage().state);
        // Accepting sets the first high score to 0 and goes back to the settings screen, state 7.
        Phone.press(Display.KEY_1);
        assertEquals(0, ArrayOps.game.scene.options.highScores[0]);
        assertEquals(7, Phone.stage().state);
    }

    @Test
    public void aLongNameIsShortenedWithADot() throws Exception {
        Phone.toMenu();
        synchronized (ArrayOps.lock) {
            // A question stage built directly in slot 12, with the long name in its buffer, is
            // opened on top of the menu under the lock.
            Stage question = new Stage((byte) 12, 20, 21, 22, 23, 51, 48, true, 1, 0, 0, 5);
            question.buffer = ArrayOps.text("A name far too long for the line of this question   ");
            ArrayOps.open(question, true);
        }
        Phone.waitFrames(10);
        TileLayer name = (TileLayer) object(5);
        String shown = ArrayOps.toString(name.text);
        // The name is cut to fit its layer and ends with a dot. One more character before the dot
        // would be too wide, so the cut keeps as much as fits.
        assertTrue(shown, shown.startsWith("A name far") && shown.endsWith("."));
        assertTrue(ArrayOps.textWidth(name.text, name.font) <= name.width);
        assertTrue(ArrayOps.textWidth(ArrayOps.text(shown.substring(0, shown.length() - 1) + "x."), name.font) > name.width);
    }

    @Test
    public void theDownloadScreenAnswersEachState() throws Exception {
        Phone.start();
        InputScreen screen = (InputScreen) Phone.stage();
        // Before any try, the status is 103 and the screen waits for a key.
        assertEquals(103, ArrayOps.downloadStatus(ArrayOps.game.scene));
        assertTrue(screen.awaitingInput);
        // Port 9 on the loopback address refuses, so the try fails to status 102 and soft key 2
        // offers Retry.
        System.setProperty("doja.sourceURL", "http://127.0.0.1:9/");
        Phone.press(Display.KEY_SOFT2);
        for (int i = 0; i < 100 && !screen.awaitingInput; i++) {
            Phone.waitFrames(5);
        }
        assertEquals(102, ArrayOps.downloadStatus(ArrayOps.game.scene));
        assertEquals("Retry", ArrayOps.toString(screen.secondSoftKey.text));
        // A server socket that accepts but never answers keeps the next try open: no key is
        // awaited, the soft key is empty and the status is 0.
        java.net.ServerSocket silent = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        System.setProperty("doja.sourceURL", "http://127.0.0.1:" + silent.getLocalPort() + "/");
        Phone.press(Display.KEY_SOFT2);
        assertFalse(screen.awaitingInput);
        assertEquals("", ArrayOps.toString(screen.secondSoftKey.text));
        assertEquals(0, ArrayOps.downloadStatus(ArrayOps.game.scene));
        // Writing the data the program would have downloaded lets it go on to slot 25.
        Phone.seedData(10);
        Phone.waitFrames(10);
        assertEquals(25, Phone.stage().slot);
        silent.close();
    }
}
