public final class CombatController extends Stage {

    public BigNum[] frames2;
    public TileLayer bonusSlot;
    public Scroller guardMeter;
    public Layer[][] cells;  // Layer[2][4]
    public Layer shadow;
    public boolean transformed;
    public ArrayOps world;
    public Layer[] bodyBoxes;
    public Scroller stamina;
    public ContainerWidget trail;
    public boolean hitStopped;
    public Layer limb;
    public TileLayer weapon;
    public int scoreAccum;
    public boolean[] gripHeld; // per-side grip shown
    public TileLayer fuse;
    public Scroller overlayGauge;
    public Layer headOverlay;
    public boolean[] inputLatched;
    public int cooldownFrames;    // cooldown timer
    public ContainerWidget[] tint;
    public TileLayer jumpPad;
    public TileLayer projectile;
    public Scroller comboMeter;
    public int invulnFrames;
    public Scroller[] gauges;
    public ContainerWidget parent2;
    public TileLayer dialogueSprite;
    public byte phase;     // mode state
    public TileLayer missile;
    public int chargeLevel;
    public byte stance;        // move mode
    public TileLayer headBox;
    public ContainerWidget halo;
    public boolean ricochet;
    public Layer[] hands = new Layer[2];
    public Drawable anchor2;
    public byte moveKind;
    public int recoveryTimer;
    public int bufferedCommand;
    public Scroller reserve;
    public TileLayer spinner;

