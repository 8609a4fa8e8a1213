// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

/** A picture held in a java.awt BufferedImage. */
public class Image {
    private final BufferedImage image;
    private boolean disposed;

    /** Host/test hook: wraps a BufferedImage (MediaManager uses it too). */
    public Image(BufferedImage image) { this.image = image; }

    /** A new opaque image, white as on the phone. */
    public static Image createImage(int w, int h) {
        if (w <= 0 || h <= 0) throw new IllegalArgumentException("image size " + w + "x" + h);
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = bi.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return new Image(bi);
    }

    /** A new Graphics drawing on this image, each call. */
    public Graphics getGraphics() {
        if (disposed) throw new UIException("image disposed");
        return new Graphics(image.createGraphics());
    }

    public int getWidth() { return image.getWidth(); }
    public int getHeight() { return image.getHeight(); }
    public void dispose() { disposed = true; }

    /** Host/test hook: the pixels. */
    public BufferedImage getAwtImage() { return image; }
}
