/*
 * The int argument picks the role: 3 publishes itself as game.soundPool and fills players with one
 * kind-1 player, 1 takes the AudioPresenter at volume 255, and 0 and 2 start empty in state 0.
 * mediaAction holds the pool's lock for each event, so its field updates cannot interleave with
 * any other block synchronised on that object.
 */
import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaPresenter;
import com.nttdocomo.ui.MediaSound;

// Sound entry or player, chosen by the constructor argument. Kind 1 owns an
// AudioPresenter and listens to its events; kind 3 is the pool of players.
public final class SoundPlayer implements MediaListener {

    public boolean looping;
    public int position;
    public SoundPlayer[] players;
    public SoundPlayer entry;
    public MediaSound sound;
    public boolean playing;
    public byte[] data;

    public AudioPresenter presenter;
    public byte state;
    public short volume;

    // Tracks the playback position and restarts or hands over on completion.
    public final void mediaAction(MediaPresenter pres, int action, int data) {
        synchronized (ArrayOps.soundPool()) {
            // Starting, restarting and stopping reset position to 0, while pausing stores the
            // presenter's current time.
            if (action == AudioPresenter.AUDIO_PLAYING || action == AudioPresenter.AUDIO_RESTARTED) {
                position = 0;
            }
            else if (action == AudioPresenter.AUDIO_COMPLETE) {
                if (playing && !looping) {
                    ArrayOps.restart(this);
                }
                else {
                    // Any completion that is not a non-looping play marks the linked entry with
                    // state 2, so entry must be set before such an event arrives.
                    entry.state = 2;
                }
            }
            else if (action == AudioPresenter.AUDIO_STOPPED) {
                position = 0;
            }
            else if (action == AudioPresenter.AUDIO_PAUSED) {
                position = presenter.getCurrentTime();
            }
        }
    }
    
    public SoundPlayer(int param) {
        switch (param) {
        case 0:
            state = 0;
            data = null;
            sound = null;
            return;
        case 1:
            volume = 255;
            presenter = AudioPresenter.getAudioPresenter();
            presenter.setMediaListener(this);
            return;
        case 2:
            state = 0;
            data = null;
            sound = null;
            return;
        case 3:
        	players = null;
            // The pool is visible on game before players is filled; players stays null until the
            // loop ends.
            ArrayOps.game.soundPool = this;
            SoundPlayer[] array = new SoundPlayer[1];
            for (int idx = 0; idx < 1; idx++) {
                array[idx] = new SoundPlayer(1);
            }
            players = array;
            return;
        default:
            return;
        }
    }
}
