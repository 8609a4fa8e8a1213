public abstract class Shape {
  public int[] dims;
  public short[] offsetsX = new short[3];
  public short[] offsetsY = new short[3];
  public boolean dirty;
  public int width;
  public short posY;
  public short posX;
  public boolean active;
  public short[] spans;
  public short[] colors;
  public int[] rowBits;
  public short stepCount;
  public short speed;
  public short fallDelay;
  public short rotation;
  public short frameIndex;
  public int lockedSlot = -1;
  public int mergeThreshold;
  public short pieceId;
  public short animState;
  public short[] bounds;

  public Shape(int[] diag) {
    this.spans = new short[3];
    this.colors = new short[3];
    this.rowBits = new int[3];
    this.active = true;
    int[] dims = new int[3];
    dims[0] = diag[0];
    dims[1] = diag[1];
    dims[2] = diag[2];
    this.dims = dims;
    this.bounds = Util.makeRect((short) 0, (short) 0, (short) diag[0], (short) diag[1]);
    this.width = diag[0];
  }
}
