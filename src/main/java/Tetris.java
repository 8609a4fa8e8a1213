/*
 * The application class and its game thread. The first start builds the game container, root
 * canvas shape and scene, then launches the thread. The loop wakes about every 10 ms and, under
 * ArrayOps.lock, drains up to eight queued key and lifecycle events from the front. It then reacts
 * to the handset fold state and advances the scene timeline on a clock that excludes paused spans.
 * Along the way it handles key repeat and vibration timeout, requests a repaint and runs pending
 * page contexts.
 */
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.PhoneSystem;

import java.util.Vector;

public class Tetris extends IApplication implements Runnable {
    public Thread gameThread;
    public volatile boolean running;
    public volatile boolean stopRequested;
    public long[] eventQueue;
    public int queueSize;
    public int lastAction;
    public boolean paused;
    public boolean pauseRequested;
    public boolean readyToStart;
    public long accumulatedTime;
    public long pauseStartTime;
    public boolean suspended;
    public boolean pendingStart;

    /**
     * Registers itself in ArrayOps.product so other code can reach the application; readyToStart
     * lets the first start create the thread.
     */
    public Tetris() {
        eventQueue = new long[8];
        running = true;
        lastAction = -1;
        readyToStart = true;
        ArrayOps.product = this;
    }

    public void start() {
        // Only the first start builds the game; later calls made while suspended or paused post a
        // value-4 event through ArrayOps.sendEvent instead.
        if (gameThread == null && readyToStart) {
            // accumulatedTime is the zero point of the game clock, and elapsed time is measured
            // from it.
            accumulatedTime = System.currentTimeMillis();
            gameThread = new Thread(this);

            ArrayOps.game = new Container();
            ArrayOps.rootShape = new CanvasShape(new int[]{240, 267, 16});
            ArrayOps.game.scene = new GameScene(1);
            gameThread.start();
        } else if (suspended || paused) {
            ArrayOps.sendEvent(-1, 4, this);
        }
    }

    /**
     * Runs ArrayOps.enterBackground before start, which posts the resume event when paused or
     * suspended.
     */
    public final void resume() {
        ArrayOps.enterBackground(this);
        start();
    }

