/*
 * The no-argument constructor only sets phase 0 and creates an empty listeners vector, while the
 * BigNum constructor clears marks, wraps the given value in a new BigNum as name and leaves the
 * rest of setup to ArrayOps.initContext.
 */
import java.util.Vector;

// State of a loaded script or data block.
public final class Context {

public Vector listeners;
	
	public BigNum name;
	public byte phase;
	public int line;
	public int offset;
	public short code;
	
	public Object[] objects;
	public Object[] lines;
	
	public Context parent;
	public Context[] children;
	

	public ResourceLoader loader;
	public Context() {
		phase = 0;
		listeners = new Vector();
	}
	
	public int index;
	public int steps;  
	public int[] marks;
	public int depth;
	public int top;
	
	public Context(BigNum parent) {
		marks = null;
        name = new BigNum(parent);
        ArrayOps.initContext(this);
	}
	
}