    // Setup: load panels, bind HUD widgets, create layers and cells.
    public void setup() {
        GameScene gs = ArrayOps.game.scene;

        if (!ArrayOps.isLoaded((byte) 7)) {
            ArrayOps.load((byte) 7, gs);
        }
        if (!ArrayOps.isLoaded((byte) 6)) {
            ArrayOps.load((byte) 6, gs);
        }

        super.setup();

        GameScene scene = ArrayOps.game.scene;
        ArrayOps.fill(scene.keysDown, 0, 28);
        scene.heldKey = 0;
        for (short s1 = 0; s1 < 28; s1++) {
            if (scene.keyMap[s1] == 0) {
                scene.keyMap[s1] = s1;
            }
        }

        // Set anchor tables
        ArrayOps.setAnchor(11, 3, ArrayOps.game.scene);
        ArrayOps.setAnchor(13, 4, ArrayOps.game.scene);

        ContainerWidget handPanel = (ContainerWidget) ArrayOps.fetch(1, resources);
        ContainerWidget handPanel2 = (ContainerWidget) ArrayOps.fetch(6, resources);
        parent2 = (ContainerWidget) ArrayOps.fetch(57, resources);

        boolean dual = world.kind == 3;
        if (!dual) {
            ArrayOps.setVisible(false, (Drawable) ArrayOps.fetch(5, resources));
        }

        fuse = (TileLayer) ArrayOps.fetch(31, resources);

        missile = (TileLayer) ArrayOps.fetch(53, resources);
        reserve = (Scroller) ArrayOps.fetch(54, resources);

        ArrayOps.setVisible(false, missile);

        projectile = (TileLayer) ArrayOps.fetch(38, resources);

        for (int i = 0; i < 8; i++) {
            frames2[i] = (BigNum) ArrayOps.fetch(10 + i, resources);
        }

        guardMeter = (Scroller) ArrayOps.fetch(78, resources);

        int nextCell = 0;

        if (ArrayOps.countsLines(world)) {
            if (world.kind == 3) {
                weapon = (TileLayer) ArrayOps.fetch(50, resources);
            } else {
                weapon = ArrayOps.counterLabel(0, 43, this);
                nextCell = 1;
            }
        }

        if (ArrayOps.hasClock(world)) {
            spinner = ArrayOps.counterLabel(nextCell, 44, this);
            ArrayOps.refreshClock(this);
            nextCell++;
        }

        if ((world.kind == 2) || (world.kind == 0)) {
            projectile = ArrayOps.counterLabel(nextCell, 41, this);
            nextCell++;
            if (world.kind == 0) {
                bonusSlot = ArrayOps.counterLabel(nextCell, 46, this);
                nextCell++;
            }
        }

        // Init focus overlays
        for (int i = 0; i < nextCell; i++) {
            ContainerWidget focus = (ContainerWidget) ArrayOps.fetch(32 + i, resources);
            ArrayOps.setVisible(true, focus);
            if (world.kind == 3) {
                ArrayOps.setPosition((short) (focus.originX + (i == 0 ? 179 : 0)), (short) 207, focus);
                if (i == 0) {
                    ArrayOps.setVisible(false, ArrayOps.child(0, focus));
                    ArrayOps.setVisible(true, ArrayOps.child(1, focus));
                }
            }
        }

        dialogueSprite = (TileLayer) ArrayOps.fetch(9, resources);
        if (world.kind == 3) {
            ArrayOps.setVisible(true, dialogueSprite);
        } else {
            ArrayOps.setVisible(false, dialogueSprite);
        }

        stamina = (Scroller) ArrayOps.fetch(25, resources);
        if (world.kind == 3) {
            stamina.active = false;
        }
        anchor2 = (Drawable) ArrayOps.fetch(28, resources);
        ArrayOps.setVisible(false, anchor2);

        for (int i = 0; i < 2; i++) {
            Drawable anchor = (ContainerWidget) ArrayOps.fetch(29 + i, resources);

            // Create layer for grip
            bodyBoxes[i] = new Layer(3);
            ArrayOps.setSize(anchor.width, anchor.height, bodyBoxes[i]);
            ArrayOps.attachChild(anchor, bodyBoxes[i]);
            ArrayOps.attach(bodyBoxes[i], anchor);
            ArrayOps.setVisible(false, bodyBoxes[i]);

            // Create scroller for grip
            gauges[i] = (Scroller) ArrayOps.fetch(23 + i, resources);

            CurveAnimator animator = (CurveAnimator) ArrayOps.fetch(26 + i, resources);
            animator.listener = bodyBoxes[i];
            animator.listenerId = 103;
            animator.notified = 0;
            animator.changed = 0;
        }

        // Check if side engaged
        boolean leftSide = ArrayOps.hasGarbage((byte) 0, world);
        if (leftSide || ArrayOps.hasGarbage((byte) 1, world)) {
            ArrayOps.showOverlay(true, this);
            ArrayOps.openPanel((byte) (leftSide ? 2 : 3), this);
            gauges[(leftSide ? 0 : 1)].position = 200;
        }

        Context context = ArrayOps.loadResources((byte) 32, true, gs);
        hands[0] = new Layer(world.cursors[0].owner.board, context, true, 2);
        ArrayOps.attach(handPanel, hands[0]);
        comboMeter = (Scroller) ArrayOps.fetch(19, resources);
        Context layerContext = ArrayOps.loadResources((byte) 30, true, gs);

        if (world.kind == 3) {
            overlayGauge = (Scroller) ArrayOps.fetch(92, resources);
            ArrayOps.startClip(overlayGauge);
        }

        if (world.kind == 3) {
            Context context2 = ArrayOps.loadResources((byte) 31, true, gs);
            hands[1] = new Layer(world.cursors[1].owner.board, context2, 2);
            ArrayOps.attach(handPanel2, hands[1]);
        }

        headOverlay = new Layer(layerContext, 3, 0);
        ArrayOps.attach(handPanel, headOverlay);
        limb = new Layer(layerContext, 0, 0);
        ArrayOps.attach(handPanel, limb);
        Movement piece = world.cursors[0].owner.piece;
        boolean flag = piece != null && !piece.finished;
        if (flag) {
            ArrayOps.setPose(piece, false, limb);
            ArrayOps.placeCells(limb);
        }
        if (world.showGhost && flag) {
            ArrayOps.setPose(ArrayOps.ghostOf(world.cursors[0]), true, headOverlay);
            ArrayOps.placeCells(headOverlay);
        } else {
            ArrayOps.setVisible(false, headOverlay);
        }

        ContainerWidget shadowPanel = (ContainerWidget) ArrayOps.fetch(8, resources);
        shadow = new Layer(layerContext, 0);
        ArrayOps.attach(shadowPanel, shadow);
        Movement heldPiece = world.cursors[0].owner.heldPiece;
        if (heldPiece == null) {
            ArrayOps.setVisible(false, shadow);
        } else {
            ArrayOps.setPose(heldPiece, false, shadow);
        }

        // Set frame elements
        for (int i = 0; i < 2; i++) {
            tint[i] = (ContainerWidget) ArrayOps.fetch(21 + i, resources);
        }
        for (int i = 0; i < 1; i++) {
            ContainerWidget cellPanel = (ContainerWidget) ArrayOps.fetch(7 + i, resources);
            for (int j = 0; j < 4; j++) {
                cells[i][j] = new Layer(layerContext, 0);
                ArrayOps.attach(cellPanel, cells[i][j]);
                ArrayOps.setPosition((short) 0, (short) (j <= 1 ? j * 55 : 55 + (j - 1) * 44), cells[i][j]);
            }
            ArrayOps.showNext((byte) i, this);
        }
        ArrayOps.setVisible(cells[0][0].palette != null, tint[0]);
        ArrayOps.setVisible(shadow.palette != null, tint[1]);
        trail = (ContainerWidget) ArrayOps.fetch(7, resources);
        headBox = (TileLayer) ArrayOps.fetch(59, resources);
        halo = (ContainerWidget) ArrayOps.fetch(58, resources);
        jumpPad = (TileLayer) ArrayOps.fetch(51, resources);
        if (world.kind == 3) {
            ArrayOps.refreshBoard((byte) 0, this);
            ArrayOps.refreshBoard((byte) 1, this);
        }
        refreshBoxes();
        ArrayOps.refreshAll(this);
        updateSide((byte) 0);
        if (world.kind == 3) {
            updateSide((byte) 1);
        }
    }

