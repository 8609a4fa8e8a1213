import java.util.Vector;

// Holds the pages waiting to be read, the pool of sound players, the
// vibrator's timer and the scene.
public final class Container {

    public GameScene scene;
    /**
     * Starts with no capacity and grows by 32 elements whenever it is full.
     */
    public Vector pagesToRead = new Vector(0, 32);
    public SoundPlayer soundPool;
    public SoundPlayer vibrator;
    public int count;
    public int startTime;

    public Container() {
    }
}
