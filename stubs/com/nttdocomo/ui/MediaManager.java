// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;
import java.io.*;
import javax.imageio.ImageIO;
import javax.microedition.io.Connector;

/** Makes images and sounds from bytes or a location (resource:///name, scratchpad:///N;...). */
public class MediaManager {
    MediaManager() { }

    public static MediaImage getImage(String location) { return new Media(true, location, null); }
    public static MediaImage getImage(byte[] data) { return new Media(true, null, data); }
    public static MediaSound getSound(String location) { return new Media(false, location, null); }
    public static MediaSound getSound(byte[] data) { return new Media(false, null, data); }

    /** Either kind of resource. A sound is silence of 8000 bytes a second. */
    static final class Media implements MediaImage, MediaSound {
        private final boolean isImage;
        private final String location;
        private byte[] data;
        private Image image;
        private boolean inUse;

        Media(boolean isImage, String location, byte[] data) {
            if (location == null && data == null) throw new NullPointerException("no media data");
            this.isImage = isImage;
            this.location = location;
            this.data = data;
        }

        /** Reads the data; an image (PNG, GIF, JPEG) is decoded here. */
        public synchronized void use() {
            byte[] bytes = bytes();
            if (isImage && image == null) image = decode(bytes);
            inUse = true;
        }

        public synchronized void unuse() { inUse = false; }

        public synchronized void dispose() {
            inUse = false;
            image = null;
            if (location != null) data = null;
        }

        public synchronized Image getImage() {
            if (!inUse) throw new UIException("MediaImage.getImage() before use()");
            return image;
        }

        /** The sound's length in milliseconds. */
        int getLength() { return (int) (bytes().length * 1000L / 8000); }

        private synchronized byte[] bytes() {
            if (data == null) {
                try {
                    InputStream in = Connector.openInputStream(location);
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                        data = out.toByteArray();
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    throw new UIException("cannot read " + location + ": " + e);
                }
            }
            return data;
        }

        private Image decode(byte[] bytes) {
            BufferedImage decoded;
            try {
                decoded = ImageIO.read(new ByteArrayInputStream(bytes));
            } catch (IOException e) {
                throw new UIException("bad image data: " + e.getMessage());
            }
            if (decoded == null) {
                throw new UIException("unknown image format" + (location == null ? "" : " in " + location));
            }
            BufferedImage argb = new BufferedImage(decoded.getWidth(), decoded.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = argb.createGraphics();
            g.drawImage(decoded, 0, 0, null);
            g.dispose();
            return new Image(argb);
        }
    }
}
