// Drawable of four kinds, chosen at construction: a text in a font (0), a frame
// drawn by ArrayOps (1), an image (2) and an animation (3).
public final class TileLayer extends Drawable {

    public Segment     font;
    public BigNum      text;
    public ImageData   anim;
    public ImageData   frame;
    /**
     * lineWidths holds each row's width for alignment and lineStarts each row's first character,
     * with one entry past the last row.
     */
    public short[]     lineWidths;
    public short[]     lineStarts;
    /**
     * timer is the animation time set through property 7, and samples is the one-slot buffer
     * applyTime resolves into.
     */
    public int         timer;
    public byte        mode;
    public byte        kind;
    /**
     * flipped and visible2 steer kind 2's choice of image draw; for kind 0, visible2 lets draw use
     * several rows.
     */
    public boolean     flipped;
    public boolean     visible2;
    public int[]       samples;
    
    /**
     * These three are shared by kinds: kind 1 keeps its colour components here, while kind 0
     * treats width2 as the first row to draw, height2 as the row count and originX2 as the width
     * reset compares against.
     */
    public short originX2;
    public short width2;
    public short height2;

    /**
     * Kind 0 starts with an empty text and one row; kind 3 gets the samples slot that applyTime
     * writes to; kinds 1 and 2 set only kind.
     */
    public TileLayer(int param) {
        kind = (byte) param;
        if (param == 0) {
        	mode = (byte) 0;
            text = new BigNum();
            height2 = 1;
            return;
        }
        if (param != 3) {
            return;
        }
        samples = new int[1];
    }
    
    public TileLayer(ContainerWidget container, Segment font, BigNum text,
            short lx, short ly, short w, short h, byte mode, int param) {
        kind = (byte) param;
        // One row until layout says otherwise, so draw takes the single-row path.
        height2 = 1;
        ArrayOps.attach(container, this);
        ArrayOps.setBounds(lx, ly, w, h, this);
        ArrayOps.setFont(font, this);
        ArrayOps.setText(text, this);
        // Redraws only when the given mode differs from the field's current value.
        if (this.mode != mode) {
            this.mode = mode;
            ArrayOps.draw(this);
        }
    }

    /**
     * The reads must stay in this order to follow the stored layout: header, text (tag 8), font
     * (tag 1), mode, a short, then visible2.
     */
    public final void load(Context ctx) {
        ArrayOps.readHeader(ctx, this);
        text = null;
        text = (BigNum) ArrayOps.readRef((short) 8, false, false, ctx);
        font = (Segment) ArrayOps.readRef((short) 1, false, false, ctx);
        mode = ArrayOps.readByte(ctx);
        // The short is read only to step past it.
        ArrayOps.readShort(ctx);
        visible2 = ArrayOps.readBool(ctx);
        ArrayOps.layOut(this);
        if (!visible2) {
            ArrayOps.setVisible(true, this);
        }
    }
    
    public final void loadFrame(Context ctx) {
        ArrayOps.readHeader(ctx, this);
        frame = (ImageData) ArrayOps.readRef((short) -21, true, false, ctx);
        visible2 = ArrayOps.readBool(ctx);
        flipped = ArrayOps.readBool(ctx);
        // These three values are read and dropped to keep the read position in step.
        ArrayOps.readBool(ctx);
        ArrayOps.readBool(ctx);
        ArrayOps.readShort(ctx);
    }
    
    public final void loadPosition(Context ctx) {
        // Skips a leading flag before the three shared shorts.
        ArrayOps.readHeader(ctx, this);
        ArrayOps.readBool(ctx);
        originX2 = ArrayOps.readShort(ctx);
        width2 = ArrayOps.readShort(ctx);
        height2 = ArrayOps.readShort(ctx);
    }
    
    private void applyTime(int property, boolean applyOrCapture, CurveAnimator animator) {
        // Only property 7 is handled here; relative mode adds the captured timer, so values[0] of
        // 5 over a timer of 100 sets time 105.
        if (property == 7) {
            if (applyOrCapture) {
                final int[] resolved = samples;
                int index = 0;
                while (index < 1) {
                    resolved[index] = animator.values[index];
                    if (animator.mode != 0) {
                        resolved[index] += animator.values[4 + index];
                    }
                    index++;
                }
                ArrayOps.setTime(resolved[0], this);
            } else {
                animator.values[4] = timer;
            }
        } else {
            super.applyParams(property, applyOrCapture, animator);
        }
    }
    