    // Tears down sprites/scrollers/boxes adopted by setup.
    public void cleanup() {
        GameScene gs;

        gs = ArrayOps.game.scene;
        ArrayOps.fill(gs.keysDown, 0, 28);
        gs.heldKey = 0;
        for (short s1 = 0; s1 < 28; s1++) {
            if (gs.keyMap[s1] == s1) {
                gs.keyMap[s1] = 0;
            }
        }

        // Reset anchor tables
        ArrayOps.setAnchor(11, 0, ArrayOps.game.scene);
        ArrayOps.setAnchor(13, 0, ArrayOps.game.scene);

        if (hands[0] != null) {
            ArrayOps.release(comboMeter, ArrayOps.game.scene.timeline);
            for (int i = 0; i < 2; i++) {
                ArrayOps.attachChild(bodyBoxes[i], ArrayOps.child(0, bodyBoxes[i]));
                bodyBoxes[i] = null;
                ArrayOps.release(gauges[i], ArrayOps.game.scene.timeline);
            }
            ArrayOps.release(stamina, ArrayOps.game.scene.timeline);
            ArrayOps.attach(null, hands[0]);
            ArrayOps.dispose(hands[0]);
            hands[0] = null;
            if (world.kind == 3) {
                ArrayOps.attach(null, hands[1]);
                ArrayOps.dispose(hands[1]);
                hands[1] = null;
            }
            hands[1] = null;
            ArrayOps.attach(null, limb);
            limb = null;
            ArrayOps.attach(null, shadow);
            shadow = null;
            ArrayOps.attach(null, headOverlay);
            headOverlay = null;
            for (int i = 0; i < 1; i++) {
                for (int j = 0; j < 4; j++) {
                    ArrayOps.attach(null, cells[i][j]);
                    cells[i][j] = null;
                }
            }
            ArrayOps.release(reserve, ArrayOps.game.scene.timeline);
            if (overlayGauge != null) {
                ArrayOps.release(overlayGauge, ArrayOps.game.scene.timeline);
            }
            ArrayOps.release(guardMeter, ArrayOps.game.scene.timeline);
        }
        super.cleanup();
    }

    public boolean handleKey(int key, boolean pressed) {
        if (phase == 3) {
            if (pressed) {
                return handleHit(key);
            }
            else {
                return handleAttack(key);
            }
        }
        else {
            for (int i = 0; i < 2; i++) {
                inputLatched[i] = false;
            }
            bufferedCommand = 0;
            ArrayOps.setSoftDrop(false, world.cursors[0].owner);
            return super.handleKey(key, pressed);
        }
    }

