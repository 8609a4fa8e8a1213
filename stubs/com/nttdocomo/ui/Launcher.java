// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package com.nttdocomo.ui;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import javax.swing.*;

/**
 * The host (not DoJa API): runs an i-appli on the desktop, in a window at twice
 * the phone's size, or without one when headless.
 * Usage: java com.nttdocomo.ui.Launcher [ApplicationClass]   (default Tetris)
 */
public final class Launcher {
    private static final int SCALE = 2;

    private Launcher() { }

    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "Tetris";
        System.out.println("Keys: arrows = LEFT/UP/RIGHT/DOWN, Enter/Space = SELECT, 0-9 = KEY_0..KEY_9,"
                + " * = ASTERISK, # or / = POUND,\n      F1 or q = SOFT1, F2 or w = SOFT2,"
                + " F5 = fold/unfold the phone; closing the window ends the application.");
        // The class must extend IApplication and have a no-argument constructor; constructing it
        // makes it IApplication.getCurrentApp() before start() runs.
        IApplication app = (IApplication) Class.forName(name).getDeclaredConstructor().newInstance();
        IApplication.setExitHook(() -> System.exit(0));
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println("Headless: running " + name + " without a window.");
        } else {
            // The window and the repaint hook exist before start(), so the first repaint() already
            // reaches Swing; start() itself runs on the main thread, not the event thread.
            SwingUtilities.invokeAndWait(() -> showWindow(app, name));
        }
        app.start();
    }

    private static void showWindow(IApplication app, String title) {
        JFrame frame = new JFrame(title);
        BufferedImage screen = new BufferedImage(Display.DISPLAY_WIDTH, Display.DISPLAY_HEIGHT,
                BufferedImage.TYPE_INT_RGB);
        JComponent view = new JComponent() {
            private static final long serialVersionUID = 1L;

            protected void paintComponent(java.awt.Graphics g) {
                java.awt.Graphics2D sg = screen.createGraphics();
                try {
                    Display.paintCurrent(sg);
                } finally {
                    sg.dispose();
                }
                ((java.awt.Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                // Nearest-neighbour scaling turns each phone pixel into a sharp 2 by 2 block.
                g.drawImage(screen, 0, 0, screen.getWidth() * SCALE, screen.getHeight() * SCALE, null);
            }
        };
        view.setPreferredSize(new Dimension(Display.DISPLAY_WIDTH * SCALE, Display.DISPLAY_HEIGHT * SCALE));
        view.setFocusable(true);
        view.addKeyListener(new Keys());
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                app.terminate();
                System.exit(0);
            }
        });
        Display.setRepaintHook(view::repaint);
        // The view is also redrawn about every 33 ms, so the window stays current even if the
        // application never calls repaint().
        new javax.swing.Timer(1000 / 30, e -> view.repaint()).start();
        frame.getContentPane().add(view);
        frame.pack();
        frame.setResizable(false);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        view.requestFocusInWindow();
    }

    /** Desktop keys to keypad events; a held key (auto-repeat) sends one press. */
    private static final class Keys extends KeyAdapter {
        private final Map<Integer, Integer> down = new HashMap<Integer, Integer>();

        public void keyPressed(KeyEvent e) {
            int code = e.getKeyCode();
            int key = code == KeyEvent.VK_F5 ? -1 : keypad(e);
            if ((code != KeyEvent.VK_F5 && key < 0) || down.containsKey(code)) return;
            // F5 is stored with key -1, so its release sends no keypad event.
            down.put(code, key);
            if (code == KeyEvent.VK_F5) {
                int fold = PhoneSystem.getAttribute(PhoneSystem.DEV_FOLDING);
                PhoneSystem.setAttribute(PhoneSystem.DEV_FOLDING, fold == PhoneSystem.ATTR_FOLDING_OPEN
                        ? PhoneSystem.ATTR_FOLDING_CLOSE : PhoneSystem.ATTR_FOLDING_OPEN);
            } else {
                send(Display.KEY_PRESSED_EVENT, key);
            }
        }

        public void keyReleased(KeyEvent e) {
            Integer key = down.remove(e.getKeyCode());
            if (key != null && key.intValue() >= 0) {
                send(Display.KEY_RELEASED_EVENT, key.intValue());
            }
        }

        private static void send(int type, int key) {
            Frame f = Display.getCurrent();
            if (f instanceof Canvas) ((Canvas) f).processEvent(type, key);
        }

        private static int keypad(KeyEvent e) {
            int code = e.getKeyCode();
            if (e.getKeyChar() == '*') return Display.KEY_ASTERISK;
            if (e.getKeyChar() == '#') return Display.KEY_POUND;
            if (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) return code - KeyEvent.VK_0;
            if (code >= KeyEvent.VK_NUMPAD0 && code <= KeyEvent.VK_NUMPAD9) return code - KeyEvent.VK_NUMPAD0;
            switch (code) {
                case KeyEvent.VK_LEFT: return Display.KEY_LEFT;
                case KeyEvent.VK_UP: return Display.KEY_UP;
                case KeyEvent.VK_RIGHT: return Display.KEY_RIGHT;
                case KeyEvent.VK_DOWN: return Display.KEY_DOWN;
                case KeyEvent.VK_ENTER: case KeyEvent.VK_SPACE: return Display.KEY_SELECT;
                case KeyEvent.VK_MULTIPLY: case KeyEvent.VK_ASTERISK: return Display.KEY_ASTERISK;
                case KeyEvent.VK_NUMBER_SIGN: case KeyEvent.VK_SLASH: case KeyEvent.VK_DIVIDE:
                    return Display.KEY_POUND;
                case KeyEvent.VK_F1: case KeyEvent.VK_Q: return Display.KEY_SOFT1;
                case KeyEvent.VK_F2: case KeyEvent.VK_W: return Display.KEY_SOFT2;
                default: return -1;
            }
        }
    }
}
