/*
 * A sprite sheet, and the bitmap font of the game (fonts are sheets). The art is missing, so a
 * frame is a plain rectangle in the colour of the current palette, and text is drawn with the
 * MIDP system font in that colour.
 *
 * Sheet data (a pack entry, read by load from the given offset; short is 16 bits and int 32 bits,
 * both little-endian):
 *   short frameCount; frameCount x { short width, height, pivotX, pivotY }
 *   short animCount;  animCount x { short length; length x { short frame, dx, dy, ms } }
 *   short paletteCount; paletteCount x { int argb }
 * A frame's top-left corner is drawn at (x + pivotX, y + pivotY); a frame of an animation adds
 * (dx, dy) and is shown for ms milliseconds (at least 1). Flags bit 1 mirrors a frame in x, bit 2
 * in y (pivot and offsets then count from the other side). A palette is one colour: alpha 0 draws
 * nothing (use 0x00FF00FF, which GameWorld's recolouring treats as background), any other alpha
 * draws opaque; a palette the sheet does not have is 0x00FF00FF. loadPalette(p, data) replaces
 * the colour of palette p with the int in data. An animation the sheet does not define has no
 * frames: it draws nothing and a Sprite playing it is finished at once.
 *
 * Text: style n (setStyle, or a backslash and the digit n inside the text) draws in the RGB of
 * palette n. A line pitch is lineHeight + lineSpacing + 1. layoutText gives { lineCount, start0,
 * end0, start1, end1, ... }, breaking at '\n' and at the last space before a line grows wider than
 * width (its third argument is not used); wrapText puts those breaks into the string as '\n'.
 * setText measures a text for the static textHeight() and textWidth(). Anchors are
 * the Graphics ones (0 is TOP | LEFT).
 *
 * Frames are drawn on demand and glyphs are not needed, so buildFrame, flush, setOption and
 * prepare have nothing to do; setCharMap and copyFrom make a sheet a font by setting lineHeight.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Animation {
    private static final Font FONT = Font.getDefaultFont();
    private static final int[] NONE = new int[0];
    private static int pos;
    private static int textWidth;
    private static int textHeight;

    // 4 values per frame: width, height, pivotX, pivotY.
    private int[] frames;
    // Per animation, 4 values per frame: frame, dx, dy, ms.
    int[][] anims;
    private int[] colors;
    int palette;
    int lineHeight;
    int lineSpacing;

    final void load(byte[] data, int offset) {
        pos = offset;
        frames = new int[4 * next(data)];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = next(data);
        }
        anims = new int[next(data)][];
        for (int a = 0; a < anims.length; a++) {
            anims[a] = new int[4 * next(data)];
            for (int i = 0; i < anims[a].length; i++) {
                anims[a][i] = next(data);
            }
        }
        colors = new int[next(data)];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = next(data) & 0xFFFF | next(data) << 16;
        }
    }

    private static int next(byte[] data) {
        pos += 2;
        return MathUtil.readShort(data, pos - 2);
    }

    final void setOption(boolean on) {
    }

    final void buildFrame(int palette, int a, int b, int c) {
    }

    final void flush() {
    }

    final void release() {
        frames = null;
        anims = null;
        colors = null;
    }

    final void loadPalette(int palette, byte[] data) {
        colors[palette] = MathUtil.readInt(data, 0);
    }

    final void setStyle(int palette) {
        this.palette = palette;
    }

    private int color(int palette) {
        return palette < colors.length ? colors[palette] : 0x00FF00FF;
    }

    // ---- frames and animations ----

    final int frameWidth(int frame) {
        return frames[4 * frame];
    }

    final int frameHeight(int frame) {
        return frames[4 * frame + 1];
    }

    final int getPivotX(int frame) {
        return frames[4 * frame + 2];
    }

    final int getPivotY(int frame) {
        return frames[4 * frame + 3];
    }

    private int[] anim(int anim) {
        return anim < anims.length ? anims[anim] : NONE;
    }

    final int frameCount(int anim) {
        return anim(anim).length / 4;
    }

    final int frameIndex(int anim, int i) {
        return anims[anim][4 * i];
    }

    final int getOffsetX(int anim, int i) {
        return anims[anim][4 * i + 1];
    }

    final int getOffsetY(int anim, int i) {
        return anims[anim][4 * i + 2];
    }

    final void drawFrame(Graphics g, int anim, int i, int x, int y, int flags) {
        int[] a = anim(anim);
        if (4 * i >= a.length) {
            return;
        }
        int dx = a[4 * i + 1];
        int dy = a[4 * i + 2];
        drawImage(g, a[4 * i], x + ((flags & 1) != 0 ? -dx : dx), y + ((flags & 2) != 0 ? -dy : dy), flags);
    }

    final void drawImage(Graphics g, int frame, int x, int y, int flags) {
        int c = color(palette);
        if (c >>> 24 == 0) {
            return;
        }
        int w = frameWidth(frame);
        int h = frameHeight(frame);
        int old = g.getColor();
        g.setColor(c);
        g.fillRect((flags & 1) != 0 ? x - getPivotX(frame) - w : x + getPivotX(frame), (flags & 2) != 0 ? y - getPivotY(frame) - h : y + getPivotY(frame), w, h);
        g.setColor(old);
    }

    // The frame's pixels (all in the palette colour) in buf, which must hold width * height.
    final int[] getPixels(int frame, int[] buf) {
        int c = color(palette);
        for (int i = frameWidth(frame) * frameHeight(frame) - 1; i >= 0; i--) {
            buf[i] = c;
        }
        return buf;
    }

    final Image getFrameImage(int frame) {
        return Image.createRGBImage(getPixels(frame, new int[frameWidth(frame) * frameHeight(frame)]), frameWidth(frame), frameHeight(frame), true);
    }

    // Mirrors the w x h pixels in place: flip bit 1 in x, bit 2 in y.
    static int[] transform(int[] px, int w, int h, int flip) {
        for (int i = 0; i < w * h; i++) {
            int x = (flip & 1) != 0 ? w - 1 - i % w : i % w;
            int j = ((flip & 2) != 0 ? h - 1 - i / w : i / w) * w + x;
            if (i < j) {
                int p = px[i];
                px[i] = px[j];
                px[j] = p;
            }
        }
        return px;
    }

    // ---- font ----

    final void setCharMap(short[] map) {
        lineHeight = FONT.getHeight();
    }

    final void copyFrom(Animation font) {
        lineHeight = font.lineHeight;
        lineSpacing = font.lineSpacing;
    }

    final void prepare() {
    }

    final int charWidth(char c) {
        return FONT.charWidth(c);
    }

    // A backslash and a digit select a style and take no room.
    private static boolean isEscape(String s, int i) {
        return s.charAt(i) == '\\' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1));
    }

    private int width(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            if (isEscape(s, i)) {
                i++;
            } else {
                w += charWidth(s.charAt(i));
            }
        }
        return w;
    }

    final short[] layoutText(String s, int width, int unused) {
        short[] lines = new short[2 * s.length() + 3];
        int start = 0;
        int space = -1;
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                addLine(lines, start, i);
                start = i + 1;
                space = -1;
                w = 0;
            } else if (isEscape(s, i)) {
                i++;
            } else {
                if (c == ' ') {
                    space = i;
                }
                w += charWidth(c);
                if (w > width && space > start) {
                    addLine(lines, start, space);
                    start = space + 1;
                    space = -1;
                    w = width(s, start, i + 1);
                }
            }
        }
        addLine(lines, start, s.length());
        return lines;
    }

    private static void addLine(short[] lines, int start, int end) {
        lines[2 * lines[0] + 1] = (short) start;
        lines[2 * lines[0] + 2] = (short) end;
        lines[0]++;
    }

    final String wrapText(String s, int width) {
        short[] lines = layoutText(s, width, 0);
        StringBuffer b = new StringBuffer();
        for (int k = 0; k < lines[0]; k++) {
            b.append(k > 0 ? "\n" : "").append(s.substring(lines[2 * k + 1], lines[2 * k + 2]));
        }
        return b.toString();
    }

    final void setText(String s) {
        short[] lines = layoutText(s, Integer.MAX_VALUE, 0);
        textWidth = 0;
        for (int k = 0; k < lines[0]; k++) {
            textWidth = Math.max(textWidth, width(s, lines[2 * k + 1], lines[2 * k + 2]));
        }
        textHeight = lines[0] * (lineHeight + lineSpacing + 1);
    }

    static int textHeight() {
        return textHeight;
    }

    // Width of the text given to setText.
    static int textWidth() {
        return textWidth;
    }

    final void drawString(Graphics g, String s, int x, int y, int anchor) {
        short[] lines = layoutText(s, Integer.MAX_VALUE, 0);
        drawLayoutText(g, s, lines, x, y, 0, lines[0], anchor);
    }

    // Draws lines first .. first + count - 1 of the layout; the anchor places that block.
    final void drawLayoutText(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor) {
        int last = Math.min(lines[0], first + count);
        int pitch = lineHeight + lineSpacing + 1;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= (last - first) * pitch / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= (last - first) * pitch;
        }
        int style = palette;
        int old = g.getColor();
        g.setFont(FONT);
        for (int k = 0; k < last; k++) {
            int from = lines[2 * k + 1];
            int to = lines[2 * k + 2];
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lx -= width(s, from, to) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx -= width(s, from, to);
            }
            for (int i = from; i < to; i++) {
                if (isEscape(s, i)) {
                    style = s.charAt(++i) - '0';
                } else if (k >= first) {
                    g.setColor(color(style));
                    g.drawChar(s.charAt(i), lx, y + (k - first) * pitch, Graphics.TOP | Graphics.LEFT);
                    lx += charWidth(s.charAt(i));
                }
            }
        }
        g.setColor(old);
    }
}
