// Visible effect with a bounding box (originX, originY, width, height), a
// visibility flag, the container it lies in (parent) and the next child of
// that container (sibling).
public abstract class Drawable extends Effect {

	public short originX;
    public short originY;
    public short width;
    public short height;
    public ContainerWidget parent;
    public Drawable sibling;
    public boolean visible;

    public Drawable() {
    	visible = true;
    }

	public Drawable focusTarget() { return this; }
    
    /**
     * Both message hooks return false for any input at this level.
     */
    public boolean interceptMessage(Drawable sender, int message, int data) { return false; }
    
    public boolean handleMessage(Drawable sender, int message, int data) { return false; }
    
    // When hidden, clears the scene's focus if it is this one.
    public void onVisibilityChanged(boolean newVisible) {
        if (!newVisible) {
        	GameScene scene = ArrayOps.game.scene;
        	if (scene.focus == this) {
        		ArrayOps.clearPage(scene, ArrayOps.game.scene);
            }
        }
    }
    
    public abstract void draw(Shape shape);
    
    public void update() {
    }
    
    public void reset() {
    }
    
    // Properties: 1 position, 2 size, 3 size around the centre, 4 bounds,
    // 5 visibility. Values are relative when the animator's mode is set.
    public void applyParams(int property, boolean loading, CurveAnimator animator) {
        // When loading, the animator's values are applied to this drawable; otherwise the current
        // value is written into values[4] onward, which is the base that relative mode adds back
        // in the loading branch.
        if (loading) {
        	short offsetX = 0;
        	short offsetY = 0;
        	// Properties 1 to 3 share one pair: with mode set, values[4] and values[5] are added,
        	// so a value of 10 over a captured origin of 40 gives 50.
        	if (property == 1 || property == 2 || property == 3) {
                int value = animator.values[0];
                offsetX = (short) (animator.mode != 0 ? value + animator.values[4] : value);
                int value2 = animator.values[1];
                offsetY = (short) (animator.mode != 0 ? value2 + animator.values[5] : value2);
            }
            switch (property) {
            case 1:
                ArrayOps.setPosition(offsetX, offsetY, this);
                return;
            case 2:
                ArrayOps.setSize(offsetX, offsetY, this);
                return;
            case 3:
                // Centres the new size on the old centre: origin 0, width 100 and new width 60
                // give x = 0 + 50 - 30 = 20.
                ArrayOps.setBounds((short) (originX + (width >> 1) - (offsetX >> 1)), 
                		(short) (originY + (height >> 1) - (offsetY >> 1)), offsetX, offsetY, this);
                return;
            case 4: 
                short[] overlay = ArrayOps.toShortArray(animator);
                ArrayOps.setBounds(overlay[0], overlay[1], overlay[2], overlay[3], this);
                return;
            case 5: 
                // Only the low bit counts, so a first value of 2 hides and 3 shows.
                ArrayOps.setVisible((ArrayOps.firstValue(animator) & 1) != 0, this);
                return;
            default:
                break;
            }
        } else {
            switch (property) {
            case 1: 
                animator.values[4] = originX;
                animator.values[5] = originY;
                return;
            case 2:
            case 3:
                // Properties 2 and 3 capture the same width and height, since both set a size.
                animator.values[4] = width;
                animator.values[5] = height;
                return;
            case 4: 
                ArrayOps.writeRect(originX, originY, width, height, animator);
                return;
            case 5: 
                // Visibility is captured as 1 or 0 to match the low-bit test in the loading
                // branch.
                animator.values[4] = visible ? 1 : 0;
                return;
            default:
                break;
            }
        }
        // Unmatched properties, in either branch, reach Effect.applyParams, which does nothing.
        super.applyParams(property, loading, animator);  
    }
}
