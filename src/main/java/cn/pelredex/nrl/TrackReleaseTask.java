/*
 * Stops playback of the given track and frees it, with every stage swallowing any Throwable.
 */
package cn.pelredex.nrl;

import android.media.AudioTrack;

/** Pauses, flushes, stops and releases a detached AudioTrack off the caller's thread. */
public final class TrackReleaseTask implements Runnable {
    public final AudioTrack track;
    public final int kind;

    public TrackReleaseTask(AudioTrack track, int kind) {
        this.track = track;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            track.pause();
            track.flush();
            track.stop();
        } catch (Throwable ignored) {
        }
        // Release has its own try, so it still runs when pause, flush or stop throws, for example
        // on an uninitialised track.
        try {
            track.release();
        } catch (Throwable ignored) {
        }
    }
}
