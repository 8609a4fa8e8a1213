/**
 * Runs one falling-block play screen for one board, or for two boards when world.kind is 3. setup
 * fetches HUD widgets by resource index, builds the board, piece, ghost, hold and next layers, and
 * fills the counters. cleanup undoes that work and restores the key map. Keys reach the player's
 * piece only while phase is 3. step moves the phase machine on once waitTime runs out, ticks the
 * world clock, steps each player, and then reacts to the per-cursor flags the world raised,
 * clearing them afterwards. Held side keys repeat through repeatKey and repeatTime, which the key
 * handlers and step share.
 */
public final class CombatController extends Stage {

    /**
     * Eight outcome texts taken from resources 10 to 17; step picks one by the owner's outcome
     * value.
     */
    public BigNum[] outcomeTexts;
    public TileLayer scoreLabel;
    public Scroller specialClip;
    /**
     * Only row 0 is created in setup and released in cleanup; row 1 stays null.
     */
    public Layer[][] nextBoxes;  // Layer[2][4]
    public Layer holdBox;
    /**
     * True once a versus game passes its time limit; it forces the danger marks on for both sides.
     */
    public boolean overtime;
    public ArrayOps world;
    public Layer[] markLayers;
    public Scroller playClip;
    public ContainerWidget nextPanel;
    /**
     * Set when flag 10 fires, so the next clear plays no row-count sound; that clear then resets
     * it.
     */
    public boolean skipClearSound;
    public Layer pieceLayer;
    public TileLayer linesLabel;
    /**
     * Clock value last shown, moved up in steps of 1000 so the clock label is redrawn about once
     * per 1000 clock units.
     */
    public int clockShown;
    /**
     * Read by updateDanger, which calls setDanger only when this disagrees with the wanted state.
     */
    public boolean[] dangerShown; // per side: its danger mark shows
    public TileLayer fuse;
    public Scroller versusClip;
    public Layer ghostLayer;
    /**
     * Index 0 is for keys 3 and 11, index 1 for keys 4 and 13; with both held, repeat is
     * cancelled.
     */
    public boolean[] sideHeld;
    public int waitTime;    // ms before the phase moves on
    public ContainerWidget[] boxFrames;
    public TileLayer dangerLabel;
    public TileLayer rowsToGoLabel;
    public Scroller outcomeClip;
    /**
     * Countdown before the lines label catches up after a clear; it starts at 250 and gains 250
     * each time it fires.
     */
    public int linesDelay;
    public Scroller[] markClips;
    public ContainerWidget parent2;
    public TileLayer cpuLabel;
    /**
     * Values used here are 0 (start), 1 (waits for stance 0), 3 (play, keys reach the piece) and 6
     * (outcome shown, then command 35).
     */
    public byte phase;     // mode state
    public TileLayer outcomeLabel;
    public int chargeLevel;
    /**
     * While phase is 1, play stays frozen until this is 0.
     */
    public byte stance;        // move mode
    public TileLayer headBox;
    public ContainerWidget dangerFrame;
    /**
     * Set by a line clear; step refreshes the lines label after linesDelay runs out.
     */
    public boolean linesPending;
    /**
     * Index 1 is only created and disposed when world.kind is 3.
     */
    public Layer[] boards = new Layer[2];
    public Drawable overlay;
    /**
     * step treats 2 and 4 as panels of the left mark clip and 3 and 5 as panels of the right one.
     */
    public byte openMark;
    /**
     * Time left before the held side key repeats: 300 after a press, then 30 between repeats.
     */
    public int repeatTime;
    /**
     * Side key to repeat; 0 means none.
     */
    public int repeatKey;
    public Scroller reserve;
    public TileLayer clockLabel;

