import java.util.Vector;

// Holds a list of items together with two sound players and a scene.
public final class Container {

    public GameScene scene;
    public Vector items = new Vector(0, 32);
    public SoundPlayer soundPlayer;
    public SoundPlayer vibrator;
    public int count;
    public int startTime;

    public Container() {
    }
}
