// A player's controller: the player state it acts on (owner), the events of
// its last step (flags), and for the computer (side 1) how it plans and plays.
public final class Cursor {

	public byte side;
    public byte type;
    public byte level;
    public ArrayOps owner;
    public ArrayOps opponent;
    public short width;
    public short height;
    public int index;
    public int countdown;
    public int total;
    public int keyDelay;
    public int targetX;
    public int targetRotation;
    public int tick;
    public int thinkTime;
    public IntBuffer pace;
    public boolean[] flags;
    public short speed;
    public boolean ready;
    public Movement movement;
    public Board planBoard;

    /**
     * Level and ready are set after initCursor, so they replace anything it wrote there. Pace is
     * entry 0 of slot 27.
     */
    public Cursor(ArrayOps owner, byte type, byte level, Board board, int side) {
        this.side = (byte) side;
        ArrayOps.initCursor(owner, type, board, this);
        this.level = level;
        ready = true;
        pace =  (IntBuffer) ArrayOps.fetch(0, ArrayOps.loadResources((byte) 27, false, ArrayOps.game.scene));
        planBoard = new Board();
    }
    
    /**
     * Only side is stored before the call. Both branches then call initCursor the same way, with
     * no board.
     */
    public Cursor(ArrayOps owner, byte type, int side) {
        this.side = (byte) side;
        if (side != 0) {
        	ArrayOps.initCursor(owner, type, null, this);
        	return;
        } 
        ArrayOps.initCursor(owner, type, null, this);
    }
}
