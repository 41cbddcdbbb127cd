/*
 * An animation player on a sheet (Animation), and, in its static members, the three tile-map
 * layers (0 background, 1 main, 2 front) of a level.
 *
 * Player: setAnim(anim, loops) starts an animation that plays loops times (-1 forever, 0 ends at
 * once); asking again for the animation that is still playing lets it run on. advance(ms)
 * (callers pass the frame time) advances it, paint() draws its current frame at (x, y) on MathUtil.graphics,
 * mirrored by flip (bit 1 x, bit 2 y). anim is the animation, animFrame the frame within it; when
 * the loops have run out it stays on the last frame and isFinished() is true, as it is at once
 * for an animation the sheet does not define.
 *
 * Tile layers: setViewport gives the screen size and the tile size in pixels. A layer comes from
 * three pack entries (level pack entries 3-5 for layer 0, 6-8 for layer 1, 9-11 for layer 2) and a
 * tileset sheet; setup and setupWithMode load the same way, and the other values they take are not
 * used:
 *   entry 1: short columns, rows   (little-endian)
 *   entry 2: columns * rows x short, row by row: the tileset frame of each cell, -1 for none
 *   entry 3: not read (may be empty)
 * setCamera(layer, x, y) sets the layer's camera (its top-left pixel on the screen), which
 * getCameraX(layer) and getCameraY(layer) give back; layerWidth and layerHeight give its size in
 * pixels. drawLayer draws the cells in view on g, or on MathUtil.graphics when g is null.
 * clearSlot has nothing to refresh, since cells are drawn straight from the data.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite {
    private static int viewWidth;
    private static int viewHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int[] columns = new int[3];
    private static int[] rows = new int[3];
    private static int[] cameraX = new int[3];
    private static int[] cameraY = new int[3];
    private static byte[][] cells = new byte[3][];
    private static Animation[] tilesets = new Animation[3];

    Animation sheet;
    int x;
    int y;
    int flip;
    int anim;
    int animFrame;
    private int loops;
    private int played;
    private int time;

    Sprite() {
    }

    Sprite(Animation sheet, int x, int y) {
        this.sheet = sheet;
        this.x = x;
        this.y = y;
    }

    final void setSheet(Animation sheet) {
        this.sheet = sheet;
    }

    final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    final void setAnim(int anim, int loops) {
        if (anim != this.anim || isFinished()) {
            this.anim = anim;
            this.loops = loops;
            played = 0;
            animFrame = 0;
            time = 0;
        }
    }

    final boolean isFinished() {
        return loops >= 0 && played >= loops || getFrameCount() == 0;
    }

    final int getFrameCount() {
        return sheet.frameCount(anim);
    }

    final void setFrame(int frame) {
        animFrame = frame;
        time = 0;
    }

    // The sheet frame shown now, -1 for an animation the sheet does not define.
    final int getFrame() {
        return getFrameCount() == 0 ? -1 : sheet.frameIndex(anim, animFrame);
    }

    // Advances by ms milliseconds.
    final void advance(int ms) {
        time += ms;
        while (!isFinished() && time >= sheet.anims[anim][4 * animFrame + 3]) {
            time -= sheet.anims[anim][4 * animFrame + 3];
            if (++animFrame == getFrameCount()) {
                played++;
                animFrame = isFinished() ? animFrame - 1 : 0;
            }
        }
    }

    final void paint() {
        sheet.drawFrame(MathUtil.graphics, anim, animFrame, x, y, flip);
    }

    // ---- tile layers ----

    static void setViewport(int width, int height, int tileW, int tileH) {
        viewWidth = width;
        viewHeight = height;
        tileWidth = tileW;
        tileHeight = tileH;
    }

    static void setup(int layer, byte[] size, byte[] tiles, byte[] unread, Animation tileset, boolean b, int i, int j, int k) {
        columns[layer] = MathUtil.readShort(size, 0);
        rows[layer] = MathUtil.readShort(size, 2);
        cells[layer] = tiles;
        tilesets[layer] = tileset;
    }

    static void setupWithMode(int layer, byte[] size, byte[] tiles, byte[] unread, Animation tileset, int mode, int i, int j, int k) {
        setup(layer, size, tiles, unread, tileset, false, i, j, k);
    }

    static void release(int layer) {
        cells[layer] = null;
        tilesets[layer] = null;
    }

    static void setCamera(int layer, int x, int y) {
        cameraX[layer] = x;
        cameraY[layer] = y;
    }

    static int getCameraX(int layer) {
        return cameraX[layer];
    }

    static int getCameraY(int layer) {
        return cameraY[layer];
    }

    static int layerWidth(int layer) {
        return columns[layer] * tileWidth;
    }

    static int layerHeight(int layer) {
        return rows[layer] * tileHeight;
    }

    static void clearSlot(int layer) {
    }

    static void drawLayer(Graphics g, int layer) {
        for (int r = Math.max(0, cameraY[layer] / tileHeight); r < rows[layer] && r * tileHeight < cameraY[layer] + viewHeight; r++) {
            for (int c = Math.max(0, cameraX[layer] / tileWidth); c < columns[layer] && c * tileWidth < cameraX[layer] + viewWidth; c++) {
                int tile = MathUtil.readShort(cells[layer], 2 * (r * columns[layer] + c));
                if (tile >= 0) {
                    tilesets[layer].drawImage(g != null ? g : MathUtil.graphics, tile, c * tileWidth - cameraX[layer], r * tileHeight - cameraY[layer], 0);
                }
            }
        }
    }
}
