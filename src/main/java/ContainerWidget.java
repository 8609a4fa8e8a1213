/**
 * A Drawable that holds other Drawables and behaves according to its kind byte. Kind 0 hands focus
 * to a default child and turns data-5 key messages into focus changes. Kind 3 defers wholly to
 * Drawable, and every other kind moves a selection through its children in response to key
 * messages. load reads the layout and the child list from a Context and attaches each child
 * through ArrayOps. draw shifts the target by origin minus scroll offset, optionally narrows the
 * clip to the widget's own rectangle, draws its content, then undoes both changes.
 */
public class ContainerWidget extends Drawable {

    public boolean vertical;
    public boolean wraps;
    public byte kind;
    public byte keyGroup;
    public byte command;
    public short offsetX;
    public short offsetY;
    public boolean focused;
    public boolean clipEnabled;
    public byte anchor;
    /**
     * Index into children of the current selection; kind 1 starts at -1, meaning no selection, and
     * focusTarget then returns the widget itself.
     */
    public int selectedIndex;
    public int previousIndex;
    public Drawable[] children;
    /**
     * Number of valid entries in children; navigation steps are swallowed without moving when it
     * is zero or less.
     */
    public int childCount;
    public int maxItems;
    public boolean useDefaultChild;
    public Drawable firstChild;
    public Drawable lastChild;
    public Drawable defaultChild;
    /**
     * Neighbouring containers used by navigation: direction 1 moves focus to previousSibling and
     * direction -1 to nextSibling. Message -128 highlights both, but only when previousSibling is
     * set.
     */
    public ContainerWidget nextSibling;
    public ContainerWidget previousSibling;
    public ContainerWidget parent2;

    /**
     * Kind 1 ends up with no selection, wrapping on and horizontal layout; kind 2 is vertical; any
     * other kind keeps field defaults. anchor starts at -1 for every kind until load overwrites
     * it.
     */
    public ContainerWidget(int kind) {
        this.anchor = -1;
        this.kind = (byte) kind;
        switch (kind) {
            case 0:
                break;
            case 2:
                this.children = null;
                this.vertical = true;
                break;
            case 1:
                this.children = null;
                this.vertical = true;
                this.selectedIndex = -1;
                this.previousIndex = -1;
                this.wraps = true;
                this.vertical = false;
                break;
        }
    }

    /**
     * Resolves which drawable receives focus. Kind 0 yields defaultChild when useDefaultChild is
     * set and the child exists. Kind 1 recurses into the selected child, so nested selections
     * resolve to the deepest one; for example, selectedIndex 2 returns children[2].focusTarget().
     */
    public final Drawable focusTarget() {
        Drawable drawable = this;

        switch (this.kind) {
            case 0:
                if (this.useDefaultChild && this.defaultChild != null) {
                    drawable = this.defaultChild;
                }
                return drawable;

            case 1:
                if (this.selectedIndex != -1) {
                    // selectedIndex must be a valid index into children whenever it is not -1,
                    // since it is used without a bounds check.
                    drawable = this.children[this.selectedIndex].focusTarget();
                }
                return drawable;

            default:
                return super.focusTarget();
        }
    }

    public boolean handleMessage(Drawable sender, int msg, int data) {
        switch (this.kind) {
            case 0:
                return handleCommandKey(sender, msg, data);

            case 3:
                return super.handleMessage(sender, msg, data);

            default:
                return handleNavigationKey(sender, msg, data);
        }
    }

    public final boolean handleCommandKey(Drawable sender, int msg, int data) {
        // Only messages -122 to -120 with data 5 are consumed; the setFocus flag is true for every
        // one of them except -122.
        if (msg >= -122 && msg <= -120 && data == 5) {
            ArrayOps.setFocus(msg != -122, this);
            return true;
        }
        return super.handleMessage(sender, msg, data);
    }

    public final boolean handleNavigationKey(Drawable sender, int msg, int data) {
        boolean handled = false;

        // Message -115 closes the widget and is consumed whatever its data.
        if (msg == -115) {
            ArrayOps.closeWidget(this);
            return true;
        }

        // The highlight state follows data being non-zero, yet false is returned, so the message
        // counts as not consumed.
        if (msg == -128) {
            if (this.previousSibling != null) {
                boolean state = (data != 0);
                ArrayOps.setHighlight(state, this.previousSibling);
                ArrayOps.setHighlight(state, this.nextSibling);
            }
            return false;
        }

        // Anything outside -122..-120 is left to Drawable.
        if (msg < -122 || msg > -120) return super.handleMessage(sender, msg, data);

        int direction = 0;

        // Vertical containers map data 1 to -1 and 2 to +1; horizontal ones map 3 to -1 and 4 to
        // +1. Any other data leaves direction at 0 and falls through to keyGroup matching.
        if (this.vertical) {
            if (data == 1) direction = -1;
            else if (data == 2) direction = 1;
        } else if (data == 3) {
            direction = -1;
        } else if (data == 4) {
            direction = 1;
        }

        if (direction != 0) {
            if (this.childCount <= 0) return true;
            if (this.previousSibling != null) {
                ContainerWidget target = (direction == 1) ?
                        this.previousSibling : this.nextSibling;
                // Focus hops to the neighbouring container before the selection moves; setFocus
                // gets false only for message -122.
                ArrayOps.setFocus(msg != -122, target);
            }

            // Only message -120 moves the selection; -122 and -121 stop after the focus step.
            if (msg == -120) {
                if (this.kind != 2) {
                    ArrayOps.moveSelection(direction, true, this);
                } else {
                    ArrayOps.moveSelection(direction, true, this);
                }
            }
            return true;
        }

        // For other data, kinds other than 2 pick the first child whose keyGroup equals data, then
        // select and focus it. When wraps is set, only children with useDefaultChild qualify, and
        // every child must be a ContainerWidget or the cast throws.
        if (this.kind != 2) {
            for (int i = 0; i < this.childCount; i++) {
                ContainerWidget childContainer = (ContainerWidget) this.children[i];
                if ((childContainer.useDefaultChild || !this.wraps) &&
                        data == childContainer.keyGroup) {
                    ArrayOps.selectChild(i, true, this);
                    ArrayOps.setFocus(msg != -122, childContainer);
                    handled = true;
                    break;
                }
            }
        }

        if (handled) return true;
        return super.handleMessage(sender, msg, data);
    }