    // Setup: load panels, bind HUD widgets, create layers and cells.
    public void setup() {
        // Resource packs 7 and 6 are loaded only when absent, so a second setup does not load them
        // again.
        GameScene gs = ArrayOps.game.scene;

        if (!ArrayOps.isLoaded((byte) 7)) {
            ArrayOps.load((byte) 7, gs);
        }
        if (!ArrayOps.isLoaded((byte) 6)) {
            ArrayOps.load((byte) 6, gs);
        }

        super.setup();

        GameScene scene = ArrayOps.game.scene;
        // Clears all 28 key states. Each unmapped key then maps to itself, and cleanup later
        // resets exactly those self-mapped entries.
        ArrayOps.fill(scene.keysDown, 0, 28);
        scene.heldKey = 0;
        for (short s1 = 0; s1 < 28; s1++) {
            if (scene.keyMap[s1] == 0) {
                scene.keyMap[s1] = s1;
            }
        }

        // Keys 4 and 6 stand for left and right where keys are remapped
        ArrayOps.mapKey(11, 3, ArrayOps.game.scene);
        ArrayOps.mapKey(13, 4, ArrayOps.game.scene);

        // Panels 1 and 6 hold board 0 and board 1; panel 57 is kept in parent2.
        ContainerWidget boardPanel = (ContainerWidget) ArrayOps.fetch(1, resources);
        ContainerWidget boardPanel2 = (ContainerWidget) ArrayOps.fetch(6, resources);
        parent2 = (ContainerWidget) ArrayOps.fetch(57, resources);

        // kind 3 is the two-board game; widget 5 is only shown there.
        boolean dual = world.kind == 3;
        if (!dual) {
            ArrayOps.setVisible(false, (Drawable) ArrayOps.fetch(5, resources));
        }

        fuse = (TileLayer) ArrayOps.fetch(31, resources);

        outcomeLabel = (TileLayer) ArrayOps.fetch(53, resources);
        reserve = (Scroller) ArrayOps.fetch(54, resources);

        ArrayOps.setVisible(false, outcomeLabel);

        rowsToGoLabel = (TileLayer) ArrayOps.fetch(38, resources);

        for (int i = 0; i < 8; i++) {
            outcomeTexts[i] = (BigNum) ArrayOps.fetch(10 + i, resources);
        }

        specialClip = (Scroller) ArrayOps.fetch(78, resources);

        // Counts the counter boxes used so far; each counterLabel call takes the next slot.
        // Example: kind 0 with lines and a clock gives lines slot 0, clock 1, rows-to-go 2 and
        // score 3, so boxes 32 to 35 are shown.
        int nextCell = 0;

        if (ArrayOps.countsLines(world)) {
            // In the two-board game the lines label is a fixed widget, so it takes no box slot.
            if (world.kind == 3) {
                linesLabel = (TileLayer) ArrayOps.fetch(50, resources);
            } else {
                linesLabel = ArrayOps.counterLabel(0, 43, this);
                nextCell = 1;
            }
        }

        if (ArrayOps.hasClock(world)) {
            clockLabel = ArrayOps.counterLabel(nextCell, 44, this);
            ArrayOps.refreshClock(this);
            nextCell++;
        }

        // kind 2 and kind 0 show rows to go; only kind 0 also shows a score.
        if ((world.kind == 2) || (world.kind == 0)) {
            rowsToGoLabel = ArrayOps.counterLabel(nextCell, 41, this);
            nextCell++;
            if (world.kind == 0) {
                scoreLabel = ArrayOps.counterLabel(nextCell, 46, this);
                nextCell++;
            }
        }

        // Show the counter boxes
        for (int i = 0; i < nextCell; i++) {
            ContainerWidget box = (ContainerWidget) ArrayOps.fetch(32 + i, resources);
            ArrayOps.setVisible(true, box);
            // In the two-board game the boxes move to y 207, and the first one shifts 179 to the
            // right and swaps its child 0 for child 1.
            if (world.kind == 3) {
                ArrayOps.setPosition((short) (box.originX + (i == 0 ? 179 : 0)), (short) 207, box);
                if (i == 0) {
                    ArrayOps.setVisible(false, ArrayOps.child(0, box));
                    ArrayOps.setVisible(true, ArrayOps.child(1, box));
                }
            }
        }

        cpuLabel = (TileLayer) ArrayOps.fetch(9, resources);
        if (world.kind == 3) {
            ArrayOps.setVisible(true, cpuLabel);
        } else {
            ArrayOps.setVisible(false, cpuLabel);
        }

        playClip = (Scroller) ArrayOps.fetch(25, resources);
        if (world.kind == 3) {
            playClip.active = false;
        }
        overlay = (Drawable) ArrayOps.fetch(28, resources);
        ArrayOps.setVisible(false, overlay);

        for (int i = 0; i < 2; i++) {
            // Each side's mark anchor is wrapped in a new layer: the layer copies the anchor's
            // size, takes the anchor's place, and holds the anchor as its child. cleanup puts
            // child 0 back in the layer's place.
            Drawable anchor = (ContainerWidget) ArrayOps.fetch(29 + i, resources);

            // A layer around the side's mark moves it
            markLayers[i] = new Layer(3);
            ArrayOps.setSize(anchor.width, anchor.height, markLayers[i]);
            ArrayOps.replace(anchor, markLayers[i]);
            ArrayOps.attach(markLayers[i], anchor);
            ArrayOps.setVisible(false, markLayers[i]);

            // The clip of the side's mark
            markClips[i] = (Scroller) ArrayOps.fetch(23 + i, resources);

            // The animator reports to the side's mark layer under id 103, starting with its
            // counters reset.
            CurveAnimator animator = (CurveAnimator) ArrayOps.fetch(26 + i, resources);
            animator.listener = markLayers[i];
            animator.listenerId = 103;
            animator.notified = 0;
            animator.changed = 0;
        }

        // A side with rows waiting to come in shows its mark
        boolean leftSide = ArrayOps.hasGarbage((byte) 0, world);
        if (leftSide || ArrayOps.hasGarbage((byte) 1, world)) {
            ArrayOps.showOverlay(true, this);
            // The left side wins when both have rows waiting. Position 200 is where step treats a
            // mark clip as finished.
            ArrayOps.openPanel((byte) (leftSide ? 2 : 3), this);
            markClips[(leftSide ? 0 : 1)].position = 200;
        }

        // Contexts 32 and 31 draw boards 0 and 1; context 30 is shared by the piece, ghost, hold
        // and next layers.
        Context context = ArrayOps.loadResources((byte) 32, true, gs);
        boards[0] = new Layer(world.cursors[0].owner.board, context, true, 2);
        ArrayOps.attach(boardPanel, boards[0]);
        outcomeClip = (Scroller) ArrayOps.fetch(19, resources);
        Context layerContext = ArrayOps.loadResources((byte) 30, true, gs);

        if (world.kind == 3) {
            versusClip = (Scroller) ArrayOps.fetch(92, resources);
            ArrayOps.startClip(versusClip);
        }

        if (world.kind == 3) {
            Context context2 = ArrayOps.loadResources((byte) 31, true, gs);
            boards[1] = new Layer(world.cursors[1].owner.board, context2, 2);
            ArrayOps.attach(boardPanel2, boards[1]);
        }

        ghostLayer = new Layer(layerContext, 3, 0);
        ArrayOps.attach(boardPanel, ghostLayer);
        pieceLayer = new Layer(layerContext, 0, 0);
        ArrayOps.attach(boardPanel, pieceLayer);
        Movement piece = world.cursors[0].owner.piece;
        // Only an unfinished current piece is drawn, and the ghost is shown only when ghosts are
        // on and such a piece exists.
        boolean flag = piece != null && !piece.finished;
        if (flag) {
            ArrayOps.setPose(piece, false, pieceLayer);
            ArrayOps.placeCells(pieceLayer);
        }
        if (world.showGhost && flag) {
            ArrayOps.setPose(ArrayOps.ghostOf(world.cursors[0]), true, ghostLayer);
            ArrayOps.placeCells(ghostLayer);
        } else {
            ArrayOps.setVisible(false, ghostLayer);
        }

        ContainerWidget holdPanel = (ContainerWidget) ArrayOps.fetch(8, resources);
        holdBox = new Layer(layerContext, 0);
        ArrayOps.attach(holdPanel, holdBox);
        Movement heldPiece = world.cursors[0].owner.heldPiece;
        // An empty hold hides the hold box; its frame later follows whether the box has a palette.
        if (heldPiece == null) {
            ArrayOps.setVisible(false, holdBox);
        } else {
            ArrayOps.setPose(heldPiece, false, holdBox);
        }

        // Set frame elements
        for (int i = 0; i < 2; i++) {
            boxFrames[i] = (ContainerWidget) ArrayOps.fetch(21 + i, resources);
        }
        // Only one next column is built. Boxes sit at y 0, 55, 99 and 143: the first two are 55
        // apart and the rest 44 apart.
        for (int i = 0; i < 1; i++) {
            ContainerWidget cellPanel = (ContainerWidget) ArrayOps.fetch(7 + i, resources);
            for (int j = 0; j < 4; j++) {
                nextBoxes[i][j] = new Layer(layerContext, 0);
                ArrayOps.attach(cellPanel, nextBoxes[i][j]);
                ArrayOps.setPosition((short) 0, (short) (j <= 1 ? j * 55 : 55 + (j - 1) * 44), nextBoxes[i][j]);
            }
            ArrayOps.showNext((byte) i, this);
        }
        // A frame shows only when its box was given a palette, that is, when something is in it.
        ArrayOps.setVisible(nextBoxes[0][0].palette != null, boxFrames[0]);
        ArrayOps.setVisible(holdBox.palette != null, boxFrames[1]);
        nextPanel = (ContainerWidget) ArrayOps.fetch(7, resources);
        headBox = (TileLayer) ArrayOps.fetch(59, resources);
        dangerFrame = (ContainerWidget) ArrayOps.fetch(58, resources);
        dangerLabel = (TileLayer) ArrayOps.fetch(51, resources);
        if (world.kind == 3) {
            ArrayOps.refreshBoard((byte) 0, this);
            ArrayOps.refreshBoard((byte) 1, this);
        }
        // Counters and danger marks are drawn once here; after that step redraws them when the
        // matching flags fire.
        refreshCounters();
        ArrayOps.refreshAll(this);
        updateDanger((byte) 0);
        if (world.kind == 3) {
            updateDanger((byte) 1);
        }
    }

