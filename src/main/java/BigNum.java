/**
 * Holds a number as a short array managed by Util. Every constructor stores its value through
 * Util.setChars, whether it starts from another instance, a raw array or a byte, short or int.
 * Addition and equality also go through Util, so the array layout is defined there.
 */
public final class BigNum {
  public short[] chars;

  public BigNum() {
    Util.setChars(new short[]{0}, 0, 0, this);
  }

  public BigNum(BigNum source) {
    Util.setChars(source.chars, 0, Util.charCount(source.chars), this);
  }

  public BigNum(byte value) {
    // The small integer is written into a 16-slot scratch buffer. The returned value becomes the
    // start offset and 16 minus it the count, so only the tail of the buffer from that offset is
    // stored.
    short[] buffer = new short[16];
    int length = Util.digitsOfByte(buffer, value);
    Util.setChars(buffer, length, 16 - length, this);
  }

  public BigNum(short value) {
    short[] buffer = new short[16];
    int length = Util.digitsOfShort(buffer, value);
    Util.setChars(buffer, length, 16 - length, this);
  }

  public BigNum(int value) {
    short[] buffer = new short[16];
    int length = Util.digitsOfInt(buffer, value);
    Util.setChars(buffer, length, 16 - length, this);
  }

  public final BigNum add(BigNum value) {
    short[] number = value.chars;
    // The sum is built in a new instance made from this number's chars and returned, rather than
    // written into the receiver.
    BigNum base = new BigNum(this.chars);
    Util.addInto(number, base);
    return base;
  }

  public BigNum(short[] source) {
    Util.setChars(source, 0, Util.charCount(source), this);
  }

  public final boolean equals(Object other) {
    return other instanceof BigNum ? Util.charsEqual((BigNum)other, this) : false;
  }
}