    public boolean handleCommand(int cmd) {
        switch (cmd) {
            case 2:
                break;
            case 20:
                if (phase == 6) {
                    cmd = 35;
                }
                return super.handleCommand(cmd);
            default:
                return super.handleCommand(cmd);
        }
        return true;
    }

    // Attack-mode cursor input: releases a latched side
    private boolean handleHit(int key) {
        if (key == bufferedCommand) {
            bufferedCommand = 0;
        }
        if ((key == 3) || (key == 4) || (key == 11) || (key == 13)) {
            int side;
            switch (key) {
                case 3:
                case 11:
                    side = 0;
                    break;
                case 4:
                case 13:
                    side = 1;
                    break;
                default:
                    side = 2;
            }
            inputLatched[side] = false;
            if (inputLatched[side == 1 ? 0 : 1]) {
                bufferedCommand = (side == 1 ? 0 : 1) == 1 ? 4 : 3;
            }
        }
        Cursor cur = world.cursors[0];
        boolean handled = false;
        if (cur.side == 0) {
            int cmd = key;
            if (cur.ready) {
                cmd = ArrayOps.remap(key);
            }
            switch (cmd) {
                case 2:
                case 15:
                    ArrayOps.setSoftDrop(false, cur.owner);
                    handled = true;
            }
        }
        if (handled) {
            return true;
        }
        else {
            return super.handleKey(key, true);
        }
    }

    // Per-cursor state machine
    private boolean handleAttack(int key) {
        if ((key == 3) || (key == 4) || (key == 11) || (key == 13)) {
            bufferedCommand = key;
            recoveryTimer = 300;
            int side;
            switch (key) {
                case 3:
                case 11:
                    side = 0;
                    break;
                case 4:
                case 13:
                    side = 1;
                    break;
                default:
                    side = 2;
            }
            inputLatched[side] = true;
            if (inputLatched[side == 1 ? 0 : 1]) {
                bufferedCommand = 0;
                return true;
            }
        }
        Cursor cur = world.cursors[0];
        boolean handled = false;
        if (cur.side == 0) {
            int cmd = key;
            int state = cur.owner.state;
            if ((state == 2) || (state == 3)) {
                cur.ready = cur.countdown == 2;
                if (cur.ready) {
                    cmd = ArrayOps.remap(key);
                }
                switch (cmd) {
                    case 1:
                    case 9:
                        ArrayOps.hardDrop(cur.owner);
                        handled = true;
                        break;
                    case 2:
                    case 15:
                        ArrayOps.setSoftDrop(true, cur.owner);
                        handled = true;
                        break;
                    case 3:
                    case 11:
                        ArrayOps.setAction(0, cur.owner);
                        ArrayOps.tryAction(cur);
                        handled = true;
                        break;
                    case 4:
                    case 13:
                        ArrayOps.setAction(1, cur.owner);
                        ArrayOps.tryAction(cur);
                        handled = true;
                        break;
                    case 7:
                        if (cur.countdown != 3) {
                            ArrayOps owner = cur.owner;
                            if (owner.canHold) {
                                if (owner.heldPiece == null) {
                                    owner.heldPiece = owner.piece;
                                    owner.piece = ArrayOps.nextPiece(owner);
                                }
                                else {
                                    Movement swap = owner.heldPiece;
                                    owner.heldPiece = owner.piece;
                                    owner.piece = swap;
                                }
                                Movement mv = owner.heldPiece;
                                mv.x = 4;
                                mv.y = 19;
                                owner.heldPiece.rotation = 0;
                                ArrayOps.queue(5, owner.clock, owner.eventQueue);
                                ArrayOps.queue(2, owner.clock, owner.eventQueue);
                                owner.waitTime = 500;
                                owner.canHold = false;
                            }
                        }
                        handled = true;
                        break;
                    case 8:
                    case 16:
                    case 17:
                        ArrayOps.setAction(3, cur.owner);
                        cur.movement.rotation = cur.owner.piece.rotation;
                        ArrayOps.tryAction(cur);
                        cur.flags[12] = true;
                        handled = true;
                        break;
                    case 10:
                    case 12:
                    case 14:
                    case 18:
                    case 20:
                        ArrayOps.setAction(2, cur.owner);
                        cur.movement.rotation = cur.owner.piece.rotation;
                        ArrayOps.tryAction(cur);
                        cur.flags[12] = true;
                        handled = true;
                }
            }
        }
        if (handled) {
            return true;
        }
        else {
            return super.handleKey(key, false);
        }
    }

