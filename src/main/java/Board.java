/**
 * Keeps a 40-row by 10-column grid of ByteBank rows with a height per column. boardLimit is where
 * removeFullRows starts scanning, and it starts at 40. removeFullRows and insertRow shift rows
 * with Util.copyRow(source, target), move boardLimit by one and only then recompute all ten
 * columns through Util.updateColumn, which is passed boardLimit. checkColumn recomputes a single
 * column.
 */
public final class Board {
  public ByteBank[] rows;
  public int dropPending;
  public short topCursor;
  public int[] heights;
  public boolean needsRedraw;
  /**
   * removeFullRows resets this to 0, and each insertRow call with autoClear adds one, so it counts
   * rather than masks.
   */
  public int fullRowMask;
  public short currentQueueIndex = -1;
  public int boardLimit;

  public Board() {
    this.rows = new ByteBank[40];
    this.heights = new int[10];
    this.topCursor = -1;
    this.boardLimit = 40;

    int loopCount;
    for (loopCount = 0; loopCount < 40; loopCount++) {
      this.rows[loopCount] = new ByteBank();
    }

    for (loopCount = 0; loopCount < 10; loopCount++) {
      this.heights[loopCount] = 0;
    }
  }

  public final int removeFullRows(boolean flag) {
    int rowIndex = this.boardLimit;
    int fullMask = 0;

    while(rowIndex < 40) {
      // 1023: all ten cells of the row are filled
      if(this.rows[rowIndex].filledMask == 1023) {
        int index;
        if(flag) {
          // Walking upward from rowIndex, each row takes the one above it, which overwrites the
          // full row; row 0 has nothing above, so it is cleared.
          for(index = rowIndex; index > 0; --index) {
            Util.copyRow(this.rows[index - 1], this.rows[index]);
          }

          ByteBank firstRow = this.rows[0];
          firstRow.filledMask = 0;

          for(index = 0; index < 10; ++index) {
            firstRow.cells[index] = 0;
          }

          ++this.boardLimit;

          for(index = 0; index < 10; ++index) {
            Util.updateColumn(index, this.boardLimit, this);
          }
        }

        // Only rows 16 to 39 are reported: row 39 sets bit 23, row 20 sets bit 4, and rows above
        // 16 add nothing.
        index = rowIndex - 16;
        if(index >= 0) {
          fullMask |= 1 << index;
        }
      }

      ++rowIndex;
    }

    this.fullRowMask = 0;
    this.dropPending = fullMask;
    return fullMask;
  }

  public final boolean insertRow(short columnMask, boolean autoClear) {
    int index;
    // A non-empty top row would be pushed off the grid, so the insert is refused and nothing
    // changes.
    if(this.rows[0].filledMask != 0) {
      return false;
    } else {
      int bitCount;
      for(index = 0; index < 39; ++index) {
        Util.copyRow(this.rows[index + 1], this.rows[index]);
      }

      ByteBank bottom = this.rows[39];
      bottom.filledMask = 0;

      int bit=0;
      // Only the low ten bits of columnMask select cells, each set to 7.
      while (bit<10) {
        if ((columnMask & (1<<bit))!=0) {
          Util.setCell(bit,(byte)7,bottom);
        }
        bit++;
      }

      if(columnMask == 2047) {
        bottom.filledMask = columnMask;
      }

      if(autoClear) {
        ++this.fullRowMask;
      }

      --this.boardLimit;
      ByteBank tempRow = new ByteBank();

      for(index = this.boardLimit; index < 40; ++index) {
        // From boardLimit down, each row whose mask is 2047 is swapped, via tempRow, with the
        // nearest later row whose mask differs.
        boolean isEmpty = this.rows[index].filledMask == 2047;
        if(isEmpty) {
          for(bitCount = index + 1; bitCount < 40; ++bitCount) {
            boolean hasOne = this.rows[bitCount].filledMask == 2047;
            if(!hasOne) {
              Util.copyRow(this.rows[index], tempRow);
              Util.copyRow(this.rows[bitCount], this.rows[index]);
              Util.copyRow(tempRow, this.rows[bitCount]);
              break;
            }
          }
        }
      }

      for(index = 0; index < 10; ++index) {
        Util.updateColumn(index, this.boardLimit, this);
      }

      return true;
    }
  }

  public final void checkColumn(int x, int y) {
    // The column is recomputed from the row below y only when row y is its top, for example y 30
    // with height 10.
    if(40 - y == this.heights[x]) {
      Util.updateColumn(x, y + 1, this);
    }

  }
}
