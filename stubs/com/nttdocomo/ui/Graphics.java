// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package com.nttdocomo.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/** Drawing onto an Image (or a host surface) through a java.awt.Graphics2D. */
public class Graphics {
    private final Graphics2D g;
    private int originX, originY, locks;

    Graphics(Graphics2D g) {
        this.g = g;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(Color.BLACK);
        g.setFont(Font.getDefaultFont().awt);
    }

    /** Double-buffering hints of the phone; here they only count. */
    public synchronized void lock() { locks++; }
    public synchronized void unlock(boolean forced) { locks = forced ? 0 : Math.max(0, locks - 1); }

    public void drawImage(Image img, int x, int y) { g.drawImage(img.getAwtImage(), x, y, null); }

    /** Draws the w by h part of img at (sx, sy) to (dx, dy). */
    public void drawImage(Image img, int dx, int dy, int sx, int sy, int w, int h) {
        g.drawImage(img.getAwtImage(), dx, dy, dx + w, dy + h, sx, sy, sx + w, sy + h, null);
    }

    public void setColor(int rgb) { g.setColor(new Color(rgb & 0xFFFFFF)); }

    public static int getColorOfRGB(int r, int gr, int b) {
        return (r & 0xFF) << 16 | (gr & 0xFF) << 8 | (b & 0xFF);
    }

    public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }

    /** An outline covering w + 1 by h + 1 pixels. */
    public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
    public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }

    /** y is the baseline. */
    public void drawString(String s, int x, int y) { g.drawString(s, x, y); }
    public void setFont(Font f) { g.setFont(f.awt); }

    /** A clip rectangle in the current origin's coordinates. */
    public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
    public void clearClip() { g.setClip(null); }

    /** Puts the origin at (x, y), measured from the image's corner. */
    public void setOrigin(int x, int y) {
        g.translate(x - originX, y - originY);
        originX = x;
        originY = y;
    }
}
