/*
 * Checks how an Animation used as a font wraps, measures and draws text. startDevice installs a
 * MicroEmulator device with no UI, so the default Font can report string widths, and builds the
 * shared font sheet. The tests use wordWidth, the width of "aaa bbb", as the wrap width, so that
 * line fits exactly and adding " ccc" does not.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class AnimationTest {
    static Animation font;
    static int wordWidth;

    // Font metrics need an emulated device.
    @BeforeClass
    public static void startDevice() throws Exception {
        // Each member is built once, and each getter returns it, so every call for one part gets
        // the same object.
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent component = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return null;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, AnimationTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // No frames or animations; palettes 0 white and 1 yellow.
        font = SpriteTest.sheet(0, 0, 2, 0xFFFF, 0xFFFF, 0xFF00, 0xFFFF);
        font.setCharMap(new short[0]);
        wordWidth = Font.getDefaultFont().stringWidth("aaa bbb");
    }

    @Test
    public void wrapsAtTheLastSpaceThatFitsAndAtNewlines() {
        String s = "\\1aaa bbb ccc\nd";
        short[] lines = font.layoutText(s, wordWidth, 0);
        // The expected array holds the line count (3), then the start and end offset of each line
        // in s: 0-9 is "\1aaa bbb", 10-13 is "ccc" with the space at 9 dropped, and 14-15 is "d"
        // after the newline at 13. The "\1" prefix must take no width, or the first line would not
        // fit.
        assertArrayEquals(new short[] {3, 0, 9, 10, 13, 14, 15}, java.util.Arrays.copyOf(lines, 7));
        assertEquals("\\1aaa bbb\nccc\nd", font.wrapText(s, wordWidth));
        // A run with no space is not broken, even when it is wider than wordWidth, so the count is
        // 1.
        assertEquals(1, font.layoutText("aaaaaaaaaaaaaaaaaaaa", wordWidth, 0)[0]);
    }

    @Test
    public void measuresTheWidestLineAndTheLineCount() {
        font.setText("aaa bbb\nc");
        assertEquals(wordWidth, Animation.textWidth());
        // Each of the two lines takes lineHeight + 1.
        assertEquals(2 * (font.lineHeight + 1), Animation.textHeight());
    }

    @Test
    public void drawsOnlyTheAskedLinesInTheStyleSetBeforeThem() {
        final StringBuffer drawn = new StringBuffer();
        // The stub records every drawn char as char, x, y and the colour in effect, in hex.
        Graphics g = new Graphics() {
            int color;

            public void setColor(int c) {
                color = c;
            }

            public int getColor() {
                return color;
            }

            public void setFont(Font f) {
            }

            public void drawChar(char c, int x, int y, int anchor) {
                drawn.append(c).append(x).append(',').append(y).append(',').append(Integer.toHexString(color)).append(' ');
            }
        };
        String s = "\\1a\nb";
        font.drawLayoutText(g, s, font.layoutText(s, 100, 0), 10, 20, 1, 5, Graphics.TOP | Graphics.LEFT);
        // Only "b" is drawn, at the given origin. It is yellow, so the "\1" on the skipped first
        // line still sets the colour.
        assertEquals("b10,20,ffffff00 ", drawn.toString());
    }
}
