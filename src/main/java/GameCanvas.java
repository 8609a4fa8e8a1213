/*
 * Handles input and painting for the app's single canvas. Key presses and releases go to
 * ArrayOps.sendEvent with code 0 or 1. Painting happens under ArrayOps.lock into a shared 240x267
 * offscreen image. It merges the root shape's dirty regions, then clips to each region in turn and
 * redraws the scene inside it. After the lock is released, a pending removal triggers one more
 * scene draw, and the offscreen image is then copied to the screen.
 */
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;

/**
 * Canvas lớn chứa toàn bộ hình ảnh của app
 */
public final class GameCanvas extends Canvas {

	/**
	 * Holds the shared root shape; paint points its graphics at the offscreen image on every
	 * frame.
	 */
	public CanvasShape renderer;

	/**
	 * Copied from rootShape.bounds on the first paint only and reused on every later viewport
	 * setup.
	 */
	public short viewX, viewY, viewWidth, viewHeight;
	public long lastTime;
	public boolean initialized;

	public GameCanvas() {
		// The offscreen image is static and is created only once, so any later canvas draws into
		// the same buffer.
		if (ArrayOps.offscreen == null) {
			ArrayOps.offscreen = Image.createImage(240, 267);
		}
		renderer = ArrayOps.rootShape;
	}

	/**
	 * Only pressed (0) and released (1) are forwarded, both with ArrayOps.product; any other event
	 * type is ignored.
	 */
	public final void processEvent(int type, int key) {
		if (type == Display.KEY_PRESSED_EVENT) {
			ArrayOps.sendEvent(key, 0, ArrayOps.product);
		}
		if (type == Display.KEY_RELEASED_EVENT) {
			ArrayOps.sendEvent(key, 1, ArrayOps.product);
		}
	}

