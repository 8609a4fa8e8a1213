// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package com.nttdocomo.ui;

import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;

/** A text font: every type is the desktop's plain 12-point sans-serif. */
public class Font {
    private static final FontRenderContext FRC = new FontRenderContext(null, false, false);
    private static final Font DEFAULT = new Font(new java.awt.Font(java.awt.Font.SANS_SERIF,
            java.awt.Font.PLAIN, 12));

    final java.awt.Font awt;
    private final LineMetrics metrics;

    private Font(java.awt.Font awt) {
        this.awt = awt;
        this.metrics = awt.getLineMetrics("Mg", FRC);
    }

    public static Font getDefaultFont() { return DEFAULT; }
    public static Font getFont(int type) { return DEFAULT; }

    public int stringWidth(String s) {
        return (int) Math.round(awt.getStringBounds(s, FRC).getWidth());
    }

    public int getHeight() { return getAscent() + getDescent(); }
    public int getAscent() { return (int) Math.ceil(metrics.getAscent()); }
    public int getDescent() { return (int) Math.ceil(metrics.getDescent()); }
}
