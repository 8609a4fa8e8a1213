// Cursor state bound to an owner.
public final class Cursor {

	public byte layer;
    public byte type;
    public byte mode;
    public ArrayOps owner;
    public ArrayOps parent;
    public short width;
    public short height;
    public int index;
    public int countdown;
    public int total;
    public int delay;
    public int startX;
    public int startY;
    public int tick;
    public int maxTick;
    public IntBuffer image;
    public boolean[] flags;
    public short speed;
    public boolean ready;
    public Movement movement;
    public Board sprite;

    public Cursor(ArrayOps owner, byte type, byte mode, Board board, int layer) {
        this.layer = (byte) layer;
        ArrayOps.initCursor(owner, type, board, this);
        this.mode = mode;
        ready = true;
        image =  (IntBuffer) ArrayOps.fetch(0, ArrayOps.loadResources((byte) 27, false, ArrayOps.game.scene));
        sprite = new Board();
    }
    
    public Cursor(ArrayOps owner, byte type, int layer) {
        this.layer = (byte) layer;
        if (layer != 0) {
        	ArrayOps.initCursor(owner, type, null, this);
        	return;
        } 
        ArrayOps.initCursor(owner, type, null, this);
    }
}
