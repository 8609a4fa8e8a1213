// Stand-in for the DoJa platform (NTT DoCoMo i-appli API) written for this project; not the maker's code.
package com.nttdocomo.ui;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays a MediaSound. There is no sound device: playing is only a state, and
 * AUDIO_COMPLETE comes from a shared daemon timer once the sound's length has passed.
 */
public class AudioPresenter implements MediaPresenter {
    public static final int AUDIO_PLAYING = 1, AUDIO_STOPPED = 2, AUDIO_COMPLETE = 3,
            AUDIO_PAUSED = 5, AUDIO_RESTARTED = 6;
    public static final int ATTR_VOLUME = 1;

    private static final Timer TIMER = new Timer("AudioPresenter", true);

    private MediaSound sound;
    private MediaListener listener;
    private boolean playing;
    private long startTime;
    private int position;   // ms reached when the last play ended
    private int generation; // bumped by play() and stop(), so that older timer tasks do nothing
    private TimerTask task;
    private int volume = 100; // 0..127, kept: no speaker here

    protected AudioPresenter() { }

    /** A new presenter each call. */
    public static AudioPresenter getAudioPresenter() { return new AudioPresenter(); }
    public synchronized void setSound(MediaSound s) { sound = s; }
    public synchronized void setMediaListener(MediaListener l) { listener = l; }
    public synchronized MediaResource getMediaResource() { return sound; }
    public synchronized void setAttribute(int attr, int value) { if (attr == ATTR_VOLUME) volume = value; }

    /** Starts from the beginning (again), even while playing. */
    public void play() {
        final int gen;
        synchronized (this) {
            if (sound == null) throw new UIException("AudioPresenter.play() without a sound");
            cancelTask();
            gen = ++generation;
            playing = true;
            position = 0;
            startTime = System.currentTimeMillis();
        }
        notifyListener(AUDIO_PLAYING);
        synchronized (this) {
            if (gen == generation) {
                task = new TimerTask() {
                    public void run() { complete(gen); }
                };
                long left = startTime + lengthOf(sound) - System.currentTimeMillis();
                TIMER.schedule(task, Math.max(0, left));
            }
        }
    }

    public void stop() {
        synchronized (this) {
            if (!playing) return;
            position = getCurrentTime();
            generation++;
            cancelTask();
            playing = false;
        }
        notifyListener(AUDIO_STOPPED);
    }

    /** Milliseconds since play(), at most the sound's length. */
    public synchronized int getCurrentTime() {
        if (!playing) return position;
        return (int) Math.min(System.currentTimeMillis() - startTime, lengthOf(sound));
    }

    private void complete(int gen) {
        synchronized (this) {
            if (gen != generation || !playing) return;
            position = lengthOf(sound);
            playing = false;
            task = null;
        }
        notifyListener(AUDIO_COMPLETE);
    }

    private static int lengthOf(MediaSound s) {
        return s instanceof MediaManager.Media ? ((MediaManager.Media) s).getLength() : 0;
    }

    private void cancelTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void notifyListener(int type) {
        MediaListener l;
        synchronized (this) {
            l = listener;
        }
        try {
            if (l != null) l.mediaAction(this, type, 0);
        } catch (RuntimeException e) {
            e.printStackTrace(); // the listener's fault must not stop the sound timer
        }
    }
}
