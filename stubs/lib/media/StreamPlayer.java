/*
 * Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve:
 * the player of one stream, built with its renderers factory. It fetches the URL with OkHttp on a
 * thread of its own, reads a WAV stream (16-bit PCM) and plays it, at the pace of its clock,
 * through the audio renderer of the factory's set.
 */
package media;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import audio.AudioCodecRenderer;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class StreamPlayer implements PlayerEventRelay {
    /** How far the PCM written may run ahead of the clock (what an audio track buffers). */
    private static final long AHEAD_MS = 200L;
    public final Context context;
    public final MediaRenderer[] renderers;
    private final Handler handler;
    private final OkHttpClient client = new OkHttpClient();
    private AudioCodecRenderer audio;
    private AudioAttributes attributes;
    private Map<String, String> headers = Collections.emptyMap();
    private volatile Call call;

    /** A failure: the HTTP status, else 1; playing tells whether the stream had begun to play. */
    public interface ErrorListener {
        void onError(int code, boolean playing);
    }

    public StreamPlayer(Context context, RenderersFactory factory) {
        this.context = context;
        handler = new Handler(context.getMainLooper());
        renderers = factory.createRenderers(handler, this, this, this, this);
        for (MediaRenderer renderer : renderers) {
            if (renderer instanceof AudioCodecRenderer) audio = (AudioCodecRenderer) renderer;
        }
    }

    /** How the stream is played (usage, content type). */
    public void applySettings(AudioAttributes attributes) {
        this.attributes = attributes;
    }

    /** The request headers sent for the stream. */
    public void applyOptions(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Plays url in place of the stream playing. On the main thread, onPlaying runs once the first
     * buffer is played, onError when the stream cannot be fetched, is not WAV or breaks off.
     */
    public synchronized void play(String url, Runnable onPlaying, ErrorListener onError) {
        stop();
        Request.Builder request = new Request.Builder().url(url);
        headers.forEach(request::header);
        Call mine = call = client.newCall(request.build());
        new Thread(() -> stream(mine, onPlaying, onError), "radio-stream").start();
    }

    private void stream(Call mine, Runnable onPlaying, ErrorListener onError) {
        int code = 1;
        boolean playing = false;
        try (Response response = mine.execute()) {
            if (!response.isSuccessful()) {
                code = response.code();
                throw new IOException("HTTP " + code);
            }
            DataInputStream in = new DataInputStream(response.body().byteStream());
            ByteBuffer head = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            in.readFully(head.array());
            if (!"RIFF".equals(text(head, 0)) || !"WAVE".equals(text(head, 8))) throw new IOException("not WAV");
            int rate = 0, channels = 0;
            for (in.readFully(head.array(), 0, 8); !"data".equals(text(head, 0)); in.readFully(head.array(), 0, 8)) {
                ByteBuffer chunk = ByteBuffer.allocate(head.getInt(4) + (head.getInt(4) & 1)).order(ByteOrder.LITTLE_ENDIAN);
                in.readFully(chunk.array());
                if ("fmt ".equals(text(head, 0)) && chunk.getShort(0) == 1 && chunk.getShort(14) == 16) {
                    channels = chunk.getShort(2);
                    rate = chunk.getInt(4);
                }
            }
            if (rate <= 0 || channels < 1 || channels > 2) throw new IOException("not 16-bit PCM");
            int frame = channels * 2;
            byte[] buffer = new byte[rate / 10 * frame];
            long start = System.currentTimeMillis(), played = 0;
            synchronized (this) {
                if (call != mine) return;
                audio.enable(rate, channels, attributes);
            }
            for (int n; (n = fill(in, buffer)) > 0; ) {
                synchronized (this) {
                    if (call != mine) return;
                    audio.render(ByteBuffer.wrap(buffer, 0, n - n % frame));
                    if (!playing) handler.post(onPlaying);
                }
                playing = true;
                played += n;
                long ahead = played * 1000 / ((long) rate * frame) - (System.currentTimeMillis() - start) - AHEAD_MS;
                if (ahead > 0) Thread.sleep(ahead);
            }
        } catch (Exception e) {
            final int failure = code;
            final boolean broke = playing;
            if (call == mine) handler.post(() -> onError.onError(failure, broke));
        }
    }

    private static String text(ByteBuffer buffer, int at) {
        return new String(buffer.array(), at, 4, StandardCharsets.US_ASCII);
    }

    private static int fill(InputStream in, byte[] buffer) throws IOException {
        int n = 0;
        for (int r; n < buffer.length && (r = in.read(buffer, n, buffer.length - n)) > 0; ) n += r;
        return n;
    }

    /** Stops playing and drops the stream; the player may be played again. */
    public synchronized void stop() {
        Call playing = call;
        if (playing == null) return;
        call = null;
        playing.cancel();
        audio.disable();
    }

    public void release() {
        stop();
    }
}
