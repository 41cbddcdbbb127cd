/*
 * Stand-in for the promotion ("more games") module, an outside ad service that cannot be had here.
 * It is not the real module: it shows its message as plain text on a dark screen, keeps the "more
 * games" entry and the end-of-game promotion open, and lets any key action or a tap close its screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class TouchRouter {
    static String message;
    static boolean tapped;

    // Called once by the MIDlet with the canvas and its size.
    public static void init(MIDlet midlet, Object canvas, int width, int height) {
        message = null;
        tapped = false;
    }

    // True: the main menu keeps its "more games" entry and top-left button.
    public static boolean isVisible() {
        return true;
    }

    // True: the end of the last level opens the promotion screen (state 23).
    public static boolean isActive() {
        return true;
    }

    public static void setMessage(String text, int flags) {
        message = text;
        tapped = false;
    }

    // The promotion screen closes on any key action or a tap.
    public static boolean isSelected(int action) {
        boolean selected = action != 0 || tapped;
        tapped = false;
        return selected;
    }

    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 640, 360);
        g.setColor(0xFFFFFF);
        if (message != null) {
            g.drawString(message, 320, 180, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    public static void drawIcon(Graphics g, Image icon, int x, int y, int anchor) {
        if (icon != null) {
            g.drawImage(icon, x, y, anchor);
        }
    }

    public static void press(int x, int y) {
    }

    public static void release(int x, int y) {
        tapped = true;
    }

    public static void drag(int x, int y) {
    }
}