    // The three values are kept as unsigned bytes.
    private void applyColor(int paramId, boolean applyOrCapture, CurveAnimator animator) {
        if (paramId == 8) {
            if (applyOrCapture) {
                int[] resolved = animator.values;
                short[] adjusted = new short[3];
                if (animator.mode != 0) {
                    // Sums wrap to one byte: 200 plus a captured 100 is 300, stored as 44.
                    adjusted[0] = (short) ((byte) (resolved[0] + resolved[4]) & 255);
                    adjusted[1] = (short) ((byte) (resolved[1] + resolved[5]) & 255);
                    adjusted[2] = (short) ((byte) (resolved[2] + resolved[6]) & 255);
                } else {
                    adjusted[0] = (short) ((byte) resolved[0] & 255);
                    adjusted[1] = (short) ((byte) resolved[1] & 255);
                    adjusted[2] = (short) ((byte) resolved[2] & 255);
                }
                int sx = adjusted[0];
                int sy = adjusted[1];
                int sz = adjusted[2];
                // Redraws only when a component actually changes.
                if (sx != originX2 || sy != width2 || sz != height2) {
                    originX2 = (short) sx;
                    width2 = (short) sy;
                    height2 = (short) sz;
                    ArrayOps.draw(this);
                }
            } else {
                animator.values[4] = originX2;
                animator.values[5] = width2;
                animator.values[6] = height2;
            }
        } else {
            super.applyParams(paramId, applyOrCapture, animator);
        }
    }
    
    private void refresh() {
    	// Draws only when both visible and visible2 are set; the base update runs either way.
    	if (visible && visible2) {
    		ArrayOps.draw(this);
    	}
    	super.update();
    }
    
    // Routes animated parameters to the handler of this kind.
    @Override
    public final void applyParams(int param, boolean loading, CurveAnimator params) {
        // Kinds 1 and 3 handle their own property and pass the rest to Drawable; kinds 0 and 2 use
        // only Drawable's properties.
        switch (kind) {
            case 3:
                applyTime(param, loading, params);
                break;
            case 1:
                applyColor(param, loading, params);
                break;
            default:
                super.applyParams(param, loading, params);
                break;
        }
    }
    
