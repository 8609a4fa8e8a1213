/*
 * Checks that a BigNum built from an int, byte or short reads back as its decimal digits, and that
 * adding one text to another joins them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BigNumTest {

    @Test
    public void numbersBecomeTheirDigitsAndTextsJoin() {
        assertEquals("1234", ArrayOps.toString(new BigNum(1234)));
        assertEquals("-7", ArrayOps.toString(new BigNum((byte) -7)));
        assertEquals("0", ArrayOps.toString(new BigNum((short) 0)));
        BigNum joined = ArrayOps.text("Level ").add(new BigNum(12));
        assertEquals("Level 12", ArrayOps.toString(joined));
        assertEquals(ArrayOps.text("Level 12"), joined);
        // Equality compares whole texts, so a shorter prefix is unequal.
        assertFalse(ArrayOps.text("Level 1").equals(joined));
    }
}
