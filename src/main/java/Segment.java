// Segment of tile data with an image and a parent segment.
public final class Segment {

    public ImageData target;
    public Segment parent;
    public short[] xs;
    public short[] ys;
    public byte kind;

    public Segment(int param) {
        if (param != 0) {
            ys = null;
            return;
        }
    }
}
