/**
 * A mutable int box that starts at 0 through the public constructor.
 */
public final class IntHolder {
    public int value;

    private IntHolder(int initialValue) {
        this.value = initialValue;
    }

    public IntHolder() {
        this(0);
    }
}
