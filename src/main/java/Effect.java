// Base of all timed objects: per-frame step and animated parameter access.
public class Effect {

	/**
	 * Empty base. Subclasses override step and applyParams where they need them.
	 */
	public void step(int ms, int delta) {}
	
	public void applyParams(int property, boolean loading, CurveAnimator animator) {}
}