    // Tears down the layers, clips and boxes that setup made.
    public void cleanup() {
        GameScene gs;

        gs = ArrayOps.game.scene;
        ArrayOps.fill(gs.keysDown, 0, 28);
        gs.heldKey = 0;
        for (short s1 = 0; s1 < 28; s1++) {
            // Only entries still mapping to themselves are reset, so a key remapped since setup
            // keeps its mapping.
            if (gs.keyMap[s1] == s1) {
                gs.keyMap[s1] = 0;
            }
        }

        // Keys 4 and 6 stand for themselves again
        ArrayOps.mapKey(11, 0, ArrayOps.game.scene);
        ArrayOps.mapKey(13, 0, ArrayOps.game.scene);

        // boards[0] is null when setup never built the layers, and then only the key state and
        // super.cleanup run.
        if (boards[0] != null) {
            ArrayOps.release(outcomeClip, ArrayOps.game.scene.timeline);
            for (int i = 0; i < 2; i++) {
                // Puts the original anchor back where its wrapping layer stood.
                ArrayOps.replace(markLayers[i], ArrayOps.child(0, markLayers[i]));
                markLayers[i] = null;
                ArrayOps.release(markClips[i], ArrayOps.game.scene.timeline);
            }
            ArrayOps.release(playClip, ArrayOps.game.scene.timeline);
            ArrayOps.attach(null, boards[0]);
            ArrayOps.dispose(boards[0]);
            boards[0] = null;
            if (world.kind == 3) {
                ArrayOps.attach(null, boards[1]);
                ArrayOps.dispose(boards[1]);
                boards[1] = null;
            }
            boards[1] = null;
            ArrayOps.attach(null, pieceLayer);
            pieceLayer = null;
            ArrayOps.attach(null, holdBox);
            holdBox = null;
            ArrayOps.attach(null, ghostLayer);
            ghostLayer = null;
            for (int i = 0; i < 1; i++) {
                for (int j = 0; j < 4; j++) {
                    ArrayOps.attach(null, nextBoxes[i][j]);
                    nextBoxes[i][j] = null;
                }
            }
            ArrayOps.release(reserve, ArrayOps.game.scene.timeline);
            if (versusClip != null) {
                ArrayOps.release(versusClip, ArrayOps.game.scene.timeline);
            }
            ArrayOps.release(specialClip, ArrayOps.game.scene.timeline);
        }
        super.cleanup();
    }