	public final void paint(final Graphics g) {
		// Locking makes the whole frame appear at once when unlock(true) runs after drawImage.
		g.lock();
		Graphics offg = ArrayOps.offscreen.getGraphics();
		synchronized (ArrayOps.lock) {
			// Because of this flag, later changes to rootShape.bounds never reach the view.
			if (!this.initialized) {
				short[] region = ArrayOps.rootShape.bounds;
				this.viewX = region[0];
				this.viewY = region[1];
				this.viewWidth = region[2];
				this.viewHeight = region[3];
				this.initialized = true;
			}

			ArrayOps.setViewport(viewX, this.viewY, this.viewWidth, this.viewHeight, this.renderer);
			this.renderer.graphics = offg;

			Shape shape = ArrayOps.rootShape;
			// An inactive root shape drops its dirty list and queues one region covering all of
			// dims, so the whole surface is repainted.
			if (!shape.active) {
				shape.regionCount = 0;
				ArrayOps.addRegion((short) 0, (short) 0, (short) shape.dims[0], (short) shape.dims[1], shape);
			}

			int[] areas = shape.regionArea;

			// Merge các vùng vẽ gần nhau
			int i = 0;
			// Two regions are replaced by their bounding box when the box wastes at most
			// mergeThreshold pixels beyond their summed areas; e.g. (0,0,10,10) and (10,0,10,10)
			// give box (0,0,20,10) with area 200 and waste 0.
			while (i < shape.regionCount - 1) {
				short x1 = shape.regionX[i];
				short y1 = shape.regionY[i];
				short w1 = shape.regionWidth[i];
				short h1 = shape.regionHeight[i];

				int j = i + 1;
				while (j < shape.regionCount) {
					short x2 = shape.regionX[j];
					short y2 = shape.regionY[j];
					short w2 = shape.regionWidth[j];
					short h2 = shape.regionHeight[j];

					short x = x1 < x2 ? x1 : x2;
					short y = y1 < y2 ? y1 : y2;
					short maxRight = (short) (x1 + w1) > (short) (x2 + w2) ? (short) (x1 + w1)
							: (short) (x2 + w2);
					short w = (short) (maxRight - x);
					short maxBottom = (short) (y1 + h1) > (short) (y2 + h2) ? (short) (y1 + h1)
							: (short) (y2 + h2);
					short h = (short) (maxBottom - y);

					int combinedArea = w * h;
					if (combinedArea - (areas[i] + areas[j]) <= shape.mergeThreshold) {
						shape.regionX[i] = x;
						shape.regionY[i] = y;
						shape.regionWidth[i] = w;
						shape.regionHeight[i] = h;
						areas[i] = combinedArea;

						// Remove j
						for (int k = j + 1; k < shape.regionCount; k++) {
							shape.regionX[k - 1] = shape.regionX[k];
							shape.regionY[k - 1] = shape.regionY[k];
							shape.regionWidth[k - 1] = shape.regionWidth[k];
							shape.regionHeight[k - 1] = shape.regionHeight[k];
							areas[k - 1] = areas[k];
						}

						// Region i has grown, so it is reloaded before the remaining candidates
						// are compared with it.
						x1 = shape.regionX[i];
						y1 = shape.regionY[i];
						w1 = shape.regionWidth[i];
						h1 = shape.regionHeight[i];
						shape.regionCount--;
						// Offsets the j++ below so the entry shifted into slot j is tested too.
						j--;
					}
					j++;
				}
				i++;
			}

			// Giới hạn vùng clip theo từng vùng cần vẽ lại, vẽ rồi trả vùng clip cũ
			shape.regionIndex = 0;
			// The clip in force before the loop, restored after each region is drawn.
			short savedX = shape.clipX;
			short savedY = shape.clipY;
			short savedWidth = shape.clipWidth;
			short savedHeight = shape.clipHeight;

			while (true) {
				boolean hasNext;
				// Each pass narrows the shape's clip to the next dirty region and advances
				// regionIndex.
				if (shape.regionIndex >= shape.regionCount) {
					hasNext = false;
				} else {
					int idx = shape.regionIndex;
					short x = shape.regionX[idx];
					short y = shape.regionY[idx];
					int a = x + shape.regionWidth[idx];
					int b = shape.clipX + shape.clipWidth;
					int c = y + shape.regionHeight[idx];
					int d = shape.clipY + shape.clipHeight;

					if (x > shape.clipX) shape.clipX = x;
					if (y > shape.clipY) shape.clipY = y;
					if (a < b) b = a;
					if (c < d) d = c;

					shape.clipWidth = (short) (b - shape.clipX);
					shape.clipHeight = (short) (d - shape.clipY);
					shape.regionIndex++;
					hasNext = true;
				}
				if (!hasNext) {
					// Once every region is used, the dirty list is emptied, so the next paint
					// starts fresh.
					shape.regionIndex = -1;
					shape.regionCount = 0;
					break;
				}

				short clipX = shape.clipX;
				short clipY = shape.clipY;
				short clipW = shape.clipWidth;
				int savedRight = savedX + savedWidth;
				int clipRight = clipX + clipW;
				int savedBottom = savedY + savedHeight;
				int clipBottom = clipY + shape.clipHeight;

				// Intersects again with the saved clip so drawing never spills outside it.
				if (savedX > clipX) clipX = savedX;
				if (savedY > clipY) clipY = savedY;
				if (savedRight < clipRight) clipRight = savedRight;
				if (savedBottom < clipBottom) clipBottom = savedBottom;

				short w = (short) (clipRight - clipX);
				short h = (short) (clipBottom - clipY);

				// Only a non-empty intersection is applied as the clip.
				if (w > 0 && h > 0) {
					ArrayOps.setClip(clipX, clipY, w, h, shape);
				}

				// Vẽ child
				ArrayOps.game.scene.draw(shape);

				ArrayOps.setClip(savedX, savedY, savedWidth, savedHeight, shape);
			}
		}
		// Runs outside the lock; while the extra scene draw happens, busy is true.
		ArrayOps.busy = false;
		if (ArrayOps.pendingRemoval) {
			ArrayOps.busy = true;
			ArrayOps.draw(ArrayOps.game.scene);
			ArrayOps.pendingRemoval = false;
		}
		// The finished frame is copied to the screen at the origin.
		g.drawImage(ArrayOps.offscreen, 0, 0);
		g.unlock(true);
	}
}
