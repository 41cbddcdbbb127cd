/*
 * Tests MathUtil against byte input built by hand. The helper le writes little-endian values, cat
 * joins arrays, and pack lays them out as a resource: a 4-byte entry count, a 4-byte length for
 * each entry, then the entry bodies. The resource tests either feed such a pack straight to
 * MathUtil or write it to a classpath file. The remaining tests call the math and record-store
 * helpers directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/*
 * MathUtil's pack and string table formats, angles, random range, line test and record store.
 */
public class MathUtilTest {

    // values, each as size little-endian bytes
    private static byte[] le(int size, int... values) {
        byte[] b = new byte[size * values.length];
        for (int i = 0; i < b.length; i++) {
            // Byte i holds byte i % size of value i / size, low byte first; for example, le(2,
            // 300) gives {44, 1}.
            b[i] = (byte) (values[i / size] >> 8 * (i % size));
        }
        return b;
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private static byte[] pack(byte[]... entries) {
        // For example, pack({7, 8, 9}) is the count 1, the length 3, then the three bytes, 11
        // bytes in all.
        byte[] b = le(4, entries.length);
        for (byte[] e : entries) {
            b = cat(b, le(4, e.length));
        }
        return cat(b, cat(entries));
    }

    @Test
    public void readsPackEntriesStreamsAndObjects() {
        // The typed entries start with a type byte and a 4-byte element count. Type 0 holds bytes
        // and type 1 holds 2-byte shorts. Type 3 holds rows, each with its own 4-byte length, so
        // here there is a row {-70000} and then an empty row.
        MathUtil.openResource(new ByteArrayInputStream(pack(
                new byte[] {7, 8, 9},
                cat(le(4, 5), "abc".getBytes()),
                cat(le(1, 0), le(4, 2), le(1, -1, 4)),
                cat(le(1, 1), le(4, 2), le(2, -2, 300)),
                cat(le(1, 3), le(4, 2), le(4, 1, -70000), le(4, 0)))));
        assertArrayEquals(new byte[] {7, 8, 9}, MathUtil.readResource(0));
        // After selectEntry, readInt and readBytes read entry 1 in order: first the int 5, then
        // "abc".
        MathUtil.selectEntry(1);
        assertEquals(5, MathUtil.readInt());
        byte[] abc = new byte[3];
        MathUtil.readBytes(abc, 0, 3);
        assertEquals("abc", new String(abc));
        assertArrayEquals(new byte[] {-1, 4}, (byte[]) MathUtil.readObject(2));
        assertArrayEquals(new short[] {-2, 300}, (short[]) MathUtil.readObject(3));
        int[][] rows = (int[][]) MathUtil.readObject(4);
        assertArrayEquals(new int[] {-70000}, rows[0]);
        assertEquals(0, rows[1].length);
    }

    @Test
    public void loadsStringTableFromPackPath() throws Exception {
        byte[] text = "PlayVersion %s \u00fc".getBytes("UTF-8");
        // The file sits beside the compiled test class, in the default package, so the path
        // "/mathutil-test.pack" finds it at the classpath root.
        File file = new File(new File(MathUtilTest.class.getResource("MathUtilTest.class").toURI()).getParentFile(), "mathutil-test.pack");
        FileOutputStream out = new FileOutputStream(file);
        // The table is a string count of 2, then each string's end offset, then UTF-8 text. "Play"
        // ends at 4, and the second string runs from there to the end.
        out.write(pack(new byte[1], cat(le(4, 2, 4, text.length), text)));
        out.close();
        MathUtil.setEncoding("UTF-8");
        MathUtil.loadStrings("/mathutil-test.pack", 1);
        file.delete();
        assertEquals("Play", MathUtil.getString(0));
        assertEquals("Version 1.2 \u00fc", MathUtil.formatString(MathUtil.getString(1), "1.2"));
        assertNull(MathUtil.getString(2));
    }

    @Test
    public void anglesRunOverAQuarterOf256() {
        // A full turn is 256 steps and results are scaled so that 1.0 is 256; for example, 64
        // steps is a quarter turn.
        assertEquals(256, MathUtil.cos(0));
        assertEquals(256, MathUtil.sin(64));
        assertEquals(-256, MathUtil.cos(128));
        assertEquals(128, MathUtil.degreesToAngle(180));
        assertEquals(90, MathUtil.angleToDegrees(64));
        assertEquals(32, MathUtil.angleBetween(10, 10));
        assertEquals(64, MathUtil.angleBetween(0, 10));
        assertEquals(96, MathUtil.angleBetween(-10, 10));
        assertEquals(224, MathUtil.angleBetween(10, -10));
    }

    @Test
    public void randomRangeIncludesBothBounds() {
        int lo = 0, hi = 0;
        // The bounds start at 0, inside the range, and 1000 draws make it almost certain that both
        // ends turn up.
        for (int i = 0; i < 1000; i++) {
            int r = MathUtil.randomRange(-2, 2);
            lo = Math.min(lo, r);
            hi = Math.max(hi, r);
        }
        assertEquals(-2, lo);
        assertEquals(2, hi);
    }

    @Test
    public void lineHitsRectOnlyWhenItCrossesOrTouches() {
        assertTrue(MathUtil.lineIntersectsRect(-5, 5, 15, 5, 0, 0, 10, 10) != 0);
        // A zero-length segment inside the rectangle still counts as a hit.
        assertTrue(MathUtil.lineIntersectsRect(5, 5, 5, 5, 0, 0, 10, 10) != 0);
        assertEquals(0, MathUtil.lineIntersectsRect(8, -5, 15, 2, 0, 0, 10, 10));
        assertEquals(0, MathUtil.lineIntersectsRect(-9, 0, -1, 20, 0, 0, 10, 10));
    }

    @Test
    public void recordIsAddedThenReplaced() throws Exception {
        // A Headless emulator has to exist before MIDletBridge can return it to take the in-memory
        // record store.
        new Headless();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager());
        MathUtil.saveRecord("MC2", new byte[] {1, 2});
        // The second save replaces the first record rather than adding to it, so only {3} loads.
        MathUtil.saveRecord("MC2", new byte[] {3});
        assertArrayEquals(new byte[] {3}, MathUtil.loadRecord("MC2"));
    }
}
