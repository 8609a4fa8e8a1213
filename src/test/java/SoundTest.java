/*
 * Checks the sound bank with 100 ms sounds. The default channel loops its entry, a sample played
 * on it runs to its end and stops, and with sound off a new sound leaves the channel as it was.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class SoundTest {

    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    @Test
    public void loopingSoundRestartsAndAFinishedOneHandsOver() throws Exception {
        Phone.start();
        Phone.seedData(100);
        Phone.launch();
        SoundBank bank = ArrayOps.game.scene.soundBank;
        SoundPlayer channel = bank.defaultChannel;
        Thread.sleep(350);
        // After 350 ms the looping 100 ms entry has restarted, so its time is under 100 ms again.
        assertTrue(channel.entry.looping);
        assertEquals(1, channel.entry.state);
        assertTrue(channel.presenter.getCurrentTime() < 100);
        synchronized (ArrayOps.lock) {
            // Sound 10 replaces the looping entry with a sample that ends in state 2.
            ArrayOps.playSound((byte) 10, bank);
        }
        SoundPlayer sample = channel.entry;
        for (long end = System.currentTimeMillis() + Phone.BOUND; sample.state != 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(1);
        }
        assertEquals(2, sample.state);
        ArrayOps.game.scene.options.soundOn = false;
        synchronized (ArrayOps.lock) {
            ArrayOps.playSound((byte) 3, bank);
        }
        // With sound off, playing sound 3 leaves the channel's entry unchanged.
        assertSame(sample, channel.entry);
    }
}
