/*
 * Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve:
 * the player of one stream, played through android.media.MediaPlayer.
 */
package media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.Map;

public final class MediaPlayer2 {
    public final Context context;
    public final MediaPlayer player = new MediaPlayer();
    private Map<String, String> headers;

    public MediaPlayer2(Context context) {
        this.context = context;
    }

    /** How the stream is played (usage, content type). */
    public void applySettings(AudioAttributes attributes) {
        player.setAudioAttributes(attributes);
    }

    /** The request headers sent for the stream. */
    public void applyOptions(Map<String, String> headers) {
        this.headers = headers;
    }

    /** Opens url and starts it once prepared (then onPlaying runs); later failures go to onError. */
    public void play(String url, Runnable onPlaying, MediaPlayer.OnErrorListener onError) throws IOException {
        player.setOnPreparedListener(mp -> {
            mp.start();
            onPlaying.run();
        });
        player.setOnErrorListener(onError);
        player.setDataSource(context, Uri.parse(url), headers);
        player.prepareAsync();
    }

    /** Stops playing and drops the stream; the player may be played again. */
    public void stop() {
        player.reset();
    }

    public void release() {
        player.release();
    }
}
