/**
 * A Stage that shows download progress and lets the player retry after a failure. setup caches two
 * soft-key layers from resources and starts with progress 0 and the waiting indicator hidden.
 * While subState is from 2 to 6, each step polls the scene's download status: 101 triggers command
 * 21, and 102 or 103 shows the waiting indicator with text from resource 9 and arms awaitingInput.
 * Other values go to showProgress. Command 91, while armed, clears the scene's failure flag,
 * restores the text from resource 8 and steps again at once.
 */
public final class InputScreen extends Stage {
    public TileLayer firstSoftKey;
    public TileLayer secondSoftKey;
    public boolean awaitingInput;

    public InputScreen(byte kind) {
        super(kind, 0);
    }

    public final boolean handleCommand(int cmd) {
        boolean consumed = false;

        if (this.awaitingInput) {
            consumed = true;
            switch (cmd) {
                case 91:
                    ArrayOps.game.scene.downloadFailed = false;
                    this.awaitingInput = false;
                    ArrayOps.showWaiting(false, this);
                    ArrayOps.setText((BigNum) ArrayOps.fetch(8, this.resources), this.secondSoftKey);
                    step(0, 0);
                    break;

                default:
                    consumed = false;
                    break;
            }
        }

        if (consumed) {
            return true;
        }
        return super.handleCommand(cmd);
    }

    public final void step(int timeMs, int deltaMs) {
        if (this.subState < 2 || this.subState >= 7) {
            super.step(timeMs, deltaMs);
            return;
        }

        int key = ArrayOps.downloadStatus(ArrayOps.game.scene);
        switch (key) {
            case 101:
                handleCommand(21);
                break;

            case 102:
            case 103:
                ArrayOps.setText((BigNum) ArrayOps.fetch(9, this.resources), this.secondSoftKey);
                ArrayOps.showWaiting(true, this);
                this.awaitingInput = true;
                break;

            default:
                ArrayOps.showProgress(key, this);
                break;
        }

        super.step(timeMs, deltaMs);
    }

    public final void setup() {
        super.setup();
        this.firstSoftKey = (TileLayer) ArrayOps.fetch(4, this.resources);
        this.secondSoftKey = (TileLayer) ArrayOps.fetch(5, this.resources);
        ArrayOps.showProgress(0, this);
        ArrayOps.showWaiting(false, this);
    }
}
