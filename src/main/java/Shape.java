public abstract class Shape {
  public int[] collisionState;
  public short[] verticalStep = new short[3];
  public short[] horizontalStep = new short[3];
  public boolean needsRedraw;
  public int width;
  public short posY;
  public short posX;
  public boolean active;
  public short[] columnIndexTable;
  public short[] stateBuffer;
  public int[] scanBuffer;
  public short stepCount;
  public short frameIndex;
  public int rotationState = -1;
  public int maskArraysMask;
  public short pieceId;
  public short animState;
  public short[] outlinePoints;

  public Shape(int[] diag) {
    this.columnIndexTable = new short[3];
    this.stateBuffer = new short[3];
    this.scanBuffer = new int[3];
    this.active = true;
    int[] collisionState = new int[3];
    collisionState[0] = diag[0];
    collisionState[1] = diag[1];
    collisionState[2] = diag[2];
    this.collisionState = collisionState;
    this.outlinePoints = Util.makeRect((short) 0, (short) 0, (short) diag[0], (short) diag[1]);
    this.width = diag[0];
  }
}
