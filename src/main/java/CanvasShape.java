import com.nttdocomo.ui.Graphics;

public final class CanvasShape extends Shape {
  public Graphics canvas;

  public CanvasShape(int[] diag) {
    super(diag);
  }
}
