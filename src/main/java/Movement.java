// A piece at x, y, turned rotation quarters. Its type picks one of eight
// patterns of four cell offsets (dx, dy).
public final class Movement extends Effect {

    public byte type;
    public IntBuffer kicks;
    public short step;
    public int[] dx;
    public int[] dy;
    public boolean finished;
    public short speed;
    public int rotation;
    public boolean visible;

    public Board board;
    public int x;
    public int y;
    public byte[] pixels;

    /**
     * The offset arrays are written here without being allocated, so bindBoard must leave dx and
     * dy with at least four entries for every type that writes offsets, which is why it runs first
     * in each case.
     */
    public Movement(Board board, int param) {
        type = (byte) param;
        switch (param) {
        // Entry 0 is the pivot (0, 0) in each pattern written here, and entries 1 to 3 are offsets
        // from it, with dy -1 one row from the pivot.
        case 0:
            ArrayOps.bindBoard(board, this);
            dx[0] = 0;
            dy[0] = 0;
            dx[1] = 0;
            dy[1] = -1;
            dx[2] = -1;
            dy[2] = 0;
            dx[3] = 1;
            dy[3] = -1;
            return;
        case 1:
            ArrayOps.bindBoard(board, this);
            dx[0] = 0;
            dy[0] = 0;
            dx[1] = 1;
            dy[1] = 0;
            dx[2] = -1;
            dy[2] = 0;
            dx[3] = 1;
            dy[3] = -1;
            return;
        case 2:
            ArrayOps.bindBoard(board, this);
            return;
        case 3:
            ArrayOps.bindBoard(board, this);
            dx[0] = 0;
            dy[0] = 0;
            dx[1] = -1;
            dy[1] = 0;
            dx[2] = 1;
            dy[2] = 0;
            dx[3] = -1;
            dy[3] = -1;
            return;
        case 4:
            ArrayOps.bindBoard(board, this);
            dx[0] = 0;
            dy[0] = 0;
            dx[1] = 0;
            dy[1] = -1;
            dx[2] = -1;
            dy[2] = 0;
            dx[3] = 1;
            dy[3] = 0;
            return;
        // Type 5 is the only pattern with all four cells in one row, spanning dx -1 to 2.
        case 5:
            ArrayOps.bindBoard(board, this);
            dx[0] = 0;
            dy[0] = 0;
            dx[1] = 1;
            dy[1] = 0;
            dx[2] = 2;
            dy[2] = 0;
            dx[3] = -1;
            dy[3] = 0;
            return;
        case 6:
        	ArrayOps.bindBoard(board, this);
            dx[0] = 0;
            dy[0] = 0;
            dx[1] = 0;
            dy[1] = -1;
            dx[2] = 1;
            dy[2] = 0;
            dx[3] = -1;
            dy[3] = -1;
            return;
        // Any type outside 0 to 6 gets the square of (0, 0), (1, 0), (0, -1) and (1, -1).
        default:
            ArrayOps.bindBoard(board, this);
            dx[0] = 0;
            dy[0] = 0;
            dx[1] = 1;
            dy[1] = 0;
            dx[2] = 0;
            dy[2] = -1;
            dx[3] = 1;
            dy[3] = -1;
            return;
        }
    }

    // Reloads the buffer for slot 28 when the scene has it.
    public final void step(int ms, int delta) {
        // Runs on each step while slot 28 is loaded, first releasing this movement from the
        // scene's timeline; a kickKind of 0 fetches entry 1, and any other value fetches entry 0.
        if (ArrayOps.isLoaded((byte) 28, ArrayOps.game.scene)) {
            ArrayOps.release(this, ArrayOps.game.scene.timeline);
            boolean flag = ArrayOps.kickKind(this) == 0;
            kicks = (IntBuffer) ArrayOps.fetch(!flag ? 0 : 1, ArrayOps.loadResources((byte) 28, false, ArrayOps.game.scene));
        }
    }
}
