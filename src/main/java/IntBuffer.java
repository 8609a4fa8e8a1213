/**
 * An int array with a count of used entries; items starts null and is not allocated here.
 */
public final class IntBuffer {

    public int[] items;
    public int count;

    public IntBuffer() {
        this.items = null;
    }
}
