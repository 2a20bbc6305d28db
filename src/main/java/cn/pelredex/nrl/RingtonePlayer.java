/*
 * Loops a bundled ringtone resource through a MediaPlayer on the media stream. While it plays, the
 * music volume is raised to at least half its maximum, and it is restored afterwards. Both methods
 * are synchronized; start does nothing while playing and otherwise stops any leftover player
 * first. savedVolume links each volume change to the matching restore in stopRingtone or in
 * start's failure path.
 */
package cn.pelredex.nrl;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

public final class RingtonePlayer {
    public final Context context;
    public final AudioManager audioManager;
    public MediaPlayer player;
    public boolean playing;
    /**
     * -1 means no volume is saved; a non-negative value is the music volume to restore on stop.
     */
    public int savedVolume = -1;

    public RingtonePlayer(Context context) {
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public final synchronized void startRingtone() {
        if (playing) {
            return;
        }
        stopRingtone();
        try {
            AudioManager audioManager = this.audioManager;
            // The volume is saved only when none is saved yet, so the original level is not
            // overwritten by the raised one.
            if (audioManager != null && savedVolume < 0) {
                try {
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // The floor is half the maximum, at least 1; e.g. a maximum of 15 gives 7, so
                    // a volume of 4 is raised to 7 and a volume of 10 is left alone.
                    int max = Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2);
                    if (savedVolume < max) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
                    }
                } catch (Throwable volumeError) {
                    // A volume failure is only logged, and the ringtone still starts.
                    Log.w("ArchRingtone", "volume floor failed", volumeError);
                }
            }
            player = new MediaPlayer();
            player.setAudioAttributes(new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            android.net.Uri uri = android.net.Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.incoming_ringtone);
            player.setDataSource(context, uri);
            player.setLooping(true);
            player.setVolume(1.0f, 1.0f);
            player.setOnErrorListener(new RingtoneErrorListener(this));
            // prepare is synchronous, so the caller blocks while holding the lock until the
            // resource is ready; a failure goes to the catch below.
            player.prepare();
            player.start();
            playing = true;
            android.util.Log.i("ArchRingtone", "incoming ringtone started");
        } catch (Throwable error) {
            android.util.Log.e("ArchRingtone", "incoming ringtone start failed", error);
            // stopRingtone returns before restoring the volume when no player is set, so this
            // second restore covers failures before the player existed.
            stopRingtone();
            AudioManager audioManager = this.audioManager;
            if (audioManager != null && savedVolume >= 0) {
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                } catch (Throwable ignored) {
                }
                savedVolume = -1;
            }
        }
    }

    public final synchronized void stopRingtone() {
        // playing is cleared before the null check, so even a stop with no player lets the next
        // start proceed, though the saved volume is then left as is.
        playing = false;
        MediaPlayer player = this.player;
        this.player = null;
        if (player == null) {
            return;
        }
        // Each teardown step has its own try, so a failing stop or reset still reaches release.
        try {
            if (player.isPlaying()) {
                player.stop();
            }
        } catch (Throwable ignored) {
        }
        try {
            player.reset();
        } catch (Throwable ignored) {
        }
        try {
            player.release();
        } catch (Throwable ignored) {
        }
        // The music volume saved before the ringtone is put back, so a later start records it anew.
        if (savedVolume >= 0) {
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            } catch (Throwable ignored) {
            }
            savedVolume = -1;
        }
        android.util.Log.i("ArchRingtone", "incoming ringtone stopped");
    }
}
