// Ten byte values with a count.
public final class ByteBank {

	public short length;
	public byte[] data = new byte[10];

    public ByteBank() {
    	for (int idx = 0; idx < 10; idx++) {
            data[idx] = 0;
        }
    	length = 0;
    }
}
