/**
 * Acts as a widget whose behaviour depends on mode. Mode 1 draws one row of 10 tiles. Mode 2
 * answers event 101 by filling cells into 20 child rows from the bottom up. Mode 3 answers event
 * 103 by moving and resizing itself relative to a saved rectangle. Other modes, and other events,
 * go to ContainerWidget. Each constructor sets the widget up as a tile row, a board or a piece.
 */
public final class Layer extends ContainerWidget {

	private static final byte LAYER_TILE_COUNT = 10;

	public int filledCells;
	public ByteBank owner;
	public ResourceNode[] cells;
	public Layer[] rows;
	public short savedWidth;
	public Board board;
	public short savedY;
	public Context palette;
	public short savedHeight;
	public boolean clearing;
	public int depth;
	public boolean flashRows;
	public ImageData[] tiles;
	public int role;
	public boolean dirty;
	public int tileSize;
	public byte mode;
	public Movement piece;
	public int frameIndex;
	public boolean[] tileFlags;
	public short savedX;
	public boolean filled;

	/**
	 * Detaches and clears the first 20 entries of rows.
	 */
	public final void detachChildren() {
		for (int i = 0; i < 20; i++) {
			ArrayOps.attach(null, this.rows[i]);
			this.rows[i] = null;
		}
	}

	public final void applyParams(int event, boolean apply, CurveAnimator animator) {
		if (this.mode == 2) {
			this.handleRowEvent(event, apply, animator);
		} else if (this.mode == 3) {
			this.handleModeEvent(event, apply, animator);
		} else {
			super.applyParams(event, apply, animator);
		}

	}

	private void handleRowEvent(int event, boolean apply, CurveAnimator animator) {
		// When not applying, it records filledCells in animator.values[4]. When applying, it first
		// clamps filledCells down to the target, then fills up to and including the target. Cell n
		// goes to rows[19 - n/10] at column n%10, e.g. n=23 gives rows[17], tile 3.
		if (event == 101) {
			if (!apply) {
				animator.values[4] = this.filledCells;
			} else {
				int target = ArrayOps.firstValue(animator);
				if (this.filledCells > target) {
					this.filledCells = target;
				}

				for (; this.filledCells <= target; this.filledCells++) {
					Layer row = this.rows[19 - this.filledCells / LAYER_TILE_COUNT];
					row.tiles[this.filledCells % LAYER_TILE_COUNT] = ArrayOps.newTile(row.palette, (byte) 7);
					row.tileFlags[this.filledCells % LAYER_TILE_COUNT] = true;
					ArrayOps.draw(row);
					ArrayOps.setVisible(true, this.rows[19 - this.filledCells / LAYER_TILE_COUNT]);
				}
			}
		} else {
			super.applyParams(event, apply, animator);
		}

	}

	private void handleModeEvent(int event, boolean apply, CurveAnimator animator) {
		// When not applying, it zeroes the animator rectangle and saves the current origin and
		// size. When applying, it offsets from that saved rectangle: saved (10,20,100,50) with
		// params (5,0,0,0) gives position (15,20) and size (95,50), so the right edge stays at
		// 110.
		if (event == 103) {
			if (apply) {
				short[] params = ArrayOps.toShortArray(animator);
				short dx = params[0];
				short dy = params[1];
				short dw = params[2];
				short dh = params[3];
				ArrayOps.setPosition((short) (this.savedX + dx), (short) (this.savedY + dy), this);
				ArrayOps.setSize((short) (dw + (this.savedWidth - dx)),
						(short) (this.savedHeight - dy + dh), this);
				ArrayOps.snap(dx, dy, this);
			} else {
				ArrayOps.writeRect((short) 0, (short) 0, (short) 0, (short) 0, animator);
				this.savedX = this.originX;
				this.savedY = this.originY;
				this.savedWidth = this.width;
				this.savedHeight = this.height;
			}
		} else {
			super.applyParams(event, apply, animator);
		}

	}

	/**
	 * Starts with an empty saved rectangle and visible.
	 */
	public Layer(int mode) {
		super((byte) 3);
		this.mode = (byte) mode;
		this.savedHeight = 0;
		this.savedWidth = 0;
		this.savedY = 0;
		this.savedX = 0;
		this.visible = true;
	}

	/**
	 * Returns early when the clip, translated into widget space, misses the widget box. Otherwise
	 * each flagged tile whose horizontal span meets the clip is drawn, with tiles placed tileSize
	 * apart.
	 */
	public final void draw(Shape lw) {
		if (mode != 1) {
			super.draw(lw);
			return;
		}
		short x1 = originX, y1 = originY;
		short clipX = x1, clipY = y1;
		short realX = (short) (lw.clipX - lw.translateX);
		short realY = (short) (lw.clipY - lw.translateY);
		int realX2 = realX + lw.clipWidth;
		int x2 = x1 + width;
		int realY2 = realY + lw.clipHeight;
		int y2 = y1 + height;
		// khung chứa
		if (realX > x1) clipX = realX;
		if (realY > y1) clipY = realY;
		if (realX2 < x2) x2 = realX2;
		if (realY2 < y2) y2 = realY2;
		boolean contains = (short) (x2 - clipX) > 0 && (short) (y2 - clipY) > 0;
		if (!contains) {
			return;
		}

		// ve tile
		realX = (short) (lw.clipX - lw.translateX);
		short realW = lw.clipWidth;
		short tileX = originX;
		short tileY = originY;
		short tileW = (short) tileSize;
		short tileH = (short) tileSize;
		for (int i = 0; i < LAYER_TILE_COUNT; i++) {
			if (tileFlags[i] && tileX <= (short) (realX + realW - 1) && (short) (tileX + tileW - 1) >= realX) {
				ArrayOps.drawTile(0, lw, tileX, tileY, tileW, tileH, false, false, tiles[i]);
			}
			tileX += tileSize;
		}

	}

	public Layer(Board board, Context context, boolean flag, int mode) {
		super((byte) 3);
		this.mode = (byte) mode;
		ArrayOps.initBoard(board, context, flag, this);
	}

	public Layer(ByteBank b, Context context, int mode) {
		super((byte) 3);
		this.mode = (byte) mode;
		this.tiles = new ImageData[LAYER_TILE_COUNT];
		this.tileFlags = new boolean[LAYER_TILE_COUNT];
		this.palette = context;
		this.owner = b;
		// Item 0 of the context must be an Integer giving the tile edge; the row becomes 10 tiles
		// wide and one tile high.
		this.tileSize = ((Integer) ArrayOps.fetch(0, context)).intValue();

		for (int i = 0; i < LAYER_TILE_COUNT; i++) {
			this.tiles[i] = ArrayOps.newTile(context, (byte) 0);
			this.tileFlags[i] = false;
		}

		ArrayOps.setSize((short) (this.tileSize * LAYER_TILE_COUNT), (short) this.tileSize, this);
	}

	public Layer(Context context, int index, int mode) {
		super((byte) 3);
		this.mode = (byte) mode;
		ArrayOps.initPiece(context, index, null, this);
	}

	public Layer(Board board, Context context, int mode) {
		super((byte) 3);
		this.mode = (byte) mode;
		ArrayOps.initBoard(board, context, false, this);
	}

	public Layer(Context context, int mode) {
		super((byte) 3);
		this.mode = (byte) mode;
		ArrayOps.initPiece(context, -1, null, this);
	}
}