    // Dispatches to the drawing routine of this kind.
    public final void draw(Shape drawer) {
        switch (kind) {
            case 3:
                // Nothing is drawn until anim, or frame for kind 2, is set.
                if (anim == null) return;
                ArrayOps.drawAnimated(timer, drawer, originX, originY, width, height, visible2, flipped, anim);
                break;
            case 2:
                if (frame == null) return;
                // Either flag selects the region draw; otherwise the image is drawn plainly at the
                // layer's bounds.
                if (visible2 || flipped) {
                    ArrayOps.drawImageRegion(frame, frame.originY, frame.originX, (short) 0, (short) 0, (short) 0, (short) 0, frame.originY, frame.originX, originX, originY, width, height, drawer);
                } else {
                    ArrayOps.drawImage(frame, originX, originY, (short) 0, (short) 0, width, height, drawer);
                }
                break;
            case 1:
                ArrayOps.drawFrame(drawer, originX, originY, width, height, this);
                break;
            default:
                BigNum indexBn = text;
                Segment activeSegment = font;
                // A text whose first character is 0 draws nothing, as does a missing font.
                if (indexBn.chars[0] == 0) return;
                if (activeSegment == null) return;
                if (!visible2 || height2 <= 1) {
                    // Single row: drawn only when it touches the clip area.
                    int tileIndex = ArrayOps.length(indexBn.chars);
                    short sprite_id = lineWidths[0];
                    if (indexBn.chars[0] == 0) return;
                    short adjustedX = (short) (originX + drawer.translateX);
                    short adjustedY = (short) (originY + drawer.translateY);
                    // Lying fully inside the clip sets insideClip; otherwise a touching edge still
                    // counts, so with clip x 0 and width 100 a layer at x 100 is still drawn.
                    if (adjustedX >= drawer.clipX && adjustedY >= drawer.clipY 
                            && (short) (adjustedX + width - 1) <= (short) (drawer.clipX + drawer.clipWidth - 1) 
                            && (short) (adjustedY + height - 1) <= (short) (drawer.clipY + drawer.clipHeight - 1)) {
                        drawer.insideClip = true;
                    } else {
                        boolean inside = false;
                        int rbX = adjustedX + width;
                        if (rbX >= drawer.clipX) {
                            int rbY = adjustedY + height;
                            if (rbY >= drawer.clipY) {
                                int px = drawer.clipX + drawer.clipWidth;
                                if (px >= adjustedX) {
                                    int py = drawer.clipY + drawer.clipHeight;
                                    if (py >= adjustedY) {
                                        inside = true;
                                    }
                                }
                            }
                        }
                        if (!inside) return;
                    }
                    ArrayOps.drawText(drawer, indexBn, (short) (originX + ArrayOps.computeOffset(mode, width, sprite_id)), originY, 0, tileIndex, activeSegment);
                    // Cleared after the draw so that later draws on this shape do not see it set.
                    drawer.insideClip = false;
                    break;
                }
                // Several rows: skip the rows above the clip area, then draw
                // until the last row or the bottom of the clip area.
                short[] offTbl = lineStarts;
                short maxRow = height2;
                short startX = originX;
                short startY = originY;
                short tileW = width;
                short tileH = height;
                short firstRow = width2;
                byte tileMode = mode;
                short[] widths = lineWidths;
                if (activeSegment == null) return;
                // Rows repeat every font height plus spacing; the first drawn row's slot is only
                // the font height unless rows were skipped.
                int baseStride = ArrayOps.fontHeight(activeSegment);
                int segLen = baseStride;
                int sourceH = baseStride + activeSegment.spacing;
                int x = (short) (startX + drawer.translateX);
                short shiftY = drawer.translateY;
                int y = (short) (startY + shiftY);
                boolean inside2 = true;
                // Only the horizontal fit is tested here; the vertical fit is tested per row.
                if (x < drawer.clipX || (short) ((x + tileW) - 1) > (short) ((drawer.clipX + drawer.clipWidth) - 1)) {
                    inside2 = false;
                }
                int screenBottom = (short) ((drawer.clipY + drawer.clipHeight) - 1);
                int tileBottom = (short) ((y + tileH) - 1);
                // dx is how far the clip top lies below the layer top; with font height 10,
                // spacing 2 and dx 25, drawY1 = firstRow + 1 + 15 / 12 = firstRow + 2, the row
                // starting at 24.
                int dx = drawer.clipY - y;
                int drawY1 = firstRow;
                int drawY2 = y;
                if (dx > 0) {
                    drawY2 = y + dx;
                    if (dx > baseStride) {
                        drawY1 = firstRow + 1 + ((dx - baseStride) / sourceH);
                        segLen = sourceH;
                    }
                }
                // Returns when the skip passes the last row.
                if (drawY1 > maxRow - 1) return;
                if (tileBottom > screenBottom) tileBottom = screenBottom;
                // seg_src_y and draw_dst_y both hold the row's untranslated y, and clip_y and
                // clip_bottom move the clip into the same space.
                short seg_src_y = (short) (y - drawer.translateY + ((drawY1 - firstRow) * sourceH));
                int clip_y = drawY2 - shiftY;
                int clip_bottom = tileBottom - shiftY;
                int draw_dst_y = startY + ((drawY1 - firstRow) * sourceH);
                int draw_bottom = draw_dst_y + segLen;
                for (int tile_idx = drawY1;; tile_idx++) {
                    // A row counts as fully inside only when the layer fits across and the row's
                    // span lies within the clip.
                    boolean overlap = inside2 && draw_dst_y >= clip_y && draw_bottom - 1 <= clip_bottom;
                    drawer.insideClip = overlap;
                    short tile_sprite = widths[tile_idx];
                    short seg_src_x = (short) (ArrayOps.computeOffset(tileMode, tileW, tile_sprite) + startX);
                    // A row's characters run from lineStarts[row] to lineStarts[row + 1], so
                    // lineStarts needs one more entry than the row count.
                    int tile_h = offTbl[tile_idx + 1] - offTbl[tile_idx];
                    ArrayOps.drawText(drawer, indexBn, seg_src_x, seg_src_y, offTbl[tile_idx], tile_h, activeSegment);
                    seg_src_y = (short) (seg_src_y + sourceH);
                    draw_dst_y = draw_bottom;
                    draw_bottom += sourceH;
                    // Stops after the last row or once the next row starts below the clip bottom.
                    if (tile_idx + 1 >= maxRow || draw_dst_y > clip_bottom) break;
                }
                drawer.insideClip = false;
        }
    }
    
    // Kind 0 marks itself dirty when shown before the base update.
    @Override
    public final void update() {
        // Kinds other than 0 go straight to Drawable's empty update.
        if (kind != 0) {
            super.update();
            return;
        }
        refresh();
    }
    
    // Kind 0 lays its tiles out again when the width no longer matches.
    @Override
    public final void reset() {
        if (kind != 0) {
            super.reset();
            return;
        }
        // Nothing is laid out again unless visible2 is set.
        if (visible2 && originX2 != width) {
            ArrayOps.layOut(this);
        }
    }
}
