package cn.pelredex.nrl;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Future;

import media.StreamPlayer;

/**
 * The internet-radio playback of one station ({name, url}): the player is built off the UI thread
 * (RadioTask 14) with the app's renderers (RendererFactory), installed on it (RadioTask 15) and plays the
 * stream while this is its owner's session.
 */
public final class PhoneSession {
  public final Handler handler = new Handler(Looper.getMainLooper());
  public volatile boolean loading = true;
  public StreamPlayer player;
  public final AudioAttributes settings = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
  public final Map<String, String> options = Collections.singletonMap("User-Agent", "ARCH-Radio/3.2.40");
  public final MainActivity activity;
  public final SessionOwner owner;
  public final String[] station;

  public PhoneSession(MainActivity activity, SessionOwner owner, String[] station) {
    this.activity = activity;
    this.owner = owner;
    this.station = station;
    final Context context = activity.getApplicationContext();
    final Future<StreamPlayer> built = BackgroundExecutor.executor.submit(() -> new StreamPlayer(context, new RendererFactory(context)));
    BackgroundExecutor.executor.execute(new RadioTask(this, built, 14));
  }

  /** Plays the station, unless it was stopped while the player was built. */
  public void startSession() {
    if (owner.session != this) {
      player.release();
      return;
    }
    try {
      player.play(station[1], () -> MainActivity.showStatusMessage(activity, "正在播放: " + station[0]), (code, playing) ->
          reportError(code, playing ? "电台播放中断" : "无法打开电台"));
    } catch (Exception e) {
      reportError(1, "无法打开电台");
    }
  }

  public void reportError(int code, String message) {
    MainActivity.showStatusMessage(activity, message + ": " + station[0] + " (" + code + ")");
  }
}
