/*
 * Reads small test packs through MathUtil: raw byte entries, typed entries returned as short
 * arrays or byte matrices, text banks mapped to numeric ids, and the errors raised for malformed
 * or absent packs.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** The pack format that MathUtil reads (the data of every job comes through it). */
public class PackFormatTest {
    @Test
    public void tokensBecomeBytesAndSkippedEntriesAreEmpty() {
        MathUtil.openPack("/t1");
        byte[] b = MathUtil.readResource(0);
        byte[] want = {1, -1, -1, 0x01, 0x2C, -1, -1, 0, 1, 0x11, 0x70, 0, 3, 'H', (byte) 0xC3, (byte) 0xA9, 0x0A, 0x0B};
        assertArrayEquals(want, b);
        // A skipped entry reads back as a zero-length array, not null.
        assertEquals(0, MathUtil.readResource(1).length);
        MathUtil.closePack();
    }

    @Test
    public void typedEntriesComeBackAsTheirArrays() {
        MathUtil.openPack("/t1");
        assertArrayEquals(new short[] {1, -2, 300}, (short[]) MathUtil.getResource(2));
        byte[][] m = (byte[][]) MathUtil.getResource(3);
        assertEquals(3, m.length);
        assertArrayEquals(new byte[] {1, 2}, m[0]);
        // An empty row keeps its place inside the matrix, so m has three rows and the middle one
        // has length 0.
        assertEquals(0, m[1].length);
        assertArrayEquals(new byte[] {3}, m[2]);
        MathUtil.closePack();
    }

    @Test
    public void textBanksFillTheirIds() {
        // Loads text bank 4 of the pack; getText then answers by id, and an id with no text gives
        // the empty string.
        MathUtil.loadText("/t1", 4);
        assertEquals("Seven", MathUtil.getText(9007));
        assertEquals("Nine\nlines", MathUtil.getText(9009));
        assertEquals("", MathUtil.getText(9008));
    }

    @Test
    public void brokenPacksNameTheLine() {
        try {
            MathUtil.openPack("/t2");
            fail("data before the first entry");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("line 2") >= 0);
        }
        try {
            MathUtil.openPack("/t3");
            fail("entries out of order");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("line 5") >= 0);
        }
        try {
            MathUtil.openPack("/t9");
            fail("missing pack");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("not found") >= 0);
        }
    }
}
