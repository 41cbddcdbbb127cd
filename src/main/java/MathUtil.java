/*
 * The engine under GameWorld: the 640x360 Canvas, its frame loop, and the static helpers the game
 * calls for drawing, fixed-point math, resource packs, text, the record store and vibration.
 *
 * Loop: start() runs a thread that, once per frame (at least 50 ms), stores the elapsed ms in
 * frameTime, counts frameCount, calls the update hook tick() and repaints; paint(Graphics) puts
 * the Graphics in graphics and calls the paint hook drawScreen(). hideNotify sets forceRedraw,
 * which asks for a full repaint (and makes the game pause); the next painted frame clears it.
 * pause() (pauseApp) holds the loop and hides the canvas; resume() (startApp) shows it again.
 *
 * Colours are ARGB. An alpha byte of 0 or 255 is opaque; any other alpha makes the next
 * rectangle fill translucent (MIDP has no alpha fill, so it is drawn as an ARGB image).
 *
 * Angles run from 0 to fullAngle (256) for a full turn: 0 points right (+x), 64 down (+y), 128
 * left. cos(a) and sin(a) give 256 times the x and the y part of angle a.
 *
 * Pack (a resource file such as "/6"; every int and short is little-endian):
 *   int count; int size[count]; then the entries, back to back in index order.
 * readResource(i) returns entry i as bytes; selectEntry(i) then readInt()/readBytes() read it as
 * a stream. readObject(i) decodes an entry written as one object:
 *   byte type; int n; then 0: n bytes (byte[]), 1: n shorts (short[]), 2: n ints (int[]),
 *   3: n rows, each an int n' and n' ints (int[][]).
 * String table (entry 0 of the text pack "/" + fileName(language); level texts use the same
 * layout): int n; int end[n], the cumulative end offset of each string; then the bytes of all
 * strings, decoded with the setEncoding encoding. String i is bytes end[i-1]..end[i] (end[-1] = 0).
 * Ids past the table give null; formatString fills the first "%s". loadLogo("/1", 0, 1) reads
 * entry 0 of "/1", a PNG, as the image getLogo returns. The record store keeps each record
 * ("MC2") as record 1 of the store of that name.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class MathUtil extends Canvas implements Runnable {
    static final int fullAngle = 256;

    static MIDlet midlet;
    private static Display display;
    private static MathUtil canvas;
    static Graphics graphics;
    static int frameTime;
    static int frameCount;
    static boolean forceRedraw;
    private static boolean running;
    private static boolean suspended;
    private static int color;
    private static Random random = new Random();
    private static byte[] pack;
    private static int pos;
    private static String encoding;
    private static String[] strings;
    private static Image logo;

    MathUtil(Object midlet, Object display) {
        MathUtil.midlet = (MIDlet) midlet;
        MathUtil.display = (Display) display;
        canvas = this;
    }

    // Update hook, called once per frame before the repaint.
    public abstract void tick() throws Exception;

    // Paint hook, called from paint(Graphics) with graphics set.
    abstract void drawScreen() throws Exception;

    // Starts the frame loop (GloftSAN2, once after construction).
    final void start() {
        running = true;
        new Thread(this).start();
    }

    // Shows the canvas and lets the loop run (GloftSAN2, on every startApp). On a resume the canvas
    // is current already and is told it is shown again (MicroEmulator's setCurrent of the current
    // canvas would hide it right after showing it).
    final void resume() {
        suspended = false;
        if (display.getCurrent() == this) {
            showNotify();
        } else {
            display.setCurrent(this);
        }
    }

    // Holds the loop and hides the canvas (GloftSAN2, pauseApp).
    static void pause() {
        suspended = true;
        canvas.hideNotify();
    }

    // Ends the loop and the MIDlet, once: notifyDestroyed may call destroyApp, which comes back here.
    static void exitGame() {
        if (running) {
            running = false;
            midlet.notifyDestroyed();
        }
    }

    public void run() {
        long last = System.currentTimeMillis();
        try {
            while (running) {
                long now = System.currentTimeMillis();
                frameTime = (int) (now - last);
                last = now;
                if (!suspended) {
                    frameCount++;
                    tick();
                    repaint();
                    serviceRepaints();
                }
                Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - now)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void paint(Graphics g) {
        graphics = g;
        try {
            drawScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }
        forceRedraw = false;
    }

    protected void hideNotify() {
        forceRedraw = true;
    }

    // The game has taken the interruption in hand (it opens its pause menu).
    static void clearForceRedraw() {
        forceRedraw = false;
    }

    // Boot-time setup: the game draws on the whole screen.
    static void initFramework() {
        canvas.setFullScreenMode(true);
    }

    // Drawing goes straight into the Canvas's Graphics, which MIDP double-buffers.
    static boolean useBackBuffer() {
        return false;
    }

    static Image getLogo() {
        return logo;
    }

    static int screenWidth() {
        return 640;
    }

    static int screenHeight() {
        return 360;
    }

    // ---- drawing, on graphics or on g ----

    static void setColor(int argb) {
        color = argb;
        graphics.setColor(argb);
    }

    static void fillRect(int x, int y, int w, int h) {
        fillRect(graphics, x, y, w, h);
    }

    // Opaque colours fill with g's own colour; a translucent one is used up by this fill.
    static void fillRect(Graphics g, int x, int y, int w, int h) {
        int alpha = color >>> 24;
        if (alpha == 0 || alpha == 255) {
            g.fillRect(x, y, w, h);
            return;
        }
        fillAlpha(g, color, x, y, w, h);
        color |= 0xFF000000;
    }

    // Horizontal bands from alpha topAlpha at the top to argb's own alpha at the bottom.
    static void fillRectAlpha(int x, int y, int w, int h, int argb, int topAlpha, int steps) {
        for (int i = 0; i < steps; i++) {
            int top = y + h * i / steps;
            int alpha = topAlpha + ((argb >>> 24) - topAlpha) * (i + 1) / steps;
            fillAlpha(graphics, alpha << 24 | argb & 0xFFFFFF, x, top, w, y + h * (i + 1) / steps - top);
        }
    }

    // Draws the fill as an ARGB image, which blends where drawRGB may not.
    private static void fillAlpha(Graphics g, int argb, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static void fillArc(int x, int y, int w, int h, int start, int arc) {
        graphics.fillArc(x, y, w, h, start, arc);
    }

    static void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        graphics.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    static void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        graphics.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void drawText(String s, int x, int y, int anchor) {
        graphics.drawString(s, x, y, anchor);
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    // Replaces g's clip (it does not intersect).
    static void clipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    // ---- math ----

    static int abs(int a) {
        return Math.abs(a);
    }

    static int min(int a, int b) {
        return Math.min(a, b);
    }

    // x part of angle a, times 256 (the cosine).
    static int cos(int a) {
        return (int) (256 * Math.cos(a * 2 * Math.PI / fullAngle));
    }

    // y part of angle a, times 256 (the sine).
    static int sin(int a) {
        return (int) (256 * Math.sin(a * 2 * Math.PI / fullAngle));
    }

    // Degrees to an angle.
    static int degreesToAngle(int degrees) {
        return degrees * fullAngle / 360;
    }

    // An angle to degrees.
    static int angleToDegrees(int a) {
        return a * 360 / fullAngle;
    }

    // Angle of the direction (dx, dy), 0 to fullAngle - 1.
    static int angleBetween(int dx, int dy) {
        int a = 0;
        // The first angle of the quarter turn whose direction reaches (|dx|, |dy|).
        while (a < fullAngle / 4 && (long) sin(a) * abs(dx) < (long) cos(a) * abs(dy)) {
            a++;
        }
        if (dx < 0) {
            a = fullAngle / 2 - a;
        }
        if (dy < 0) {
            a = fullAngle - a;
        }
        return a % fullAngle;
    }

    // value scaled by percent.
    static int percentOf(int value, int percent) {
        return value * percent / 100;
    }

    // Random int from lo to hi, both included.
    static int randomRange(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    static int nextRandom() {
        return random.nextInt();
    }

    // Non-zero when the segment (x1,y1)-(x2,y2) touches the rectangle (x, y, w, h).
    static int lineIntersectsRect(int x1, int y1, int x2, int y2, int x, int y, int w, int h) {
        if (Math.max(x1, x2) < x || Math.min(x1, x2) > x + w || Math.max(y1, y2) < y || Math.min(y1, y2) > y + h) {
            return 0;
        }
        // Otherwise it hits unless all four corners lie on one side of its line.
        int sides = 0;
        for (int i = 0; i < 4; i++) {
            long side = (long) (x2 - x1) * (y + (i & 1) * h - y1) - (long) (y2 - y1) * (x + (i >> 1) * w - x1);
            sides |= side > 0 ? 1 : side < 0 ? 2 : 3;
        }
        return sides == 3 ? 1 : 0;
    }

    // ---- resource packs ----

    static void openResource(String path) {
        openResource(MathUtil.class.getResourceAsStream(path));
    }

    static void openResource(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            pack = out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    static void closeResource() {
        pack = null;
    }

    // Moves the stream to the start of entry index and returns its size.
    static int selectEntry(int index) {
        pos = 4 + 4 * readInt(pack, 0);
        for (int i = 0; i < index; i++) {
            pos += readInt(pack, 4 + 4 * i);
        }
        return readInt(pack, 4 + 4 * index);
    }

    static int readInt() {
        pos += 4;
        return readInt(pack, pos - 4);
    }

    static void readBytes(byte[] buf, int off, int len) {
        System.arraycopy(pack, pos, buf, off, len);
        pos += len;
    }

    static byte[] readResource(int index) {
        byte[] data = new byte[selectEntry(index)];
        readBytes(data, 0, data.length);
        return data;
    }

    static Object readObject(int index) {
        selectEntry(index);
        return readArray(pack[pos++]);
    }

    private static Object readArray(int type) {
        int n = readInt();
        if (type == 0) {
            byte[] a = new byte[n];
            readBytes(a, 0, n);
            return a;
        }
        if (type == 1) {
            short[] a = new short[n];
            for (int i = 0; i < n; i++, pos += 2) {
                a[i] = readShort(pack, pos);
            }
            return a;
        }
        if (type == 2) {
            int[] a = new int[n];
            for (int i = 0; i < n; i++) {
                a[i] = readInt();
            }
            return a;
        }
        int[][] a = new int[n][];
        for (int i = 0; i < n; i++) {
            a[i] = (int[]) readArray(2);
        }
        return a;
    }

    static void collectGarbage() {
        System.gc();
    }

    // Reads entry index of the pack at path as the logo image; flag (always 1) is not used.
    static void loadLogo(String path, int index, int flag) {
        openResource(path);
        byte[] data = readResource(index);
        closeResource();
        logo = Image.createImage(data, 0, data.length);
    }

    // ---- text ----

    // Name of the text pack of a language: "0" for language 0.
    static String fileName(int language) {
        return String.valueOf(language);
    }

    static void setEncoding(String name) {
        encoding = name;
    }

    // Loads the string table from entry index of the pack at path.
    static void loadStrings(String path, int index) throws IOException {
        openResource(path);
        selectEntry(index);
        strings = new String[readInt()];
        int base = pos + 4 * strings.length;
        for (int i = 0, from = 0; i < strings.length; i++) {
            int to = readInt();
            strings[i] = new String(pack, base + from, to - from, encoding);
            from = to;
        }
        closeResource();
    }

    // null when the table has no string id.
    static String getString(int id) {
        return id < strings.length ? strings[id] : null;
    }

    // Puts value in place of the first "%s" in s.
    static String formatString(String s, String value) {
        int i = s.indexOf("%s");
        return i < 0 ? s : s.substring(0, i) + value + s.substring(i + 2);
    }

    // ---- record store and byte buffers (little-endian) ----

    static void saveRecord(String name, byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    static byte[] loadRecord(String name) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static void putByte(byte[] buf, int off, byte v) {
        buf[off] = v;
    }

    static byte readByte(byte[] buf, int off) {
        return buf[off];
    }

    static void writeShort(byte[] buf, int off, short v) {
        buf[off] = (byte) v;
        buf[off + 1] = (byte) (v >> 8);
    }

    static short readShort(byte[] buf, int off) {
        return (short) (buf[off] & 0xFF | buf[off + 1] << 8);
    }

    static void writeInt(byte[] buf, int off, int v) {
        writeShort(buf, off, (short) v);
        writeShort(buf, off + 2, (short) (v >> 16));
    }

    static int readInt(byte[] buf, int off) {
        return readShort(buf, off) & 0xFFFF | readShort(buf, off + 2) << 16;
    }

    static void triggerFeedback(int ms) {
        display.vibrate(ms);
    }
}
