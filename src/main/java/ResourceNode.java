public final class ResourceNode extends Drawable {
    public ImageData imageData;
    public Context source;

    public ResourceNode(Context source) {
        this.source = source;
        int dimension = ((Integer) Engine.fetch(0, this.source)).intValue();
        Engine.setOrigin((short) dimension, (short) dimension, this);
        this.imageData = Engine.loadImage(this.source, (byte) 0);
    }

    public final void draw(Shape target) {
        Engine.drawImage(0, target, this.originX, this.originY,
                this.width, this.height, false, false, this.imageData);
    }
}
