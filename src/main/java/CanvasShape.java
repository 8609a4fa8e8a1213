/*
 * Adds a Graphics field to Shape and passes construction straight to Shape.
 */
import com.nttdocomo.ui.Graphics;

public final class CanvasShape extends Shape {
  public Graphics graphics;

  public CanvasShape(int[] diag) {
    super(diag);
  }
}
