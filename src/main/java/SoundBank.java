// The first fifteen sounds, the one played last, and the channel that plays them.
public final class SoundBank {

	public SoundPlayer[] sounds = new SoundPlayer[15];
	public SoundPlayer current;
    public SoundPlayer defaultChannel;

    public SoundBank() {
    	// Uses channel 0 of the pool, so the pool's players must exist before a bank is built.
    	defaultChannel = ArrayOps.soundPool().players[0];
    	ArrayOps.initBank(this);
    	// When initBank left no current sound, falls back to entry 0 of slot 3.
    	if (current == null) {
        	current = (SoundPlayer) ArrayOps.fetch(0, ArrayOps.loadResources((byte) 3, false, ArrayOps.game.scene));
        }
    }
}
