// A row of the board: ten cells and the mask of those that are filled.
public final class ByteBank {

	public short filledMask;
	public byte[] cells = new byte[10];

    public ByteBank() {
    	for (int idx = 0; idx < 10; idx++) {
            cells[idx] = 0;
        }
    	// With a zero mask, no cell of a new row counts as filled.
    	filledMask = 0;
    }
}
