/* Stand-in for libVLC's MediaPlayer (see LibVLC): keeps the media, state and time it is given and fires the
   events of play, pause and stop; it decodes nothing, so it knows no tracks. */
package org.videolan.libvlc;

import android.view.SurfaceView;

public class MediaPlayer {
    public static class Event {
        public static final int Buffering = 0x103, Playing = 0x104, Paused = 0x105, Stopped = 0x106, EndReached = 0x109, EncounteredError = 0x10a;
        public int type;
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private Media media;
    private EventListener listener;
    private boolean playing;
    private long time;

    public MediaPlayer(LibVLC libVLC) { }

    /**
     * Returns the player itself, whereas libVLC returns a separate video-output object.
     */
    public MediaPlayer getVLCVout() { return this; }
    public void setVideoView(SurfaceView view) { }
    public void attachViews() { }
    public void setEventListener(EventListener listener) { this.listener = listener; }

    private void set(boolean playing, int type) {
        this.playing = playing;
        Event e = new Event();
        e.type = type;
        if (listener != null) listener.onEvent(e);
    }

    public void setMedia(Media media) { this.media = media; time = 0; }
    public void play() { if (media != null) set(true, Event.Playing); }
    public void pause() { if (playing) set(false, Event.Paused); }
    public void stop() { time = 0; set(false, Event.Stopped); }
    public boolean isPlaying() { return playing; }
    /**
     * Always 0 here, unlike libVLC, which gives the media's length in ms.
     */
    public long getLength() { return 0; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public void release() { playing = false; listener = null; }
}
