// Helpers for texts (BigNum), board rows (ByteBank, Board) and rectangles (Shape).
// Holds no state.
public final class Util {

	// Writes the decimal digits of value, right-aligned, into buffer and
	// returns the index of the first character.
	public static int digitsOfInt(short[] buffer, int value) {
		int pos = buffer.length;
		// Negating in long keeps Integer.MIN_VALUE from overflowing; its magnitude 2147483648 does
		// not fit in an int.
		long rest = value < 0 ? -(long) value : value;
		// A do-while writes at least one digit, so a value of 0 gives "0" rather than nothing.
		do {
			buffer[--pos] = (short) ('0' + (int) (rest % 10));
			rest /= 10;
		} while (rest != 0);
		if (value < 0) {
			buffer[--pos] = '-';
		}
		return pos;
	}

	public static int digitsOfShort(short[] buffer, short value) {
		return digitsOfInt(buffer, value);
	}

	public static int digitsOfByte(short[] buffer, byte value) {
		return digitsOfInt(buffer, value);
	}

	// Characters before the terminating 0.
	public static int charCount(short[] chars) {
		int count = 0;
		while (count < chars.length && chars[count] != 0) {
			count++;
		}
		return count;
	}

	public static void setChars(short[] source, int offset, int count, BigNum target) {
		// One extra slot holds the terminating 0 that charCount stops at.
		short[] chars = new short[count + 1];
		System.arraycopy(source, offset, chars, 0, count);
		chars[count] = 0;
		target.chars = chars;
	}

	// Appends the text in chars to target.
	public static void addInto(short[] chars, BigNum target) {
		int have = charCount(target.chars);
		int more = charCount(chars);
		// The last slot is left at the array's default 0, which terminates the joined text.
		short[] joined = new short[have + more + 1];
		System.arraycopy(target.chars, 0, joined, 0, have);
		System.arraycopy(chars, 0, joined, have, more);
		target.chars = joined;
	}

	public static boolean charsEqual(BigNum a, BigNum b) {
		int count = charCount(a.chars);
		if (count != charCount(b.chars)) {
			return false;
		}
		for (int i = 0; i < count; i++) {
			if (a.chars[i] != b.chars[i]) {
				return false;
			}
		}
		return true;
	}

	public static short[] makeRect(short x, short y, short width, short height) {
		return new short[] {x, y, width, height};
	}

	public static void copyRow(ByteBank source, ByteBank target) {
		// A row has 10 cells; the filled mask is copied along with them.
		System.arraycopy(source.cells, 0, target.cells, 0, 10);
		target.filledMask = source.filledMask;
	}

	public static void setCell(int column, byte color, ByteBank row) {
		row.cells[column] = color;
		// Bit column of filledMask marks the cell as taken.
		row.filledMask |= 1 << column;
	}

	// Height of a column: 40 less the first taken row at or below fromRow.
	public static void updateColumn(int column, int fromRow, Board board) {
		// A negative start row is clamped to 0.
		int row = fromRow < 0 ? 0 : fromRow;
		while (row < 40 && (board.rows[row].filledMask & (1 << column)) == 0) {
			row++;
		}
		// An empty column scans to row 40 and gets height 0; a first taken row of 38 gives 2.
		board.heights[column] = 40 - row;
	}
}
