public final class BigNum {
  public short[] digits;

  public BigNum() {
    Util.setDigits(new short[]{0}, 0, 0, this);
  }

  public BigNum(BigNum source) {
    Util.setDigits(source.digits, 0, Util.digitCount(source.digits), this);
  }

  public BigNum(byte value) {
    short[] buffer = new short[16];
    int length = Util.digitsOfByte(buffer, value);
    Util.setDigits(buffer, length, 16 - length, this);
  }

  public BigNum(short value) {
    short[] buffer = new short[16];
    int length = Util.digitsOfShort(buffer, value);
    Util.setDigits(buffer, length, 16 - length, this);
  }

  public BigNum(int value) {
    short[] buffer = new short[16];
    int length = Util.digitsOfInt(buffer, value);
    Util.setDigits(buffer, length, 16 - length, this);
  }

  public final BigNum add(BigNum value) {
    short[] number = value.digits;
    BigNum base = new BigNum(this.digits);
    Util.addInto(number, base);
    return base;
  }

  public BigNum(short[] source) {
    Util.setDigits(source, 0, Util.digitCount(source), this);
  }

  public final boolean equals(Object other) {
    return other instanceof BigNum ? Util.digitsEqual((BigNum)other, this) : false;
  }
}
