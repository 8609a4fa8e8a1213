// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package com.nttdocomo.ui;

/**
 * The phone screen. Host hooks (not DoJa API): setRepaintHook, getScreen and
 * paintCurrent let a launcher or a test show and look at the current canvas.
 */
public class Display {
    public static final int KEY_0 = 0, KEY_1 = 1, KEY_2 = 2, KEY_3 = 3, KEY_4 = 4,
            KEY_5 = 5, KEY_6 = 6, KEY_7 = 7, KEY_8 = 8, KEY_9 = 9;
    public static final int KEY_ASTERISK = 10, KEY_POUND = 11;
    public static final int KEY_LEFT = 16, KEY_UP = 17, KEY_RIGHT = 18, KEY_DOWN = 19;
    public static final int KEY_SELECT = 20, KEY_SOFT1 = 21, KEY_SOFT2 = 22;
    public static final int KEY_PRESSED_EVENT = 0, KEY_RELEASED_EVENT = 1;
    public static final int DISPLAY_WIDTH = 240, DISPLAY_HEIGHT = 267;

    private static volatile Frame current;
    static volatile Runnable repaintHook;
    private static Image screen;

    Display() { }

    public static void setCurrent(Frame f) { current = f; }
    public static Frame getCurrent() { return current; }
    public static int getWidth() { return DISPLAY_WIDTH; }
    public static int getHeight() { return DISPLAY_HEIGHT; }

    /** Host hook: Canvas.repaint() runs this instead of painting by itself; null to unset. */
    public static void setRepaintHook(Runnable hook) { repaintHook = hook; }

    /** Host hook: the image that Canvas.repaint() paints into when no hook is set. */
    public static synchronized Image getScreen() {
        if (screen == null) screen = Image.createImage(DISPLAY_WIDTH, DISPLAY_HEIGHT);
        return screen;
    }

    /** Host hook: paints the current canvas, if any, into g; tells whether it did. */
    public static boolean paintCurrent(java.awt.Graphics2D g) {
        Frame f = current;
        if (!(f instanceof Canvas)) return false;
        java.awt.Graphics2D copy = (java.awt.Graphics2D) g.create();
        try {
            ((Canvas) f).paint(new Graphics(copy));
        } finally {
            copy.dispose();
        }
        return true;
    }
}
