/*
 * Stand-in for libVLC's MediaPlayer. It decodes and renders nothing: it keeps the state it is
 * given (media, time, chapter, tracks) and reports events to its listener on the main thread.
 * play() reports Playing; while it plays its clock moves one second at a time and each step is
 * reported as Playing too, until the end of the media's length, which is reported as EndReached;
 * a time set by the app is reported as PositionChanged; stop() reports Stopped. With no decoder,
 * the media's length and subtitle tracks are what the host gives these fields (none by default).
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.util.ArrayList;

public class MediaPlayer {

    public static class Event {
        public static final int Playing = 0x104;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int PositionChanged = 0x10c;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final long STEP_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private boolean playing;
    private long time;
    private int chapter;
    private int audioTrack = -1;
    private int spuTrack = -1;
    private long length;
    private TrackDescription[] spuTracks = new TrackDescription[0];

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (!playing) return;
            time += STEP_MS;
            if (length > 0 && time >= length) {
                time = length;
                playing = false;
                report(Event.EndReached);
                return;
            }
            report(Event.Playing);
            handler.postDelayed(this, STEP_MS);
        }
    };

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        pause();
        this.media = media;
        time = 0;
        chapter = 0;
    }

    public void play() {
        if (media == null || playing) return;
        playing = true;
        report(Event.Playing);
        handler.postDelayed(step, STEP_MS);
    }

    public void pause() {
        playing = false;
        handler.removeCallbacks(step);
    }

    public void stop() {
        pause();
        report(Event.Stopped);
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = Math.max(0, time);
        report(Event.PositionChanged);
    }

    public long getLength() {
        return length;
    }

    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public boolean setAudioTrack(int index) {
        audioTrack = index;
        return true;
    }

    public boolean setSpuTrack(int index) {
        spuTrack = index;
        return true;
    }

    public int getSpuTracksCount() {
        return spuTracks.length;
    }

    public TrackDescription[] getSpuTracks() {
        return spuTracks;
    }

    private void report(final int type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onEvent(new Event(type));
            }
        });
    }

    private static class Vout implements IVLCVout {
        private final ArrayList<Callback> callbacks = new ArrayList<Callback>();
        private SurfaceView videoView;
        private SurfaceView subtitlesView;

        public void setVideoView(SurfaceView view) {
            videoView = view;
        }

        public void setSubtitlesView(SurfaceView view) {
            subtitlesView = view;
        }

        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        public void attachViews() {
            for (Callback c : new ArrayList<Callback>(callbacks)) c.onSurfacesCreated(this);
        }

        public void detachViews() {
            for (Callback c : new ArrayList<Callback>(callbacks)) c.onSurfacesDestroyed(this);
        }
    }
}
