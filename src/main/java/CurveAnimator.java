/**
 * Evaluates a keyframed curve at a timestamp and pushes changed results to a listener Effect.
 * params holds the layout: params[1] is the number of values produced, params[4] equal to 1 turns
 * on linear interpolation between keys, params[5] is the cycle length, and key times start at
 * params[7]. values receives the current sample from index 0, and values[8..11] keep the last
 * reported sample. The listener is told once with false, then with true only when one of the first
 * four values changes.
 */
public final class CurveAnimator extends Effect {

    public short[] params;
    public int[] values;
    public Effect listener;
    public byte kind;
    public int listenerId;
    public byte notified;
    public byte changed;
    public byte mode;

    /**
     * Both branches allocate 12 slots; step writes the sample from index 0 and keeps its reported
     * copy at 8..11.
     */
    public CurveAnimator(int type) {
        this.kind = (byte) type;
        if (type != 0) {
            this.values = new int[12];
            return;
        }
        this.values = new int[12];
    }

    public final void step(int timestamp, int deltaTime) {
        if (this.listener == null) return;

        short[] p = this.params;
        int[] v = this.values;

        short pointCount = p[1];
        int duration = p[5];
        int t = timestamp;
        int[] temp = ArrayOps.scratch;

        if (duration != 0) {
            // Wraps the timestamp into [0, duration), even for negative input: duration 1000 and
            // timestamp -250 give 750. A duration of 0 uses the raw timestamp.
            t = timestamp % duration;
            if (t < 0) {
                t += duration;
            }
        }

        int seg0 = ArrayOps.segmentOf(t, p);
        ArrayOps.fill(seg0, temp, 0, p);

        if (p[4] == 1) {
            ArrayOps.fill(seg0 + 1, temp, 4, p);

            int idxA = ArrayOps.keyIndex(seg0, p);
            int idxB = ArrayOps.keyIndex(seg0 + 1, p);
            int iStart = p[7 + idxA];
            int iEnd = p[7 + idxB];

            // The segment wraps around the end of the cycle.
            if (idxA > idxB) {
                // For a segment that crosses the cycle end, iEnd moves one cycle later, and so
                // does t when it lies before iEnd. Example: duration 1000, iStart 900, iEnd 100
                // and t 50 become t 1050 and iEnd 1100.
                if (t < iEnd) {
                    t += duration;
                }
                iEnd += duration;
            }

            int iDist = iEnd - iStart;
            if (iDist != 0) {
                // Rounds half away from zero by adding half the span, with the result's sign,
                // before dividing. Example: iStart 0, iEnd 10, t 3 and endpoints 0 and 100 give
                // 300, plus 5, divided by 10, which is 30.
                int half = iDist >> 1;
                int offset = (half < 0) ? -half : half;

                for (int j = 0; j < pointCount; j++) {
                    int result = (iEnd - t) * temp[j] + (t - iStart) * temp[4 + j];
                    int roundOffset = (result < 0) ? -offset : offset;
                    temp[j] = (result + roundOffset) / iDist;
                }
            }
        }

        int i = 0;
        while (i < pointCount) {
            v[i] = temp[i];
            i++;
        }

        if (this.listener == null) return;

        // The first step with a listener calls applyParams with false; notified is never cleared
        // here, so this happens once.
        if (this.notified == 0) {
            this.listener.applyParams(this.listenerId, false, this);
            this.notified = 1;
        }

        boolean dirty;
        // Until a first report (changed 0) the sample always counts as dirty; after that, only the
        // first four values are compared with the copy at 8..11.
        if (this.changed != 0) {
            dirty = false;
            i = 0;
            while (i < 4) {
                if (v[8 + i] != v[i]) {
                    dirty = true;
                    break;
                }
                i++;
            }
        } else {
            dirty = true;
        }

        if (dirty) {
            this.listener.applyParams(this.listenerId, true, this);
            i = 0;
            while (i < 4) {
                v[8 + i] = v[0 + i];
                i++;
            }
            this.changed = 1;
        }
    }
}
