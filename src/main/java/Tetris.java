import com.nttdocomo.ui.Canvas;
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

    public Tetris() {
        eventQueue = new long[8];
        running = true;
        lastAction = -1;
        readyToStart = true;
        Engine.app = this;
        Engine.host = this;
    }

    public void start() {
        if (gameThread == null && readyToStart) {
            accumulatedTime = System.currentTimeMillis();
            gameThread = new Thread(this);

            Engine.container = new Container();
            Engine.canvasShape = null;
            Engine.canvasShape = new CanvasShape(new int[]{240, 267, 16});
            Engine.scene = new GameScene(1);
            gameThread.start();
        } else if (suspended || paused) {
            Engine.sendEvent(-1, 4, this);
        }
    }

    public final void resume() {
        Engine.enterBackground(this);
        start();
    }

    public void run() {
        Engine.canvas = new GameCanvas();
        Engine.canvasReady = true;
        Display.setCurrent(Engine.canvas);
        readyToStart = false;

        while (!stopRequested) {
            try {
                Thread.sleep(10L);
            } catch (Exception e) {
            }

            synchronized (Engine.lock) {
                while (queueSize > 0 && !Engine.busy) {
                    long[] queue = eventQueue;
                    int eventType;
                    int eventData;

                    // Each queued event packs the key code in the low 32 bits and the event kind in the high 32 bits.
                    synchronized (queue) {
                        long eventBits = queue[0];
                        eventType = (int) (eventBits & 0xFFFFFFFFL);
                        eventData = (int) (eventBits >> 32);
                        if (queueSize > 1) {
                            for (int i = 0; i < 7; i++) {
                                queue[i] = queue[i + 1];
                            }
                        }
                        queueSize--;
                    }

                    switch (eventData) {
                        case 0:
                            int releaseKey = Engine.keyFromCode(eventType);
                            if (releaseKey != 0 && Engine.scene.count != releaseKey) {
                                Engine.applyKey(releaseKey, false, Engine.scene);
                            }
                            break;

                        case 1:
                            int pressKey = Engine.keyFromCode(eventType);
                            if (pressKey != 0) {
                                Engine.applyKey(pressKey, true, Engine.scene);
                            }
                            break;

                        case 2:
                            suspended = false;
                            paused = true;
                            running = false;
                            if (pauseStartTime == 0L) {
                                pauseStartTime = System.currentTimeMillis();
                            }
                            GameScene owner2 = (GameScene) Engine.container.owner;

                            Engine.detach((Drawable) owner2);
                            Engine.setActive(true, owner2);
                            pendingStart = true;
                            break;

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

                                Container prevContainer = Engine.container;
                                Engine.detach((Drawable) prevContainer.owner);
                                Container currentContainer = Engine.container;
                                GameScene currentScene = (GameScene) currentContainer.owner;

                                System.currentTimeMillis();
                                Engine.detach((Drawable) currentScene);
                                Engine.setActive(false, currentScene);

                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException e) {
                                }

                                paused = false;
                                running = true;
                                Engine.needsRefresh = true;
                            }
                            break;

                        default:
                            break;
                    }
                }

                Engine.busy = false;
            }

            if (!paused && PhoneSystem.getAttribute(2) == 0) {
                Engine.enterBackground(this);
            } else if (paused && PhoneSystem.getAttribute(2) == 1) {
                start();
            }

            if (running) {
                synchronized (Engine.lock) {
                    GameCanvas cs = Engine.canvas;

                    long currentTime;
                    long timeSinceStart;

                    if (pauseStartTime != 0L) {
                        currentTime = pauseStartTime;
                        timeSinceStart = currentTime - accumulatedTime;
                    } else {
                        currentTime = System.currentTimeMillis();
                        timeSinceStart = currentTime - accumulatedTime;
                    }

                    long gameTime = timeSinceStart;
                    GameScene currentScene = (GameScene) Engine.container.owner;

                    int currentTimeMs = (int) timeSinceStart;
                    int deltaTime = (int) (timeSinceStart - cs.lastTime);

                    int gameSceneCount = currentScene.count;
                    int gameSceneIndex = currentScene.index;

                    if (gameSceneCount != 0) {
                        if (gameSceneIndex == Integer.MAX_VALUE) {
                            gameSceneIndex = -350;
                        } else {
                            gameSceneIndex += deltaTime;
                            if (gameSceneIndex > 150) {
                                Drawable nextPage = currentScene.nextPage;
                                Engine.sendMessage(currentScene.nextPage, -120,
                                        Engine.frameFor(gameSceneCount, currentScene), nextPage);
                                gameSceneIndex = 0;
                            }
                        }
                    }
                    currentScene.index = gameSceneIndex;

                    if (Engine.container.tail != null && Engine.exitPending) {
                        SoundPlayer tail = Engine.container.tail;
                        long now = System.currentTimeMillis();
                        if ((int) now >= tail.position) {
                            Engine.clearState();
                            PhoneSystem.setAttribute(1, 0);
                            Engine.exitPending = false;
                        }
                    }

                    currentScene.loader.step(currentTimeMs, deltaTime);

                    cs.lastTime = gameTime;
                    Engine.canvasReady = true;
                }

                if (stopRequested) {
                    return;
                }

                if (Engine.canvasReady) {
                    CanvasShape cs2 = Engine.canvasShape;
                    if (cs2.pendingCount > 0) {
                        ((Canvas) Engine.canvas).repaint();
                    }
                }

                synchronized (Engine.lock) {
                    for (Vector pendingList = Engine.container.items;
                         !pendingList.isEmpty(); ) {
                        Context currentContext = (Context) pendingList.elementAt(0);
                        Engine.runContext(currentContext);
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
