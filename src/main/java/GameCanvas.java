import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;

/**
 * Canvas lớn chứa toàn bộ hình ảnh của app
 */
public final class GameCanvas extends Canvas {

	public CanvasShape renderer;

	public short viewX, viewY, viewWidth, viewHeight;
	public long lastTime;
	public boolean initialized;

	public GameCanvas() {
		if (ArrayOps.offscreen == null) {
			ArrayOps.offscreen = Image.createImage(240, 267);
		}
		renderer = ArrayOps.rootShape;
	}

	public final void processEvent(int type, int key) {
		if (type == 0) {
			ArrayOps.sendEvent(key, 0, ArrayOps.product);
		}
		if (type == 1) {
			ArrayOps.sendEvent(key, 1, ArrayOps.product);
		}
	}

	public final void paint(final Graphics g) {
		g.lock();
		Graphics offg = ArrayOps.offscreen.getGraphics();
		synchronized (ArrayOps.lock) {
			if (!this.initialized) {
				short[] region = ArrayOps.rootShape.bounds;
				this.viewX = region[0];
				this.viewY = region[1];
				this.viewWidth = region[2];
				this.viewHeight = region[3];
				this.initialized = true;
			}

			ArrayOps.setViewport(viewX, this.viewY, this.viewWidth, this.viewHeight, this.renderer);
			this.renderer.canvas = offg;

			Shape shape = ArrayOps.rootShape;
			if (!shape.active) {
				shape.frameIndex = 0;
				ArrayOps.addRegion((short) 0, (short) 0, (short) shape.dims[0], (short) shape.dims[1], shape);
			}

			int[] areas = shape.rowBits;

			// Merge các vùng vẽ gần nhau
			int i = 0;
			while (i < shape.frameIndex - 1) {
				short x1 = shape.offsetsX[i];
				short y1 = shape.offsetsY[i];
				short w1 = shape.spans[i];
				short h1 = shape.colors[i];

				int j = i + 1;
				while (j < shape.frameIndex) {
					short x2 = shape.offsetsX[j];
					short y2 = shape.offsetsY[j];
					short w2 = shape.spans[j];
					short h2 = shape.colors[j];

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
						shape.offsetsX[i] = x;
						shape.offsetsY[i] = y;
						shape.spans[i] = w;
						shape.colors[i] = h;
						areas[i] = combinedArea;

						// Remove j
						for (int k = j + 1; k < shape.frameIndex; k++) {
							shape.offsetsX[k - 1] = shape.offsetsX[k];
							shape.offsetsY[k - 1] = shape.offsetsY[k];
							shape.spans[k - 1] = shape.spans[k];
							shape.colors[k - 1] = shape.colors[k];
							areas[k - 1] = areas[k];
						}

						x1 = shape.offsetsX[i];
						y1 = shape.offsetsY[i];
						w1 = shape.spans[i];
						h1 = shape.colors[i];
						shape.frameIndex--;
						j--;
					}
					j++;
				}
				i++;
			}

			// Giới hạn vùng clip theo từng vùng cần vẽ lại, vẽ rồi trả vùng clip cũ
			shape.lockedSlot = 0;
			short left = shape.stepCount;
			short top = shape.posY;
			short right = shape.posX;
			short bottom = shape.speed;

			while (true) {
				boolean hasNext;
				if (shape.lockedSlot >= shape.frameIndex) {
					hasNext = false;
				} else {
					int idx = shape.lockedSlot;
					short x = shape.offsetsX[idx];
					short y = shape.offsetsY[idx];
					int a = x + shape.spans[idx];
					int b = shape.stepCount + shape.posX;
					int c = y + shape.colors[idx];
					int d = shape.posY + shape.speed;

					if (x > shape.stepCount) shape.stepCount = x;
					if (y > shape.posY) shape.posY = y;
					if (a < b) b = a;
					if (c < d) d = c;

					shape.posX = (short) (b - shape.stepCount);
					shape.speed = (short) (d - shape.posY);
					shape.lockedSlot++;
					hasNext = true;
				}
				if (!hasNext) {
					shape.lockedSlot = -1;
					shape.frameIndex = 0;
					break;
				}

				short clipX = shape.stepCount;
				short clipY = shape.posY;
				short clipW = shape.posX;
				int savedRight = left + right;
				int clipRight = clipX + clipW;
				int savedBottom = top + bottom;
				int clipBottom = clipY + shape.speed;

				if (left > clipX) clipX = left;
				if (top > clipY) clipY = top;
				if (savedRight < clipRight) clipRight = savedRight;
				if (savedBottom < clipBottom) clipBottom = savedBottom;

				short w = (short) (clipRight - clipX);
				short h = (short) (clipBottom - clipY);

				if (w > 0 && h > 0) {
					ArrayOps.setClip(clipX, clipY, w, h, shape);
				}

				// Vẽ child
				ArrayOps.game.scene.draw(shape);

				ArrayOps.setClip(left, top, right, bottom, shape);
			}
		}
		ArrayOps.busy = false;
		if (ArrayOps.pendingRemoval) {
			ArrayOps.busy = true;
			ArrayOps.draw(ArrayOps.game.scene);
			ArrayOps.pendingRemoval = false;
		}
		g.drawImage(ArrayOps.offscreen, 0, 0);
		g.unlock(true);
	}
}
