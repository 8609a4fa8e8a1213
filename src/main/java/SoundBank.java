// Fifteen sound channels plus the current and the default player.
public final class SoundBank {

	public SoundPlayer[] channels = new SoundPlayer[15];
	public SoundPlayer current;
    public SoundPlayer defaultChannel;

    public SoundBank() {
    	defaultChannel = ArrayOps.currentPlayer().players[0];
    	ArrayOps.initBank(this);
    	if (current == null) {
        	current = (SoundPlayer) ArrayOps.fetch(0, ArrayOps.loadResources((byte) 3, false, ArrayOps.game.scene));
        }
    }
}
