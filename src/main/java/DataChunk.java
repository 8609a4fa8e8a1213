// Byte data with its length and flags.
public final class DataChunk {

    /**
     * Starts with no data, zero length and zero flags.
     */
    public byte[] data = null;
    public short flags;
    public int length = 0;

    public DataChunk() {}
}
