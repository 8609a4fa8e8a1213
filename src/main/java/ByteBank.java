// Ten byte values with a count.
public final class ByteBank {

	public short count;
	public byte[] values = new byte[10];

    public ByteBank() {
    	for (int idx = 0; idx < 10; idx++) {
            values[idx] = 0;
        }
    	count = 0;
    }
}