    public CombatController(byte id, ArrayOps world) {
        super(id, 0);
        cells = new Layer[2][4];
        frames2 = new BigNum[8];
        gauges = new Scroller[2];
        bodyBoxes = new Layer[2];
        tint = new ContainerWidget[2];
        gripHeld = new boolean[2];
        inputLatched = new boolean[2];
        this.world = world;
        invulnFrames = 250;
        moveKind = 0;
        stance = 0;
        phase = 0;
        for (int i = 0; i < 2; i++) {
            gripHeld[i] = false;
        }
        for (int i = 0; i < 2; i++) {
            inputLatched[i] = false;
        }
    }

    public void detach() {
        if (ArrayOps.game.scene.stagesOver == 0) {
            handleCommand(20);
        }
        else {
            super.detach();
        }
    }

    public void step(int dt, int frames) {
        if ((subState < 3) || (subState >= 6)) {
            super.step(dt, frames);
            return;
        }

        // Update state machine
        if (phase != 0) {
            if ((moveKind == 2) || (moveKind == 4)) {
                if (!ArrayOps.isActive(gauges[0]) && (gauges[0].position >= 200)) {
                    ArrayOps.closePanel(moveKind, this);
                }
            }
            else {
                if (((moveKind == 3) || (moveKind == 5)) && !ArrayOps.isActive(gauges[1]) && (gauges[1].position >= 200)) {
                    ArrayOps.closePanel(moveKind, this);
                }
            }
            if (!ArrayOps.isActive(guardMeter) && (guardMeter.position >= 1000)) {
                ArrayOps.closePanel((byte) 7, this);
            }
            if (!ArrayOps.isActive(comboMeter) && (comboMeter.position >= 3000)) {
                ArrayOps.closePanel((byte) 1, this);
            }
        }

        if (cooldownFrames >= 0) {
            cooldownFrames -= frames;
        }

        boolean fire = false;
        if (cooldownFrames <= 0) {
            byte action = 1;
            switch (phase) {
                case 0:
                    phase = 3;
                    action = 0;
                    break;
                case 1:
                    if (stance == 0) {
                        phase = 3;
                        action = 0;
                    }
                    break;
                case 3:
                    action = 0;
                    break;
                case 6:
                    dirty = true;
                    action = 2;
                    handleCommand(35);
            }
            if (action == 2) {
                return;
            }
            fire = action == 0;
        }

        if (fire) {
            if (world.mode != 1) {
                ArrayOps.tickUp(frames, world);
            }
            else {
                ArrayOps.tickDown(frames, world);
            }
        }

        ArrayOps.stepPlayer((byte) 0, frames, fire, this);
        if (world.kind == 3) {
            ArrayOps.stepPlayer((byte) 1, frames, fire, this);
        }

        if (fire) {
            Cursor cur = world.cursors[0];
            ArrayOps owner = cur.owner;

            // Reset piece
            if (cur.flags[1]) {
                ArrayOps.setPose(owner.piece, false, limb);
                ArrayOps.placeCells(limb);
                if (world.showGhost) {
                    ArrayOps.setPose(ArrayOps.ghostOf(cur), true, headOverlay);
                    ArrayOps.setVisible(false, headOverlay);
                }
            }

            // Ricochet
            if (cur.flags[11]) {
                if (ArrayOps.countsLines(world)) {
                    ricochet = true;
                }
            }
            if (cur.flags[12]) {
                ArrayOps.placeCells(limb);
                ArrayOps.placeCells(headOverlay);
            }

            if (cur.flags[2]) {
                ArrayOps.setPose(null, false, limb);
                ArrayOps.setPose(null, false, headOverlay);
                if (!owner.hardDropped) {
                    ArrayOps.queueSound((byte) 0, ArrayOps.game.scene.soundBank);
                } else {
                    ArrayOps.queueSound((byte) 1, ArrayOps.game.scene.soundBank);
                }
            }

            // Special
            if (cur.flags[13]) {
                playSpecial(owner.specialId);
                if (hitStopped) {
                    hitStopped = false;
                }
                else {
                    int hits = owner.rowsCleared;
                    if (hits > 0) {
                        if ((world.kind == 3) && (hits > 1)) {
                            ArrayOps.queueSound((byte) 13, ArrayOps.game.scene.soundBank);
                        }
                        else {
                            ArrayOps.queueSound((byte) (hits != 1 ? (hits != 2 ? (hits != 3 ? (hits != 4 ? 17 : 6) : 5) : ((owner.board.topCursor != -1) || (owner.board.currentQueueIndex != -1) ? 8 : 4)) : ((owner.board.topCursor != -1) || (owner.board.currentQueueIndex != -1) ? 7 : 3)), ArrayOps.game.scene.soundBank);
                        }
                    }
                }
            }

            // Transform to advanced
            if (cur.flags[9]) {
                transformed = true;
                playSpecial(7);
                updateSide((byte) 0);
                updateSide((byte) 1);
            }

            if (cur.flags[3]) {
                ArrayOps.setPose(owner.heldPiece, false, shadow);
                ArrayOps.setVisible(shadow.palette != null, tint[1]);
                ArrayOps.queueSound((byte) 2, ArrayOps.game.scene.soundBank);
            }

            if (cur.flags[10]) {
                ArrayOps.queueSound((byte) 12, ArrayOps.game.scene.soundBank);
                hitStopped = true;
                ArrayOps.refreshAll(this);
            }

            // Per-cursor flags
            int k = 0;
            int mx;
            for (; k < (world.kind == 3 ? 2 : 1); k++) {
                mx = k;
                cur = world.cursors[(byte) k];

                // Reset cursor
                if (cur.flags[1]) {
                    if (k == 0) {
                        ArrayOps.showNext((byte) k, this);
                    }
                }

                if (cur.flags[15]) {
                    int side = world.kind == 3 && world.cursors[0].owner.kind == 2 ? 1 : 0;
                    int slot = world.cursors[side].owner.outcome;
                    phase = 6;
                    ArrayOps.setText(new BigNum(frames2[slot]), missile);
                    if ((slot == 1) || (slot == 2) || (slot == 3)) {
                        ArrayOps.openPanel((byte) 1, this);
                        ArrayOps.queueSound((byte) (side == 0 ? 10 : 11), ArrayOps.game.scene.soundBank);
                        ArrayOps.vibrate(750);
                    }
                    cooldownFrames = 3000;
                    ArrayOps.setVisible(true, missile);
                    ArrayOps.closePanel((byte) 6, this);
                    ArrayOps.setVisible(false, headOverlay);
                }

                if (cur.flags[4]) {
                    ArrayOps.showOverlay(true, this);
                    if (moveKind != 0) {
                        ArrayOps.closePanel(moveKind, this);
                    }
                    ArrayOps.openPanel((byte) (mx == 0 ? 2 : 3), this);
                    if (mx == 1) {
                        ArrayOps.queueSound((byte) 14, ArrayOps.game.scene.soundBank);
                    }
                }

                if (cur.flags[5]) {
                    ArrayOps.showOverlay(false, this);
                }

                if (cur.flags[6]) {
                    ArrayOps.showOverlay(true, this);
                    if (moveKind != 0) {
                        ArrayOps.closePanel(moveKind, this);
                    }
                    ArrayOps.openPanel((byte) (mx == 0 ? 4 : 5), this);
                }

                if (cur.flags[7]) {
                    ArrayOps.showOverlay(false, this);
                }

                if (cur.flags[8]) {
                    ArrayOps.refreshBoard((byte) k, this);
                }

                if (cur.flags[13]) {
                    refreshBoxes();
                    updateSide((byte) k);
                }

                int m;
                for (m = 0; m < 17; m++) {
                   cur.flags[m] = false;
                }
            }

            if (recoveryTimer > 0) {
                recoveryTimer -= frames;
            }
            else {
                k = bufferedCommand;
                recoveryTimer += 30;

                // Replay the buffered side command
                cur = world.cursors[0];
                mx = k;

                if ((cur.side == 0) && ((cur.owner.state == 2) || (cur.owner.state == 3))) {
                    if (cur.ready) {
                        mx = ArrayOps.remap(k);
                    }
                    switch (mx) {
                        case 3:
                        case 11:
                            ArrayOps.setAction(0, cur.owner);
                            ArrayOps.tryAction(cur);
                            break;
                        case 4:
                        case 13:
                            ArrayOps.setAction(1, cur.owner);
                            ArrayOps.tryAction(cur);
                            break;
                    }
                }
            }

            k = world.cursors[0].owner.state;
            if ((k == 2) || (k == 3)) {
                if (headOverlay.palette != null) {
                    if ((!hands[0].clearing) && (!hands[0].filled)) {
                        k = 0;
                    }
                    else {
                        k = 1;
                    }
                    if (k == 0) {
                        ArrayOps.setVisible(true, headOverlay);
                    }
                }
                ArrayOps.placeCells(headOverlay);
                ArrayOps.placeCells(limb);
            }

            if (ArrayOps.hasClock(world) && (world.cursors[0].owner.clock - scoreAccum > 1000)) {
                scoreAccum += 1000;
                ArrayOps.refreshClock(this);
            }

            if (ricochet) {
                invulnFrames -= frames;
                if (invulnFrames <= 0) {
                    invulnFrames += 250;
                    ricochet = false;
                    ArrayOps.refreshLines(this);
                }
            }
        }

        super.step(dt, frames);
    }

