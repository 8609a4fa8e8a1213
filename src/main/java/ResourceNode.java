/**
 * A square Drawable whose side comes from entry 0 of its Context; it is drawn by drawTile with
 * tile 0 over its own origin and size.
 */
public final class ResourceNode extends Drawable {
    public ImageData imageData;
    public Context source;

    public ResourceNode(Context source) {
        this.source = source;
        int dimension = ((Integer) ArrayOps.fetch(0, this.source)).intValue();
        ArrayOps.setSize((short) dimension, (short) dimension, this);
        this.imageData = ArrayOps.newTile(this.source, (byte) 0);
    }

    public final void draw(Shape target) {
        ArrayOps.drawTile(0, target, this.originX, this.originY,
                this.width, this.height, false, false, this.imageData);
    }
}
