// A font: its colour (color), the space between its lines (spacing), an image
// and a parent font.
public final class Segment {

    public ImageData target;
    public Segment parent;
    public short[] xs;
    public short[] color;
    /**
     * Extra pixels between rows. TileLayer adds this to the font height to get the row step.
     */
    public byte spacing;

    public Segment(int param) {
        if (param != 0) {
            color = null;
            return;
        }
    }
}