    public void update2() {
        super.update2();
        ArrayOps.setSoftKey(0, null, 0, this);
        if (ArrayOps.game.scene.world.kind == 3) {
            transformed = world.cursors[0].owner.clock >= world.timeLimit;
            if (transformed) {
                ArrayOps.refreshClock(this);
            }
            if (transformed) {
                updateSide((byte) 0);
                updateSide((byte) 1);
            }
        }
    }

    private void refreshBoxes() {
        if ((world.kind == 2) || (world.kind == 0)) {
            int c1 = world.cursors[0].owner.rowsToGo;
            ArrayOps.setText(new BigNum(c1 < 0 ? -c1 : c1), projectile);
            if (world.kind == 0) {
                int score = world.cursors[0].owner.shownScore;
                if (score < 0) {
                    score = 0;
                }
                ArrayOps.setText(new BigNum(score), bonusSlot);
            }
        }
        if (ArrayOps.countsLines(world)) {
            ArrayOps.refreshLines(this);
        }
    }

    private void updateSide(byte side) {
        if (world.cursors[side].owner.board.boardLimit > 26 && !transformed) {
            if (gripHeld[side]) {
                ArrayOps.setDanger(false, side, this);
            }
        } else {
            if (!gripHeld[side]) {
                ArrayOps.setDanger(true, side, this);
            }
        }
    }

    private void playSpecial(int id) {
        if (id == -1) {
            return;
        }
        if (world.cursors[0].owner.level >= 12 && id != 7) {
            return;
        }

        int gfx = 80 + id; // special-effect gfx id
        if (!ArrayOps.isActive(guardMeter)) {
            ArrayOps.closePanel((byte) 7, this);
        }
        BigNum digits = (BigNum) ArrayOps.fetch(gfx, resources);

        TileLayer lb = null;
        for (int k = 0; k < 2; k++) {
            lb = (TileLayer) ArrayOps.fetch(88 + k, resources);
            ArrayOps.setText(new BigNum(digits), lb);
        }
        ArrayOps.setFont((Segment) ArrayOps.fetch(90 + (lb.height > 21 ? 1 : 0), resources), lb);

        Drawable container = (ContainerWidget) ArrayOps.fetch(79, resources);
        short[] ss = ArrayOps.point(lb.width, lb.height);
        ArrayOps.setSize(ss[0], ss[1], container);

        ArrayOps.openPanel((byte) 7, this);
        ArrayOps.setFlag(0x10000, guardMeter);
    }
}
