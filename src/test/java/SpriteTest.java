/*
 * Tests Sprite's animation timing and its tile-layer drawing against a small hand-built sheet.
 * Each sprite test steps a Sprite's clock with advance and reads its frame and finish state. The
 * layer test lays out a grid of frame numbers, sets a camera and checks the rectangles drawn
 * through a Recorder.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class SpriteTest {
    // Sheet data from 16-bit values (the format in Animation's comment).
    static Animation sheet(int... values) {
        // Two bytes per value, written at offset 2 * i, then loaded from offset 0.
        byte[] data = new byte[2 * values.length];
        for (int i = 0; i < values.length; i++) {
            MathUtil.writeShort(data, 2 * i, (short) values[i]);
        }
        Animation sheet = new Animation();
        sheet.load(data, 0);
        return sheet;
    }

    // Frame 0 is 30 x 30 and frame 1 is 30 x 20; animation 0 shows them 100 ms each; palette 0 is
    // opaque red.
    static final Animation SHEET = sheet(2, 30, 30, 0, 0, 30, 20, 0, 0, 1, 2, 0, 0, 0, 100, 1, 0, 0, 100, 1, 0, 0xFFFF);

    // Records the rectangles filled.
    static class Recorder extends Graphics {
        StringBuffer rects = new StringBuffer();
        int color;

        public void setColor(int c) {
            color = c;
        }

        public int getColor() {
            return color;
        }

        public void fillRect(int x, int y, int w, int h) {
            rects.append(x + "," + y + "," + w + "," + h + " ");
        }
    }

    @Test
    public void playsItsLoopsThenStaysOnTheLastFrame() {
        Sprite s = new Sprite(SHEET, 0, 0);
        s.setAnim(0, 2);
        s.advance(150);
        // Setting the same animation again leaves it running, so frame 1 reached at 150 ms is
        // kept.
        s.setAnim(0, 2);
        assertEquals(1, s.animFrame);
        s.advance(200);
        assertFalse(s.isFinished());
        // Two loops of 200 ms end at 400 ms, and 350 + 100 passes that.
        s.advance(100);
        assertTrue(s.isFinished());
        assertEquals(1, s.animFrame);
    }

    @Test
    public void loopsForeverWithMinusOne() {
        Sprite s = new Sprite(SHEET, 0, 0);
        s.setAnim(0, -1);
        // Looping with no end, 1050 ms in a 200 ms cycle lands 50 ms in, which is frame 0.
        s.advance(1050);
        assertFalse(s.isFinished());
        assertEquals(0, s.animFrame);
    }

    @Test
    public void anAnimationTheSheetLacksFinishesAtOnce() {
        Sprite s = new Sprite(SHEET, 0, 0);
        s.setAnim(7, -1);
        assertTrue(s.isFinished());
        assertEquals(-1, s.getFrame());
    }

    @Test
    public void drawsTheTilesInViewFromTheLayerData() {
        byte[] size = new byte[4];
        MathUtil.writeShort(size, 0, (short) 3);
        MathUtil.writeShort(size, 2, (short) 2);
        byte[] cells = new byte[12];
        // Cells -1 draw nothing; with 30-px cells and the camera at x 30, only cell (2,0) shows
        // frame 1 at x 30 and cell (1,1) shows frame 0 at (0, 30).
        short[] frames = {0, -1, 1, 1, 0, -1};
        for (int i = 0; i < 6; i++) {
            MathUtil.writeShort(cells, 2 * i, frames[i]);
        }
        Sprite.setViewport(60, 60, 30, 30);
        Sprite.setup(1, size, cells, new byte[0], SHEET, false, 16, 0, 0);
        Sprite.setCamera(1, 30, 0);
        Recorder g = new Recorder();
        Sprite.drawLayer(g, 1);
        assertEquals(90, Sprite.layerWidth(1));
        assertEquals(60, Sprite.layerHeight(1));
        assertEquals(30, Sprite.getCameraX(1));
        assertEquals("30,0,30,20 0,30,30,30 ", g.rects.toString());
    }
}
