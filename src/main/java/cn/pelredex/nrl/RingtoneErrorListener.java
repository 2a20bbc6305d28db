/*
 * MediaPlayer error handler for RingtonePlayer: it logs the error codes, stops the ringtone and
 * puts back the saved music volume, all while holding the player's monitor.
 */
package cn.pelredex.nrl;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

public final class RingtoneErrorListener implements MediaPlayer.OnErrorListener {
    public final RingtonePlayer player;
    public RingtoneErrorListener(final RingtonePlayer player) {
        super();
        this.player = player;
    }
    @Override
    public final boolean onError(final MediaPlayer mp, final int what, final int extra) {
        RingtonePlayer player = this.player;
        Log.e("ArchRingtone", "MediaPlayer error what=" + what + " extra=" + extra);
        synchronized (player) {
            player.stopRingtone();
            AudioManager audioManager = player.audioManager;
            if (audioManager != null) {
                int savedVolume = player.savedVolume;
                // Restore the music volume saved before the ringtone started.
                if (savedVolume >= 0) {
                    try {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                    } catch (Throwable th) {
                    }
                    // -1 marks that no volume is saved, so a second error or a later stop does not
                    // restore an old value.
                    player.savedVolume = -1;
                }
            }
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call its
        // completion listener.
        return true;
    }
}
