// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package com.nttdocomo.ui;

/** A screen the application draws itself and that receives keypad events. */
public abstract class Canvas extends Frame {
    public abstract void paint(Graphics g);

    /** Keypad events: type is Display.KEY_PRESSED_EVENT or KEY_RELEASED_EVENT, param the key. */
    public void processEvent(int type, int param) { }

    /** Runs the host's repaint hook; without one, paints at once into Display.getScreen(). */
    public void repaint() {
        Runnable hook = Display.repaintHook;
        if (hook != null) {
            hook.run();
            return;
        }
        Image screen = Display.getScreen();
        synchronized (screen) {
            paint(screen.getGraphics());
        }
    }

    public int getWidth() { return Display.DISPLAY_WIDTH; }
    public int getHeight() { return Display.DISPLAY_HEIGHT; }
}