    /**
     * Routed through setEnabled so that children are updated as well.
     */
    public final void onVisibilityChanged(boolean visible) {
        setEnabled(visible);
    }

    /**
     * Updates this widget first, then each child in firstChild/sibling order, and finally sends
     * message -123 to itself with data 1 when enabled or 0 when disabled.
     */
    public final void setEnabled(boolean enabled) {
        super.onVisibilityChanged(enabled);

        for (Drawable child = this.firstChild; child != null; child = child.sibling) {
            child.onVisibilityChanged(enabled);
        }

        int stateValue = enabled ? 1 : 0;
        ArrayOps.send(this, -123, stateValue, this);
    }

    /**
     * Content is drawn with origin minus scroll offset added to the target translation: with
     * origin (50,20) and offset (10,0) the translation grows by (40,20), so content at x 10 lands
     * at x 50 relative to the parent.
     */
    public void draw(Shape target) {
        short dx = (short) (this.originX - this.offsetX);
        short dy = (short) (this.originY - this.offsetY);

        target.translateX += dx;
        target.translateY += dy;

        if (this.clipEnabled) {
            // The saved clip is converted into this widget's local coordinates by subtracting the
            // just-updated translation, so it can be compared with the visible range
            // offsetX..offsetX+width.
            short savedClipX = (short) (target.clipX - target.translateX);
            short savedClipY = (short) (target.clipY - target.translateY);
            short savedClipW = target.clipWidth;
            short savedClipH = target.clipHeight;

            short newClipX = this.offsetX;
            short newClipY = this.offsetY;
            int savedMaxX = savedClipX + savedClipW;
            int maxX = this.offsetX + this.width;
            int savedMaxY = savedClipY + savedClipH;
            int maxY = this.offsetY + this.height;

            // Intersect the current clip with this widget's own area.
            if (savedClipX > newClipX) {
                newClipX = savedClipX;
            }
            if (savedClipY > newClipY) {
                newClipY = savedClipY;
            }
            if (savedMaxX < maxX) {
                maxX = savedMaxX;
            }
            if (savedMaxY < maxY) {
                maxY = savedMaxY;
            }

            // Example: a saved clip spanning x 0..100 and a widget range of 30..150 give newClipX
            // 30 and maxX 100, so the width is 70. An empty intersection skips drawing entirely.
            short clipWidth = (short) (maxX - newClipX);
            short clipHeight = (short) (maxY - newClipY);

            if (clipWidth > 0 && clipHeight > 0) {
                ArrayOps.setClip(newClipX, newClipY, clipWidth, clipHeight, target);
                ArrayOps.drawContent(target, this);
                // Restores the clip captured before narrowing, so drawing that follows is not cut
                // to this widget's area.
                ArrayOps.setClip(savedClipX, savedClipY, savedClipW, savedClipH, target);
            }
        } else {
            ArrayOps.drawContent(target, this);
        }

        // Reverses the shift with the same short arithmetic, leaving the target's translation as
        // it was on entry.
        target.translateX = (short) ((short) (-dx) + target.translateX);
        target.translateY = (short) ((short) (-dy) + target.translateY);
    }

    /**
     * The stream must hold, in order: a header, offsetX, offsetY, the clip flag, anchor, a child
     * count, then one reference per child. Each child is read with type -58 and attached in stream
     * order; a count of zero or less attaches none.
     */
    public final void load(Context gfx) {
        ArrayOps.readHeader(gfx, this);
        this.offsetX = ArrayOps.readShort(gfx);
        this.offsetY = ArrayOps.readShort(gfx);
        this.clipEnabled = ArrayOps.readBool(gfx);
        this.anchor = ArrayOps.readByte(gfx);
        short count = ArrayOps.readShort(gfx);

        for (int i = 0; i < count; i++) {
            ArrayOps.attach(this, (Drawable) ArrayOps.readRef((short) -58, true, false, gfx));
        }
    }
}
