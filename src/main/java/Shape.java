/**
 * Base for drawn pieces. The constructor copies the first three entries of the given array into
 * dims, so a shorter array throws. It builds bounds with Util.makeRect from the origin to entries
 * zero and one cast to short, and takes width from entry zero uncast. Each region array has three
 * slots.
 */
public abstract class Shape {
  public int[] dims;
  public short[] regionX = new short[3];
  public short[] regionY = new short[3];
  public boolean insideClip;
  public int width;
  public short clipY;
  public short clipWidth;
  public boolean active;
  public short[] regionWidth;
  public short[] regionHeight;
  public int[] regionArea;
  public short clipX;
  public short clipHeight;
  public short translateX;
  public short translateY;
  public short regionCount;
  public int regionIndex = -1;
  public int mergeThreshold;
  public short pieceId;
  public short animState;
  public short[] bounds;

  public Shape(int[] diag) {
    this.regionWidth = new short[3];
    this.regionHeight = new short[3];
    this.regionArea = new int[3];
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
