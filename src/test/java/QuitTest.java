/*
 * Checks the saved record. Settings changed and a high score set are written when the application
 * quits and are read back on the next launch. A record whose first byte is another save version is
 * ignored.
 */
import static org.junit.Assert.*;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;

import java.io.DataOutputStream;

import javax.microedition.io.Connector;

import org.junit.After;
import org.junit.Test;

public class QuitTest {

    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    @Test
    public void quitWritesTheRecordThatTheNextStartReads() throws Exception {
        Phone.toMenu();
        // In settings, down to row 1 and right once turns sound off.
        Phone.press(Display.KEY_5);
        Phone.press(Display.KEY_DOWN);
        Phone.press(Display.KEY_RIGHT);
        Phone.press(Display.KEY_SELECT);
        // The score is set directly, then soft key 1 leaves the settings screen.
        ArrayOps.game.scene.options.highScores[4] = 1234;
        Phone.press(Display.KEY_SOFT1);
        IApplication.terminated = false;
        Phone.press(Display.KEY_6);
        Phone.press(Display.KEY_1);
        assertTrue(IApplication.terminated);
        assertEquals(2, Phone.stage().state);
        // The record in store 0 is 64 bytes long.
        assertEquals(64, ArrayOps.recordSize(ArrayOps.storeFor((byte) 0)));
        // launch, unlike start, keeps the scratchpad, so the new program reads the record just
        // written.
        Phone.launch();
        ArrayOps options = ArrayOps.game.scene.options;
        assertFalse(options.soundOn);
        assertTrue(options.vibrationOn);
        assertEquals(1234, options.highScores[4]);
        assertEquals(3, ArrayOps.game.scene.settings.language);
    }

    @Test
    public void aRecordOfAnotherVersionIsIgnored() throws Exception {
        Phone.start();
        DataOutputStream out = Connector.openDataOutputStream("scratchpad:///0");
        // A 64-byte record, one version byte and 63 zeros, is the same size the program writes.
        out.writeByte(ArrayOps.saveVersion + 1);
        out.write(new byte[63]);
        out.close();
        Phone.launch();
        // Sound stays at its default, on, which shows that nothing of the record was taken.
        assertTrue(ArrayOps.game.scene.options.soundOn);
    }
}
