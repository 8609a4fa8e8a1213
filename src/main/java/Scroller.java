/*
 * Unless frozen, each step adds the scaled time to position; mode 1 or an empty ranges table hands
 * the whole move to ArrayOps.scrollBy, otherwise every non-null child is stepped with just the
 * overlap between the move and its range. In mode 1, null children are compacted after stepping
 * when pendingRemoval is set, even while frozen.
 */
import java.util.Vector;

// Effect that advances a position by the elapsed time, scaled in 16.16 fixed
// point, and forwards the part of each step that falls in a child's range.
public final class Scroller extends Effect {

    public Vector children;
    public byte mode;
    public int position;
    public int scale;
    public boolean active;
    public int fraction;
    public boolean pendingRemoval;
    public short[] ranges;

    public Scroller(int param) {
        mode = (byte) param;
        if (param != 1) {
            ArrayOps.initScroll(this);
            ranges = null;
            return;
        }
        ArrayOps.initScroll(this);
    }

    public final void step(int ms, int delta) {
        int dx = delta;
        if (!ArrayOps.isFrozen(this)) {
            int val = scale;
            if (val != 65536) {
                // fraction carries the sub-unit remainder between steps: scale 32768 and delta 3
                // give 98304, so dx is 1 and fraction 32768; the next 3 ms step gives 131072, dx 2
                // and fraction 0.
                dx = (int) ((long) (delta << 16) * scale >> 16) + fraction;
                fraction = dx - (dx >> 16 << 16);
                dx = dx >> 16;
            }
            position += dx;
            if (mode == 1) {
            	ArrayOps.scrollBy(position, dx, this);
            } else  if (ranges.length == 0) {
                ArrayOps.scrollBy(position, dx, this);
            } else {
                // Each child has a start and a length in ranges; 32767 means open-ended.
                int idx = 0;
                while (idx < children.size()) {
                    Effect child = (Effect) children.elementAt(idx);
                    if (child != null) {
                        int lo = ranges[idx * 2];
                        int span = ranges[idx * 2 + 1];
                        int hi = (short) (span != 32767 ? lo + span : 32767);
                        int endPos = position;
                        int startPos = endPos - dx;
                        // The move counts when it reaches into the child's range; moving from 90
                        // to 120 against lo 100 and span 50 (hi 150) passes the first test.
                        boolean rangeInside = (endPos >= lo && (startPos <= hi || hi == 32767))
                            || (startPos >= lo && (endPos <= hi || hi == 32767));
                        if (rangeInside) {
                            int clampedLo = lo > startPos ? lo : startPos;
                            int clampedHi = (hi == 32767 || hi >= endPos) ? endPos : hi;
                            // The child gets its local time and the overlapped length: for that
                            // move clampedLo is 100 and clampedHi 120, so it receives step(20,
                            // 20).
                            child.step(clampedHi - lo, clampedHi - clampedLo);
                        }
                    }
                    idx++;
                }
            }
        }
        if (mode != 1) return;
        if (pendingRemoval) {
            // Fill each empty slot with the last element.
            Vector vec = children;
            for (;;) {
                int idx = vec.indexOf(null);
                if (idx == -1) break;
                // Order is not kept: [a, null, b] becomes [a, b], and a trailing null is simply
                // dropped.
                vec.setElementAt((Effect) vec.elementAt(vec.size() - 1), idx);
                vec.removeElementAt(vec.size() - 1);
            }
            pendingRemoval = false;
        }
    }
}
