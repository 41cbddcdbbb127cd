import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/*
 * MenuLayout's table format (pack "/7": entries of an 8-byte header and a body sized by type) and
 * the list cursor.
 */
public class MenuLayoutTest {

    // values, each as size little-endian bytes
    private static void le(ByteArrayOutputStream out, int size, int... values) {
        for (int v : values) {
            for (int i = 0; i < size; i++) {
                out.write(v >> 8 * i);
            }
        }
    }

    private static void header(ByteArrayOutputStream out, int type, int x, int y) {
        le(out, 1, type);
        le(out, 2, 0, x, y);
        le(out, 1, 0);
    }

    // Opens a pack that holds the table as its one entry, as the menu layout reads it
    private static void openTable(ByteArrayOutputStream table) {
        byte[] t = table.toByteArray();
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        le(pack, 4, 1, t.length);
        pack.write(t, 0, t.length);
        MathUtil.openResource(new ByteArrayInputStream(pack.toByteArray()));
        MenuLayout.reset();
    }

    @Test
    public void tableEntriesAreSizedByTypeAndSpriteEntryKeepsSignedFrame() {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        header(table, 201, 10, 20);
        le(table, 2, 50, 60);
        le(table, 1, 1, 2, 3, 0, 0);
        // 205: sheet 0, no still frame (-1), animation 1, then slide offsets (5, -6) and no loop
        header(table, 205, 30, 40);
        le(table, 1, 0, -1, 1, 0, 0, 0, 0, 0);
        le(table, 2, 0, 0, 5, -6, -1);
        header(table, 208, 0, 77);
        le(table, 1, 0);
        openTable(table);
        // frames 30 x 30 and 20 x 10; animation 1 shows frame 1
        ByteArrayOutputStream sheet = new ByteArrayOutputStream();
        le(sheet, 2, 2, 30, 30, 0, 0, 20, 10, 0, 0, 2, 1, 0, 0, 0, 100, 1, 1, 0, 0, 100, 0);
        Animation sprite = new Animation();
        sprite.load(sheet.toByteArray(), 0);
        MenuLayout.setSprite(0, sprite);
        MenuLayout.loadTable(0);
        assertEquals(20, MenuLayout.getEntryYRaw(0, 0));
        assertEquals(35, MenuLayout.entryX(0, 1));
        assertEquals(34, MenuLayout.entryY(0, 1));
        assertEquals(20, MenuLayout.frameWidthOf(0, 1));
        assertEquals(10, MenuLayout.frameHeightOf(0, 1));
        assertEquals(77, MenuLayout.getEntryYRaw(0, 2));
    }

    @Test
    public void cursorSkipsDisabledItemsAndWrapsOnlyWhenAsked() {
        MenuLayout.setItems(-1, new int[] {10, 11 | Integer.MIN_VALUE, 12}, 2);
        GameWorld.keysDown = 2304; // down
        MenuLayout.moveCursor(false);
        assertEquals(12, MenuLayout.currentItem());
        assertEquals(1, MenuLayout.windowStart);
        MenuLayout.moveCursor(false);
        assertEquals(12, MenuLayout.currentItem());
        MenuLayout.moveCursor(true);
        assertEquals(10, MenuLayout.currentItem());
        assertEquals(0, MenuLayout.windowStart);
        GameWorld.keysDown = 1028; // up
        MenuLayout.moveCursor(true);
        assertEquals(12, MenuLayout.currentItem());
        assertEquals(1, MenuLayout.windowStart);
        MenuLayout.moveCursor(true);
        assertEquals(10, MenuLayout.currentItem());
        GameWorld.keysDown = 0;
    }

    @Test
    public void enteringAListOfThirteenRowsDoesNotOverrunTheRowStates() {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        header(table, 208, 0, 0);
        le(table, 1, 0);
        // each row: a row sprite entry (203, no idle animation) and its text entry (204)
        for (int k = 0; k < 13; k++) {
            header(table, 203, 369, 20 * k);
            le(table, 2, 0, -1);
            le(table, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            header(table, 204, 369, 20 * k);
            le(table, 2, 270, 20);
            le(table, 1, 0, 0, 1, 1, 0);
            le(table, 2, 0, 0, 0, -1);
        }
        openTable(table);
        MenuLayout.loadTable(0);
        MenuLayout.setItems(-1, new int[13], 13);
        MenuLayout.enterEntry(-1, 0, 0);
    }

    @Test
    public void aCursorAtTheEndOfAShorterListGoesBackToTheFirstItem() {
        // a saved cursor equal to the item count
        MenuLayout.savedCursors[0] = 3;
        MenuLayout.setItems(0, new int[] {10, 11, 12}, 3);
        assertEquals(10, MenuLayout.currentItem());
        // the last item, the one under the cursor, removed with keepOrder
        MenuLayout.setItems(0, new int[] {10, 11, 12, 13}, 2);
        assertEquals(2, MenuLayout.windowStart);
        MenuLayout.removeItem(13, true);
        assertEquals(10, MenuLayout.currentItem());
        assertEquals(0, MenuLayout.windowStart);
        MenuLayout.savedCursors[0] = 0;
    }
}
