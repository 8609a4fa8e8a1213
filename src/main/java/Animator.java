// Effect that waits for `duration` ms, then moves its container one pixel left
// every 30 ms and places it back to the right once every row has left the view.
public final class Animator extends Effect {

	public short[][] frames = null;
    public int elapsed;
    public boolean done;
	public ContainerWidget target;
	public int duration;

    public Animator(int size) {
    	duration = size;
    }

    /**
     * Waits in a first phase, then scrolls left. Once the last child has moved past the left edge,
     * the container jumps right.
     */
    public final void step(int ms, int delta) {
        elapsed += delta;
        if (!done) {
        	// Once the wait ends, elapsed restarts at 0, so any time past duration is dropped.
        	if (elapsed >= duration) {
        		elapsed = 0;
                done = true;
        	}
        	return;
        }
        short off = 0;
        // Each whole 30 ms moves one pixel and the remainder stays in elapsed. For example, 75 ms
        // gives off -2 and leaves 15.
        while (elapsed >= 30) {
            off = (short) (off - 1);
            elapsed -= 30;
        }
        ArrayOps.shift(target, off, (short) 0);
        short maxLayout = -1;
        for (int idx = 0; idx < ArrayOps.size(target); idx++) {
            short[] bom = ArrayOps.toShortArray(ArrayOps.boundsOf(ArrayOps.child(idx, target)));
            // Last position a child covers. For example, bom[0] 10 and bom[2] 5 give 14.
            short last = (short) (bom[2] + bom[0] - 1);
            if (last > maxLayout) {
            	maxLayout = last;
            }
        }
        // This is also true with no children, since maxLayout starts at -1.
        if (maxLayout < 0) {
            ArrayOps.shift(target, (short) ((short) (target.width + 5) + ArrayOps.spacing(target)), (short) 0);
        }
    }
    
}
