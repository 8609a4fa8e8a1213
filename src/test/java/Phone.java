import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Display;

import java.io.File;

// Runs the program as the phone does: new Tetris().start(), keys through the
// canvas; advance() moves the program's clock on. Each wait is for the program
// (its first stage, its key queue, its loop's frames), at most BOUND ms.
public class Phone {

    public static final long BOUND = 30000;

    public static Tetris app;

    public static void start() throws Exception {
        stop();
        // The scratchpad files are deleted so each start finds no saved record and no downloaded
        // data.
        File[] saved = new File(System.getProperty("doja.scratchpad")).listFiles();
        for (int i = 0; saved != null && i < saved.length; i++) {
            saved[i].delete();
        }
        launch();
    }

    public static void launch() throws Exception {
        stop();
        app = new Tetris();
        app.start();
        long end = System.currentTimeMillis() + BOUND;
        // Waits for the first stage to take keys (subState 5), but gives up after BOUND so a stuck
        // start fails on the asserts.
        while (top() != 5 && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        waitFrames(4);
    }

    // The state of the stage on top: 1 to 4 it comes in, 5 it takes the keys.
    private static int top() {
        synchronized (ArrayOps.lock) {
            Stage top = stage();
            return top == null ? 0 : top.subState;
        }
    }

    // The data the program downloads, as if it had: each sound of page 3
    // silent and ms long.
    public static void seedData(int ms) throws Exception {
        String[] names = {"lock", "drop", "hold", "single", "double", "triple", "tetris", "tspin1", "tspin2",
            "win", "lose", "levelup", "attack", "warning", "title", "bigclear"};
        // Scratchpad record 1: per sound its name, two ints of ms * 8 and that many zero bytes;
        // 1000 ms gives 8000 bytes a sound.
        java.io.DataOutputStream out = javax.microedition.io.Connector.openDataOutputStream("scratchpad:///1");
        for (int i = 0; i < names.length; i++) {
            out.writeUTF("/" + names[i] + ".");
            out.writeInt(ms * 8);
            out.writeInt(ms * 8);
            out.write(new byte[ms * 8]);
        }
        out.close();
    }

    // From a new start with the data there, past the splash to the main menu.
    public static void toMenu() throws Exception {
        start();
        // Written after start() has cleared the scratchpad and before launch(), so the program
        // finds the data when it starts.
        seedData(1000);
        launch();
        // 7300 ms of program time runs the splash out; SELECT then opens the menu.
        advance(7300);
        press(Display.KEY_SELECT);
    }

    // From the menu: game type (its digit), its options, the count, the game.
    public static CombatController toGame(int type) throws Exception {
        toMenu();
        // Game types 0 to 3 are the digits KEY_1 to KEY_4.
        press(Display.KEY_1 + type);
        press(Display.KEY_SOFT2);
        advance(4600);
        return (CombatController) stage();
    }

    public static ArrayOps player() {
        return ArrayOps.game.scene.world.cursors[0].owner;
    }

    // The piece in play becomes one of direction d at column x, row y.
    public static Movement piece(int d, int x, int y) {
        // Piece and state are set together under the lock, so the loop never sees the new piece
        // with the old state.
        synchronized (ArrayOps.lock) {
            Movement m = new Movement(player().board, d);
            m.x = x;
            m.y = y;
            player().piece = m;
            player().state = 2;
            return m;
        }
    }

    // A long piece, turned upright with the keypad, goes to the right edge and drops.
    public static void dropLongPieceRight() throws Exception {
        piece(5, 4, 19);
        press(Display.KEY_3);
        for (int i = 0; i < 5; i++) {
            press(Display.KEY_6);
        }
        press(Display.KEY_2);
    }

    // Fills row y of board of the player but for the columns of mask holes.
    public static void fillRow(int y, int holes) {
        Board board = player().board;
        for (int x = 0; x < 10; x++) {
            // A set bit x of holes leaves column x empty: 1 << 9 leaves only column 9 open, 0x3C0
            // leaves columns 6 to 9.
            if ((holes & (1 << x)) == 0) {
                Util.setCell(x, (byte) 7, board.rows[y]);
            }
        }
        // boardLimit only moves up, to the highest row with a block; this method does not lock, so
        // callers hold ArrayOps.lock.
        board.boardLimit = Math.min(board.boardLimit, y);
    }

    public static void stop() throws Exception {
        if (app != null) {
            // Asks the loop to end, joins it for at most BOUND, then stops sound player 0 so
            // nothing plays into the next test.
            app.stopRequested = true;
            app.gameThread.join(BOUND);
            ArrayOps.stop(ArrayOps.game.soundPool.players[0]);
            app = null;
        }
    }

    // The program time of the loop's last step: each frame moves it on.
    private static long frame() {
        synchronized (ArrayOps.lock) {
            return ArrayOps.canvas.lastTime;
        }
    }

    // Until the loop has stepped this many frames, or has ended.
    public static void waitFrames(int frames) throws InterruptedException {
        long end = System.currentTimeMillis() + BOUND;
        // Counts changes of lastTime, not passes of this loop; ends early if the thread has died
        // or BOUND has passed.
        for (long seen = frame(); frames > 0 && app.gameThread.isAlive() && System.currentTimeMillis() < end; ) {
            Thread.sleep(1);
            if (frame() != seen) {
                seen = frame();
                frames--;
            }
        }
    }

    // Until the loop has taken the phone's folding (true) or unfolding.
    public static void waitPaused(boolean paused) throws InterruptedException {
        long end = System.currentTimeMillis() + BOUND;
        // now starts as the opposite of paused so app.paused is read at least once.
        for (boolean now = !paused; now != paused && System.currentTimeMillis() < end; ) {
            Thread.sleep(1);
            synchronized (ArrayOps.lock) {
                now = app.paused;
            }
        }
    }

    // Until the program has taken the keys queued, then frames of its loop,
    // and until the stage on top, if it is coming in, takes the keys.
    private static void settle(int frames) throws InterruptedException {
        long end = System.currentTimeMillis() + BOUND;
        // First the queued keys, then frames, then any stage coming in (subState 1 to 4) until it
        // takes keys, all within one BOUND.
        while (queued() && app.gameThread.isAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        waitFrames(frames);
        while (top() >= 1 && top() < 5 && app.gameThread.isAlive() && System.currentTimeMillis() < end) {
            waitFrames(1);
        }
    }

    private static boolean queued() {
        synchronized (app.eventQueue) {
            return app.queueSize > 0;
        }
    }

    public static void press(int code) throws InterruptedException {
        Canvas canvas = (Canvas) Display.getCurrent();
        // Press and release are each settled, so every call is one whole keystroke before the
        // next.
        canvas.processEvent(Display.KEY_PRESSED_EVENT, code);
        settle(4);
        canvas.processEvent(Display.KEY_RELEASED_EVENT, code);
        settle(8);
    }

    public static void advance(int ms) throws InterruptedException {
        synchronized (ArrayOps.lock) {
            // Moves program time on by ms with no real waiting, under the lock like the other
            // writes to program state here.
            app.accumulatedTime -= ms;
        }
        settle(8);
    }

    public static Stage stage() {
        return ArrayOps.game.scene.topStage;
    }

    // Pixels of the phone's screen that have this colour, in a rectangle.
    public static int count(int rgb, int x, int y, int w, int h) {
        java.awt.image.BufferedImage screen = ArrayOps.offscreen.getAwtImage();
        int n = 0;
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                // Alpha is masked off, so rgb is given as 0xRRGGBB.
                if ((screen.getRGB(i, j) & 0xFFFFFF) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }
}