    public void run() {
        // The canvas is created and shown on the game thread; clearing readyToStart stops start
        // from building a second thread.
        ArrayOps.canvas = new GameCanvas();
        ArrayOps.canvasReady = true;
        Display.setCurrent(ArrayOps.canvas);
        readyToStart = false;

        while (!stopRequested) {
            try {
                Thread.sleep(10L);
            } catch (Exception e) {
            }

            synchronized (ArrayOps.lock) {
                // Events are handled only while ArrayOps.busy is false; busy is reset after the
                // drain, so it holds events back for one pass only.
                while (queueSize > 0 && !ArrayOps.busy) {
                    long[] queue = eventQueue;
                    int keyCode;
                    int eventKind;

                    // Each queued event packs the key code in the low 32 bits and the event kind in the high 32 bits.
                    synchronized (queue) {
                        long eventBits = queue[0];
                        keyCode = (int) (eventBits & 0xFFFFFFFFL);
                        eventKind = (int) (eventBits >> 32);
                        // Drops the head by shifting the other seven slots down; with a single
                        // event nothing moves and only the count drops.
                        if (queueSize > 1) {
                            for (int i = 0; i < 7; i++) {
                                queue[i] = queue[i + 1];
                            }
                        }
                        queueSize--;
                    }

                    switch (eventKind) {
                        case 0:
                            int pressedKey = ArrayOps.keyFromCode(keyCode);
                            // Kind 0 is a press; it is ignored when the mapped key is 0 or is
                            // already the scene's held key, so a repeated press does not restart
                            // handling.
                            if (pressedKey != 0 && ArrayOps.game.scene.heldKey != pressedKey) {
                                ArrayOps.applyKey(pressedKey, false, ArrayOps.game.scene);
                            }
                            break;

                        // Kind 1 is a release and is applied for any non-zero mapped key.
                        case 1:
                            int releasedKey = ArrayOps.keyFromCode(keyCode);
                            if (releasedKey != 0) {
                                ArrayOps.applyKey(releasedKey, true, ArrayOps.game.scene);
                            }
                            break;

                        // Kind 2 pauses: clearing running stops timeline stepping, and the pause
                        // start is recorded only once, so repeated pauses do not move it.
                        case 2:
                            suspended = false;
                            paused = true;
                            running = false;
                            if (pauseStartTime == 0L) {
                                pauseStartTime = System.currentTimeMillis();
                            }
                            GameScene scene = ArrayOps.game.scene;

                            ArrayOps.detach(scene);
                            ArrayOps.setActive(true, scene);
                            pendingStart = true;
                            break;

                        // Kind 4 acts only when paused: the pause length is added to
                        // accumulatedTime so the clock skips the paused span. Example: pausing at
                        // 10000 ms and resuming at 13000 ms adds 3000, and elapsed time continues
                        // where it stopped. With no recorded pause start, the clock restarts from
                        // now.
                        case 4:
                            pauseRequested = false;
                            if (paused) {
                                if (pauseStartTime != 0L) {
                                    long pauseDuration = System.currentTimeMillis() - pauseStartTime;
                                    accumulatedTime += pauseDuration;
                                    pauseStartTime = 0L;
                                } else {
                                    accumulatedTime = System.currentTimeMillis();
                                }

                                ArrayOps.detach(ArrayOps.game.scene);
                                GameScene currentScene = ArrayOps.game.scene;

                                ArrayOps.detach(currentScene);
                                ArrayOps.setActive(false, currentScene);

                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException e) {
                                }

                                paused = false;
                                running = true;
                                ArrayOps.needsRefresh = true;
                            }
                            break;

                        default:
                            break;
                    }
                }

                ArrayOps.busy = false;
            }

            // A closed fold while not paused sends the app to the background; opening it while
            // paused calls start.
            if (!paused && PhoneSystem.getAttribute(PhoneSystem.DEV_FOLDING) == PhoneSystem.ATTR_FOLDING_CLOSE) {
                ArrayOps.enterBackground(this);
            } else if (paused && PhoneSystem.getAttribute(PhoneSystem.DEV_FOLDING) == PhoneSystem.ATTR_FOLDING_OPEN) {
                start();
            }

            if (running) {
                synchronized (ArrayOps.lock) {
                    GameCanvas cs = ArrayOps.canvas;

                    long currentTime;
                    long timeSinceStart;

                    // While a pause start is recorded, the clock is frozen at that moment.
                    if (pauseStartTime != 0L) {
                        currentTime = pauseStartTime;
                        timeSinceStart = currentTime - accumulatedTime;
                    } else {
                        currentTime = System.currentTimeMillis();
                        timeSinceStart = currentTime - accumulatedTime;
                    }

                    GameScene currentScene = ArrayOps.game.scene;

                    int currentTimeMs = (int) timeSinceStart;
                    // deltaTime is measured against the canvas's lastTime, which is updated only
                    // after the timeline has stepped.
                    int deltaTime = (int) (timeSinceStart - cs.lastTime);

                    int heldKey = currentScene.heldKey;
                    int repeatTime = currentScene.repeatTime;

                    // Key repeat: Integer.MAX_VALUE marks a fresh hold and becomes -350, so the
                    // first repeat fires after more than 500 ms of accumulated delta, and later
                    // ones each time the total passes 150 ms. Each repeat sends message -120 to
                    // the scene's focus.
                    if (heldKey != 0) {
                        if (repeatTime == Integer.MAX_VALUE) {
                            repeatTime = -350;
                        } else {
                            repeatTime += deltaTime;
                            if (repeatTime > 150) {
                                ArrayOps.send(currentScene.focus, -120,
                                        ArrayOps.frameFor(heldKey, currentScene), currentScene.focus);
                                repeatTime = 0;
                            }
                        }
                    }
                    currentScene.repeatTime = repeatTime;

                    if (ArrayOps.game.vibrator != null && ArrayOps.vibrating) {
                        SoundPlayer tail = ArrayOps.game.vibrator;
                        long now = System.currentTimeMillis();
                        // Vibration stops once the low 32 bits of the current time reach the
                        // vibrator's position.
                        if ((int) now >= tail.position) {
                            ArrayOps.clearVibration();
                            PhoneSystem.setAttribute(PhoneSystem.DEV_VIBRATOR, PhoneSystem.ATTR_VIBRATOR_OFF);
                            ArrayOps.vibrating = false;
                        }
                    }

                    currentScene.timeline.step(currentTimeMs, deltaTime);

                    cs.lastTime = timeSinceStart;
                    ArrayOps.canvasReady = true;
                }

                // A stop raised during stepping ends the thread before painting.
                if (stopRequested) {
                    return;
                }

                // A repaint is requested only when the root shape has regions to draw.
                if (ArrayOps.canvasReady) {
                    if (ArrayOps.rootShape.regionCount > 0) {
                        ArrayOps.canvas.repaint();
                    }
                }

                synchronized (ArrayOps.lock) {
                    // Pending contexts run front first, and one is removed only after reaching
                    // phase 6, so an unfinished context blocks the rest until the next pass.
                    for (Vector pendingList = ArrayOps.game.pagesToRead;
                         !pendingList.isEmpty(); ) {
                        Context currentContext = (Context) pendingList.elementAt(0);
                        ArrayOps.runContext(currentContext);
                        if (currentContext.phase != 6) {
                            break;
                        }
                        pendingList.removeElement(currentContext);
                    }
                }
            }
        }
    }
}