    /**
     * Only phase 3 passes keys to the piece. In any other phase, held sides, repeat and soft drop
     * are cleared so no movement carries past the end of play.
     */
    public boolean handleKey(int key, boolean released) {
        if (phase == 3) {
            if (released) {
                return keyReleased(key);
            }
            else {
                return keyPressed(key);
            }
        }
        else {
            for (int i = 0; i < 2; i++) {
                sideHeld[i] = false;
            }
            repeatKey = 0;
            ArrayOps.setSoftDrop(false, world.cursors[0].owner);
            return super.handleKey(key, released);
        }
    }

    /**
     * Command 2 is swallowed. Command 20 during the outcome (phase 6) becomes 35, the same command
     * step issues when the outcome wait ends.
     */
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

    // A key let go: a side key is no longer held
    private boolean keyReleased(int key) {
        if (key == repeatKey) {
            repeatKey = 0;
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
            sideHeld[side] = false;
            if (sideHeld[side == 1 ? 0 : 1]) {
                repeatKey = (side == 1 ? 0 : 1) == 1 ? 4 : 3;
            }
        }
        // Only a cursor on side 0 is handled. Keys are remapped only when the cursor is ready, and
        // keys 2 and 15 end soft drop.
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

    // A key pressed: the player's piece moves, turns, drops or is held
    private boolean keyPressed(int key) {
        if ((key == 3) || (key == 4) || (key == 11) || (key == 13)) {
            repeatKey = key;
            repeatTime = 300;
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
            sideHeld[side] = true;
            if (sideHeld[side == 1 ? 0 : 1]) {
                repeatKey = 0;
                return true;
            }
        }
        Cursor cur = world.cursors[0];
        boolean handled = false;
        if (cur.side == 0) {
            int cmd = key;
            int state = cur.owner.state;
            // Moves are accepted only in owner states 2 and 3. ready is recomputed from countdown
            // on every press, which also decides remapping for releases and repeats.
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
                        // Hold is refused during countdown 3 and after one use until canHold is
                        // set again. The key still counts as handled, so it never reaches super.
                        if (cur.countdown != 3) {
                            ArrayOps owner = cur.owner;
                            if (owner.canHold) {
                                // An empty hold takes the current piece and draws the next one;
                                // otherwise the two pieces swap.
                                if (owner.heldPiece == null) {
                                    owner.heldPiece = owner.piece;
                                    owner.piece = ArrayOps.nextPiece(owner);
                                }
                                else {
                                    Movement swap = owner.heldPiece;
                                    owner.heldPiece = owner.piece;
                                    owner.piece = swap;
                                }
                                // The held piece is reset to x 4, y 19 and rotation 0. Events 5
                                // and 2 are queued at the owner's clock, and the owner waits 500.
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
                    // Rotation keys use action 3 and the other group below uses action 2. The
                    // cursor copies the piece's rotation before trying, and flag 12 makes step
                    // redraw the cells.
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

    /**
     * Starts in phase 0 with waitTime 0, so the first step moves straight to play (phase 3) and
     * ticks.
     */
    public CombatController(byte id, ArrayOps world) {
        super(id, 0);
        nextBoxes = new Layer[2][4];
        outcomeTexts = new BigNum[8];
        markClips = new Scroller[2];
        markLayers = new Layer[2];
        boxFrames = new ContainerWidget[2];
        dangerShown = new boolean[2];
        sideHeld = new boolean[2];
        this.world = world;
        linesDelay = 250;
        openMark = 0;
        stance = 0;
        phase = 0;
        for (int i = 0; i < 2; i++) {
            dangerShown[i] = false;
        }
        for (int i = 0; i < 2; i++) {
            sideHeld[i] = false;
        }
    }

    /**
     * While stagesOver is 0, leaving is handled as command 20 rather than as a plain detach.
     */
    public void detach() {
        if (ArrayOps.game.scene.stagesOver == 0) {
            handleCommand(20);
        }
        else {
            super.detach();
        }
    }

    public void step(int dt, int frames) {
        // The play logic runs only for subState 3 to 5; any other subState goes to super alone.
        if ((subState < 3) || (subState >= 6)) {
            super.step(dt, frames);
            return;
        }

        // Update state machine
        if (phase != 0) {
            // Mark panels close once their clip has stopped at position 200 or beyond; the special
            // text closes at 1000 and the outcome at 3000.
            if ((openMark == 2) || (openMark == 4)) {
                if (!ArrayOps.isActive(markClips[0]) && (markClips[0].position >= 200)) {
                    ArrayOps.closePanel(openMark, this);
                }
            }
            else {
                if (((openMark == 3) || (openMark == 5)) && !ArrayOps.isActive(markClips[1]) && (markClips[1].position >= 200)) {
                    ArrayOps.closePanel(openMark, this);
                }
            }
            if (!ArrayOps.isActive(specialClip) && (specialClip.position >= 1000)) {
                ArrayOps.closePanel((byte) 7, this);
            }
            if (!ArrayOps.isActive(outcomeClip) && (outcomeClip.position >= 3000)) {
                ArrayOps.closePanel((byte) 1, this);
            }
        }

        if (waitTime >= 0) {
            waitTime -= frames;
        }

        boolean fire = false;
        // action 0 ticks play, 1 holds still with players stepped without firing, and 2 ends the
        // outcome by issuing command 35 and returning before super.step. Phase 1 stays frozen
        // while stance is not 0.
        if (waitTime <= 0) {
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
            // World mode 1 counts its clock down; every other mode counts up.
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
                ArrayOps.setPose(owner.piece, false, pieceLayer);
                ArrayOps.placeCells(pieceLayer);
                if (world.showGhost) {
                    ArrayOps.setPose(ArrayOps.ghostOf(cur), true, ghostLayer);
                    ArrayOps.setVisible(false, ghostLayer);
                }
            }

            // Rows cleared: the row counter follows a little later
            if (cur.flags[11]) {
                if (ArrayOps.countsLines(world)) {
                    linesPending = true;
                }
            }
            if (cur.flags[12]) {
                ArrayOps.placeCells(pieceLayer);
                ArrayOps.placeCells(ghostLayer);
            }

            // Flag 2 means the piece locked: both layers are emptied, and the sound depends on
            // whether it was hard dropped (sound 1) or not (sound 0).
            if (cur.flags[2]) {
                ArrayOps.setPose(null, false, pieceLayer);
                ArrayOps.setPose(null, false, ghostLayer);
                if (!owner.hardDropped) {
                    ArrayOps.queueSound((byte) 0, ArrayOps.game.scene.soundBank);
                } else {
                    ArrayOps.queueSound((byte) 1, ArrayOps.game.scene.soundBank);
                }
            }

            // A clear: its name and its sound
            if (cur.flags[13]) {
                showSpecial(owner.specialId);
                if (skipClearSound) {
                    skipClearSound = false;
                }
                else {
                    // Sound by rows cleared: 1 gives 3, 2 gives 4, 3 gives 5, 4 gives 6 and more
                    // gives 17. One or two rows give 7 or 8 instead when the board's topCursor or
                    // currentQueueIndex is not -1. In the two-board game any clear of more than
                    // one row plays 13.
                    int rows = owner.rowsCleared;
                    if (rows > 0) {
                        if ((world.kind == 3) && (rows > 1)) {
                            ArrayOps.queueSound((byte) 13, ArrayOps.game.scene.soundBank);
                        }
                        else {
                            ArrayOps.queueSound((byte) (rows != 1 ? (rows != 2 ? (rows != 3 ? (rows != 4 ? 17 : 6) : 5) : ((owner.board.topCursor != -1) || (owner.board.currentQueueIndex != -1) ? 8 : 4)) : ((owner.board.topCursor != -1) || (owner.board.currentQueueIndex != -1) ? 7 : 3)), ArrayOps.game.scene.soundBank);
                        }
                    }
                }
            }

            // Versus past its time limit
            if (cur.flags[9]) {
                overtime = true;
                showSpecial(7);
                updateDanger((byte) 0);
                updateDanger((byte) 1);
            }

            // Flag 3 means the hold changed: the hold box is redrawn and its frame shows only if
            // it holds a piece.
            if (cur.flags[3]) {
                ArrayOps.setPose(owner.heldPiece, false, holdBox);
                ArrayOps.setVisible(holdBox.palette != null, boxFrames[1]);
                ArrayOps.queueSound((byte) 2, ArrayOps.game.scene.soundBank);
            }

            // Flag 10 plays sound 12 and silences the row sound of the next clear.
            if (cur.flags[10]) {
                ArrayOps.queueSound((byte) 12, ArrayOps.game.scene.soundBank);
                skipClearSound = true;
                ArrayOps.refreshAll(this);
            }

            // Per-cursor flags
            int k = 0;
            int mx;
            // Walks both cursors in the two-board game and only cursor 0 otherwise; next boxes
            // exist only for cursor 0.
            for (; k < (world.kind == 3 ? 2 : 1); k++) {
                mx = k;
                cur = world.cursors[(byte) k];

                // A new piece: the next boxes move on
                if (cur.flags[1]) {
                    if (k == 0) {
                        ArrayOps.showNext((byte) k, this);
                    }
                }

                if (cur.flags[15]) {
                    // In the two-board game, side 1's outcome is shown when cursor 0's owner has
                    // kind 2. Outcomes 1 to 3 also open panel 1, play sound 10 or 11 and vibrate
                    // for 750. The 3000 wait matches the outcome clip's close point.
                    int side = world.kind == 3 && world.cursors[0].owner.kind == 2 ? 1 : 0;
                    int slot = world.cursors[side].owner.outcome;
                    phase = 6;
                    ArrayOps.setText(new BigNum(outcomeTexts[slot]), outcomeLabel);
                    if ((slot == 1) || (slot == 2) || (slot == 3)) {
                        ArrayOps.openPanel((byte) 1, this);
                        ArrayOps.queueSound((byte) (side == 0 ? 10 : 11), ArrayOps.game.scene.soundBank);
                        ArrayOps.vibrate(750);
                    }
                    waitTime = 3000;
                    ArrayOps.setVisible(true, outcomeLabel);
                    ArrayOps.closePanel((byte) 6, this);
                    ArrayOps.setVisible(false, ghostLayer);
                }

                // Flags 4 and 6 close any open mark before opening this side's: panel 2 or 3 for
                // flag 4 and 4 or 5 for flag 6. Only the right side plays sound 14.
                if (cur.flags[4]) {
                    ArrayOps.showOverlay(true, this);
                    if (openMark != 0) {
                        ArrayOps.closePanel(openMark, this);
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
                    if (openMark != 0) {
                        ArrayOps.closePanel(openMark, this);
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
                    refreshCounters();
                    updateDanger((byte) k);
                }

                int m;
                // All 17 flags are cleared so each event is handled once.
                for (m = 0; m < 17; m++) {
                   cur.flags[m] = false;
                }
            }

            // Once repeatTime runs out, 30 is added back, so the held side key repeats about every
            // 30 after the first 300. With repeatKey 0 nothing moves unless remap gives a side
            // key.
            if (repeatTime > 0) {
                repeatTime -= frames;
            }
            else {
                k = repeatKey;
                repeatTime += 30;

                // Repeat the side key that is held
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

            // The ghost becomes visible again only if it has a palette and board 0 is neither
            // clearing nor filled; both layers are then placed again.
            k = world.cursors[0].owner.state;
            if ((k == 2) || (k == 3)) {
                if (ghostLayer.palette != null) {
                    if ((!boards[0].clearing) && (!boards[0].filled)) {
                        k = 0;
                    }
                    else {
                        k = 1;
                    }
                    if (k == 0) {
                        ArrayOps.setVisible(true, ghostLayer);
                    }
                }
                ArrayOps.placeCells(ghostLayer);
                ArrayOps.placeCells(pieceLayer);
            }

            if (ArrayOps.hasClock(world) && (world.cursors[0].owner.clock - clockShown > 1000)) {
                clockShown += 1000;
                ArrayOps.refreshClock(this);
            }

            // The lines label lags a clear by linesDelay, and a new clear during the wait does not
            // restart it.
            if (linesPending) {
                linesDelay -= frames;
                if (linesDelay <= 0) {
                    linesDelay += 250;
                    linesPending = false;
                    ArrayOps.refreshLines(this);
                }
            }
        }

        super.step(dt, frames);
    }

    /**
     * Clears the soft key. In the two-board game, overtime is worked out again from the clock and
     * the time limit, and the clock and danger marks are redrawn while it holds.
     */
    public void refresh() {
        super.refresh();
        ArrayOps.setSoftKey(0, null, 0, this);
        if (ArrayOps.game.scene.world.kind == 3) {
            overtime = world.cursors[0].owner.clock >= world.timeLimit;
            if (overtime) {
                ArrayOps.refreshClock(this);
            }
            if (overtime) {
                updateDanger((byte) 0);
                updateDanger((byte) 1);
            }
        }
    }

    /**
     * Rows to go is shown as its absolute value, so -5 shows as 5. The score is clamped to 0
     * before it is shown.
     */
    private void refreshCounters() {
        if ((world.kind == 2) || (world.kind == 0)) {
            int c1 = world.cursors[0].owner.rowsToGo;
            ArrayOps.setText(new BigNum(c1 < 0 ? -c1 : c1), rowsToGoLabel);
            if (world.kind == 0) {
                int score = world.cursors[0].owner.shownScore;
                if (score < 0) {
                    score = 0;
                }
                ArrayOps.setText(new BigNum(score), scoreLabel);
            }
        }
        if (ArrayOps.countsLines(world)) {
            ArrayOps.refreshLines(this);
        }
    }

    /**
     * The mark is wanted when boardLimit is 26 or less, or during overtime. Example: boardLimit 27
     * with no overtime hides it, and 26 shows it; setDanger is called only when dangerShown
     * disagrees.
     */
    private void updateDanger(byte side) {
        if (world.cursors[side].owner.board.boardLimit > 26 && !overtime) {
            if (dangerShown[side]) {
                ArrayOps.setDanger(false, side, this);
            }
        } else {
            if (!dangerShown[side]) {
                ArrayOps.setDanger(true, side, this);
            }
        }
    }

    /**
     * An id of -1 shows nothing. From owner level 12 on, only id 7, the overtime notice, still
     * shows.
     */
    private void showSpecial(int id) {
        if (id == -1) {
            return;
        }
        if (world.cursors[0].owner.level >= 12 && id != 7) {
            return;
        }

        int textId = 80 + id; // the clear's name
        // Panel 7 is closed first when its clip is not running.
        if (!ArrayOps.isActive(specialClip)) {
            ArrayOps.closePanel((byte) 7, this);
        }
        BigNum digits = (BigNum) ArrayOps.fetch(textId, resources);

        TileLayer lb = null;
        // Both labels 88 and 89 get the same text. The font is then chosen from the second label's
        // height: 91 if it is over 21, else 90.
        for (int k = 0; k < 2; k++) {
            lb = (TileLayer) ArrayOps.fetch(88 + k, resources);
            ArrayOps.setText(new BigNum(digits), lb);
        }
        ArrayOps.setFont((Segment) ArrayOps.fetch(90 + (lb.height > 21 ? 1 : 0), resources), lb);

        Drawable container = (ContainerWidget) ArrayOps.fetch(79, resources);
        // Container 79 is sized from the label before panel 7 opens and the clip's scale is set to
        // 0x10000.
        short[] ss = ArrayOps.point(lb.width, lb.height);
        ArrayOps.setSize(ss[0], ss[1], container);

        ArrayOps.openPanel((byte) 7, this);
        ArrayOps.setScale(0x10000, specialClip);
    }
}
