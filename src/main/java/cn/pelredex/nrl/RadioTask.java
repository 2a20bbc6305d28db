/*
 * Runs one of several jobs on a thread, chosen by the integer kind, with target and argument cast
 * to whatever types that branch expects. The jobs cover fetching and caching a station catalog,
 * microphone capture and speaker playback loops that resample, scale, filter and limit PCM frames,
 * UI updates on the main activity, handing a started player to a phone session, and asking for
 * missing voice sequence numbers. Each audio loop keeps running only while its owner's flag is set
 * and the owner still holds the same AudioRecord or AudioTrack, so swapping that object in the
 * owner ends the old loop. Kind 14 posts a new kind-15 task to the session handler, which is how a
 * player obtained by blocking on a Future reaches the session.
 */
package cn.pelredex.nrl;

import android.content.Context;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.Log;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

import cn.pelredex.dmr.NrlClient;

import media.StreamPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RadioTask implements Runnable {
  /**
   * Selects the branch in run; any value without its own case falls to the default sequence-number
   * branch.
   */
  public final int kind;
  /**
   * Untyped so one class can carry every job; a target or argument of the wrong type for the kind
   * fails with ClassCastException when run executes, not at construction.
   */
  public final Object target;
  public final Object argument;

  /**
   * The parameter order is target, argument, kind, which differs from the field order.
   */
  public RadioTask(Object target, Object argument, int kind) {
    this.kind = kind;
    this.target = target;
    this.argument = argument;
  }

  /**
   * Reads a JSON manifest, reuses the cached station list when the manifest version equals the one
   * saved in preferences, and otherwise downloads the list, checks its SHA-256 when one is given,
   * and stores it. Both the manifest and the list must come from the network, so with no
   * connection nothing is reused. An exception anywhere passes a null list to the callback.
   * Returning without a callback happens only when the fetch completes but no non-empty list was
   * obtained.
   */
  private void loadCatalog() {
    Context ctx = (Context) target;
    HttpURLConnection con = null, stationsCon = null;
    ArrayList talkgroups = null;
    try {
      con = (HttpURLConnection) new URL("https://updates.example/downloads/radio/current.json").openConnection();
      con.setConnectTimeout(4000);
      con.setReadTimeout(8000);
      con.setRequestProperty("User-Agent", "ARCH-Radio/3.2.40");
      InputStream in = con.getInputStream();
      String body = StationCatalog.readStream(in);
      in.close();

      JSONObject catalog = new JSONObject(body);
      // A missing version key becomes the text "null". That text can match after one successful
      // download has stored it.
      String remoteVer = String.valueOf(catalog.opt("version"));
      String localVer = ctx.getSharedPreferences("arch", Context.MODE_PRIVATE).getString("radioCatalogVersion", "");
      File cache = new File(ctx.getFilesDir(), "radio_stations_cache.json");
      // A match only reuses the cache. If parsing it yields nothing, the code falls through to a
      // fresh download.
      if (remoteVer.equals(localVer)) {
        talkgroups = StationCatalog.parseChannels(StationCatalog.readFile(cache));
      }
      // Only a cached list or a freshly verified and stored download is delivered
      boolean deliver = talkgroups != null && !talkgroups.isEmpty();

      if (!deliver) {
        String url = catalog.optString("stationsUrl", "");
        String sha = catalog.optString("sha256", "");
        // An empty stationsUrl with no usable cache leaves deliver false, so the method returns at
        // the later check without a callback.
        if (!url.isEmpty()) {
          stationsCon = (HttpURLConnection) new URL(url).openConnection();
          stationsCon.setConnectTimeout(5000);
          stationsCon.setReadTimeout(15000);
          stationsCon.setRequestProperty("User-Agent", "ARCH-Radio/3.2.40");
          in = stationsCon.getInputStream();
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          byte[] buf = new byte[8192];
          int n;
          while ((n = in.read(buf)) > 0) baos.write(buf, 0, n);
          byte[] data = baos.toByteArray();
          in.close();
          stationsCon.disconnect();

          boolean verified = true;
          // An empty hash skips the check and the download counts as verified. A mismatch leaves
          // talkgroups unset from the download, so nothing is stored or delivered.
          if (!sha.isEmpty()) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
              // Each byte is masked to 0..255 and written as two lowercase hex digits, so the
              // 32-byte digest gives 64 characters. The comparison ignores case.
              hex.append(String.format("%02x", Integer.valueOf(b & 0xff)));
            }
            verified = sha.equalsIgnoreCase(hex.toString());
          }
          if (verified) {
            talkgroups = StationCatalog.parseChannels(new String(data, StandardCharsets.UTF_8));
            if (!talkgroups.isEmpty()) {
              // Writing to a temporary file first means a failed write throws before the existing
              // cache is touched. Only a complete file replaces it by rename.
              File tmp = new File(ctx.getFilesDir(), "radio_stations_cache.json.tmp");
              try (FileOutputStream os = new FileOutputStream(tmp)) {
                os.write(data);
              }
              if (cache.exists()) cache.delete();
              // The version is saved only after the rename succeeds, so a later version match
              // implies the cache file holds that version's list. If the rename fails, nothing is
              // delivered.
              if (tmp.renameTo(cache)) {
                ctx.getSharedPreferences("arch", Context.MODE_PRIVATE).edit().putString("radioCatalogVersion", remoteVer).apply();
                deliver = true;
              }
            }
          }
        }
      }
      con.disconnect();
      if (!deliver) return;
    } catch (Throwable ignored) {
      if (con != null) con.disconnect();
      if (stationsCon != null) stationsCon.disconnect();
      // Clears anything parsed before the failure, so the callback always gets null after an
      // exception.
      talkgroups = null;
    }
    // A null binding skips the callback entirely.
    MainActivityCallbacks binding = (MainActivityCallbacks) argument;
    if (binding != null) MainActivity.onStationsLoaded(binding.activity, talkgroups);
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        SipRuntime runtime = (SipRuntime) target;
        SipListener host = (SipListener) argument;
        // Hands the current runtime state to the listener through SipRuntime.
        SipRuntime.replayStateTo(runtime, host);
        break;
      }
      case 1: {
        AprsClient client = (AprsClient) target;
        BufferedReader reader = (BufferedReader) argument;
        // Drains the reader while the client is running
        try {
          while (client.running) {
            String line = reader.readLine();
            // End of stream ends the loop. Any read error also ends it silently through the empty
            // catch.
            if (line == null) {
                break;
            }
          }
        } catch (Throwable ignored) {}
        break;
      }
      case 2: {
        AudioPlayer playback = (AudioPlayer) target;
        AudioRecord capture = (AudioRecord) argument;
        // The read buffer receives each capture chunk, and frame accumulates chunks until it holds
        // exactly recordFrameSize samples. Because read asks for at most frameSize samples, a
        // chunk never exceeds one frame.
        short[] read = new short[playback.recordFrameSize];
        short[] frame = new short[playback.recordFrameSize];
        int frameSize = frame.length;
        int pos = 0;
        int framesSent = 0;
        int readCount = 0;
        while (playback.active) {
            // Another capture started in the owner replaces audioRecord, which makes this older
            // loop exit.
            if (playback.audioRecord != capture) break;
            try {
                int count = capture.read(read, 0, frameSize);
                if (count > 0) {
                    // The timestamp is refreshed on every successful read, even when no consumer
                    // is attached.
                    playback.lastReadMillis = System.currentTimeMillis();
                    PcmConsumer consumer = playback.listener;
                    if (consumer == null) {
                        // With no consumer the partly filled frame is dropped, so the next frame
                        // starts from fresh samples.
                        pos = 0;
                    } else {
                        // Only the first four reads are logged.
                        if (readCount++ < 4) {
                            Log.i("ARCH-AUDIO", "mic read n=" + count + " target=" + playback.recordFrameSize);
                        }
                        int srcPos = 0;
                        while (srcPos < count && playback.active && playback.audioRecord == capture) {
                            // With frameSize 320, pos 200 and count 160, this copies 120 samples
                            // to complete the frame. The outer loop then places the remaining 40
                            // at the start of the next frame.
                            int copyLen = Math.min(frameSize - pos, count - srcPos);
                            System.arraycopy(read, srcPos, frame, pos, copyLen);
                            pos += copyLen;
                            srcPos += copyLen;
                            if (pos == frameSize) {
                                int srcRate = playback.sourceRate;
                                int tgtRate = playback.targetRate;
                                short[] outBuf = frame;
                                // Linear resampling from the capture rate to the target rate
                                if (!(frameSize == 0 || srcRate <= 0 || tgtRate <= 0 || srcRate == tgtRate)) {
                                    // The output length scales by the rate ratio and is at least
                                    // 1. For example, 960 samples from 48000 to 8000 gives
                                    // round(960 * 8000 / 48000) = 160.
                                    int outLen = Math.max(1, (int) Math.round(((double) frameSize) * tgtRate / srcRate));
                                    outBuf = new short[outLen];
                                    if (outLen == 1) {
                                        outBuf[0] = frame[0];
                                    } else {
                                        int srcMax = frameSize - 1;
                                        // The step maps the first output to frame[0] and the last
                                        // to frame[srcMax]. For 960 to 160 the step is 959 / 159,
                                        // about 6.03, so output 1 reads index 6 with a fraction of
                                        // about 0.03 toward index 7.
                                        double step = (double) srcMax / (double) (outLen - 1);
                                        for (int i = 0; i < outLen; i++) {
                                            double exact = ((double) i) * step;
                                            int idx = (int) exact;
                                            double frac = exact - ((double) idx);
                                            // The Math.min keeps idx + 1 inside the frame at the
                                            // last output, where the fraction is zero.
                                            double interpolated = (1.0d - frac) * frame[idx] + frame[Math.min(srcMax, idx + 1)] * frac;
                                            outBuf[i] = (short) Math.round(interpolated);
                                        }
                                    }
                                }
                                // Processing runs in a fixed order: gain first, then the optional
                                // filter, then the limiter.
                                float g = playback.micGain;
                                if (g != 1.0f) {
                                    AudioPlayer.scaleSamples(outBuf, g);
                                }
                                if (playback.agcEnabled) {
                                    playback.streamFilter.accept(outBuf);
                                }
                                AudioUtil.limitSamples(outBuf);
                                PcmConsumer listener = playback.listener;
                                if (listener != null) {
                                    // The clone is needed because, when no resampling happened,
                                    // outBuf is the frame buffer, and that buffer is overwritten
                                    // by the next chunk once pos returns to 0.
                                    listener.accept(outBuf.clone());
                                }
                                framesSent++;
                                if (framesSent == 1) {
                                    Log.i("ARCH-AUDIO", "mic first complete frame");
                                }
                                pos = 0;
                            }
                        }
                    }
                } else {
                    // A zero or negative count retries at once, with no delay.
                    continue;
                }
            } catch (Throwable error) {
                // Read errors are logged and retried after 50 ms. An interrupt during that sleep
                // ends the loop.
                Log.w("ARCH-AUDIO", "mic read error, retrying: " + error);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                    break;
                }
            }
        }
        // The flag is cleared only if this loop still owns the recorder, so a newer capture
        // started meanwhile keeps running.
        if (playback.audioRecord == capture) {
            playback.active = false;
        }
        break;
      }
      case 3: {
        AudioPlayer playback = (AudioPlayer) target;
        AudioTrack sink = (AudioTrack) argument;
        // last holds a copy of the latest real frame for gap filling. idleStart is when that frame
        // arrived and stays 0 until the first one. waitStart marks the start of the prebuffer
        // wait, remainingHead counts samples still to fade in, repeatFrames limits synthetic
        // frames, and nextWrite paces writes in 20 ms slots.
        short[] last = null;
        long idleStart = 0;
        long waitStart = 0;
        int remainingHead = 0;
        int repeatFrames = 0;
        long nextWrite = System.currentTimeMillis();
        try {
            while (playback.playing && playback.track == sink) {
                long now = System.currentTimeMillis();
                // In blocking mode take waits for a frame. Otherwise poll returns null when the
                // queue is empty.
                short[] frame = (short[]) (playback.blocking
                    ? playback.queue.take()
                    : playback.queue.poll());
                // Prebuffer briefly before the first frame is played
                if (frame == null && idleStart == 0) {
                    if (waitStart == 0) {
                        waitStart = now;
                    }
                    // Before any real frame, the loop waits in 20 ms steps until six frames are
                    // queued or 200 ms have passed. A null frame is then handled below.
                    if (playback.queue.size() < 6 && now - waitStart < 200) {
                        Thread.sleep(20);
                        continue;
                    }
                }
                if (frame == null) {
                    // Before the first real frame the idle time counts as unbounded, which skips
                    // both the stop and the repeat branches and only paces.
                    long idle = idleStart == 0 ? Long.MAX_VALUE : now - idleStart;
                    // After 220 ms without a real frame, playback stops and the track is released.
                    // The track field is cleared only if it still points at this sink.
                    if (idleStart > 0 && idle >= 220) {
                        playback.playing = false;
                        try {
                            sink.pause();
                            sink.flush();
                            sink.stop();
                            sink.release();
                        } catch (Throwable ignored) {
                        } finally {
                            if (playback.track == sink) {
                                playback.track = null;
                            }
                        }
                        break;
                    } else if (idle < 100 && repeatFrames > 0 && last != null) {
                        // Bridge a short gap by repeating the last frame attenuated
                        float level = Math.max(0.12f, 0.72f - ((1 - repeatFrames) * 0.14f));
                        // The new frame has playFrameSize samples. Only as many as last also holds
                        // are filled, and the rest stay zero.
                        frame = new short[playback.playFrameSize];
                        int n = Math.min(Math.min(last.length, frame.length), frame.length);
                        for (int i = 0; i < n; i++) {
                            frame[i] = (short) Math.round(last[i] * level);
                        }
                        repeatFrames--;
                    } else {
                        long delta = nextWrite - System.currentTimeMillis();
                        if (delta > 0) {
                            Thread.sleep(Math.min(delta, 20));
                        }
                        // The next slot moves 20 ms ahead but never falls behind the current time,
                        // so a stall does not cause a burst of catch-up writes.
                        nextWrite = Math.max(System.currentTimeMillis(), nextWrite + 20);
                        continue;
                    }
                } else {
                    if (last == null) {
                        // The first real frame sets the fade-in length to half a frame, at least 1
                        // sample; playFrameSize 320 gives 160.
                        remainingHead = Math.max(1, playback.playFrameSize / 2);
                    }
                    // The copy is taken before the fade, gain and filter change frame, so a
                    // repeated frame starts from unprocessed samples and is processed once more
                    // below.
                    last = frame.clone();
                    idleStart = now;
                    waitStart = 0;
                    repeatFrames = 1;
                }
                if (playback.playing && playback.track == sink) {
                    // Fade in the start of playback
                    if (remainingHead > 0) {
                        int n = Math.min(remainingHead, frame.length);
                        int idx = 0;
                        while (idx < n) {
                            // Sample idx is scaled by (idx + 1) / half, capped at 1. With half
                            // 160, sample 0 is multiplied by 1/160 and sample 159 by 1.
                            frame[idx] = (short) Math.round(frame[idx] * Math.min(1.0f, ((float) (idx + 1)) / (float) Math.max(1, playback.playFrameSize / 2)));
                            idx++;
                        }
                        remainingHead -= n;
                    }
                    float scale = playback.playbackGain;
                    if (scale != 1.0f) {
                        AudioPlayer.scaleSamples(frame, scale);
                    }
                    if (playback.agcEnabled) {
                        playback.queueFilter.accept(frame);
                    }
                    AudioUtil.clipSamples(frame, sink.getSampleRate());
                    // A failed write, or a lost play flag or track, ends the loop.
                    if (!playback.playing || playback.track != sink || !playback.writeFrame(sink, frame)) {
                        break;
                    }
                    System.currentTimeMillis();
                    // In non-blocking mode writes are paced to one per 20 ms slot, sleeping at
                    // most 20 ms each time.
                    if (!playback.blocking) {
                        nextWrite = Math.max(System.currentTimeMillis(), nextWrite + 20);
                        long delta = nextWrite - System.currentTimeMillis();
                        if (delta > 0) {
                            Thread.sleep(Math.min(delta, 20));
                        }
                    }
                } else {
                    break;
                }
            }
        } catch (InterruptedException ignored) {
        } catch (Throwable error) {
            // Errors are logged only while this loop still owns the track; failures after a stop
            // or swap stay silent.
            if (playback.playing && playback.track == sink) {
                Log.w("ARCH-AUDIO", "playback loop error: " + error);
            }
        }
        break;
      }
      case 4: {
        MainActivity activity = (MainActivity) target;
        boolean[] flags = (boolean[]) argument;
        MainActivity.applyFlags(activity, flags);
        break;
      }
      case 5: {
        MainActivity activity = ((RadioActions) target).activity;
        String text = (String) argument;
        // Each of the three slot branches logs with its own kind number before updating its pair
        // of labels.
        MainActivity.logMessage(5, activity, text);
        if (MainActivity.getFirstStateLabel(activity) != null) {
            // Both labels are null-checked, so a slot whose views are absent still gets its log
            // entry.
            MainActivity.getFirstStateLabel(activity).setText("\u63a5\u6536\u4e2d");
            MainActivity.getFirstStateLabel(activity).setTextColor(MainActivity.getActiveColor());
        }
        if (MainActivity.getFirstCallLabel(activity) != null) {
            MainActivity.getFirstCallLabel(activity).setText(text);
            MainActivity.getFirstCallLabel(activity).setTextColor(MainActivity.getIdleColor());
        }
        break;
      }
      case 6: {
        MainActivity activity = ((RadioActions) target).activity;
        String text = (String) argument;
        MainActivity.logMessage(6, activity, text);
        if (MainActivity.getSecondStateLabel(activity) != null) {
            MainActivity.getSecondStateLabel(activity).setText("\u63a5\u6536\u4e2d");
            MainActivity.getSecondStateLabel(activity).setTextColor(MainActivity.getActiveColor());
        }
        if (MainActivity.getSecondCallLabel(activity) != null) {
            MainActivity.getSecondCallLabel(activity).setText(text);
            MainActivity.getSecondCallLabel(activity).setTextColor(MainActivity.getIdleColor());
        }
        break;
      }
      case 7: {
        MainActivity activity = ((RadioActions) target).activity;
        String text = (String) argument;
        MainActivity.logMessage(7, activity, text);
        if (MainActivity.getThirdStateLabel(activity) != null) {
            MainActivity.getThirdStateLabel(activity).setText("\u63a5\u6536\u4e2d");
            MainActivity.getThirdStateLabel(activity).setTextColor(MainActivity.getActiveColor());
        }
        if (MainActivity.getThirdCallLabel(activity) != null) {
            MainActivity.getThirdCallLabel(activity).setText(text);
            MainActivity.getThirdCallLabel(activity).setTextColor(MainActivity.getIdleColor());
        }
        break;
      }
      case 8: {
        RadioActions self = (RadioActions) target;
        List source = (List) argument;
        // A copy is stored, so later changes to the caller's list do not reach the activity; a
        // null list becomes empty.
        ArrayList list = source == null ? new ArrayList() : new ArrayList(source);
        MainActivity activity = self.activity;
        MainActivity.setTalkgroups(activity, list);
        if (!MainActivity.getNrlGroupList(activity).isEmpty()) {
            int current = MainActivity.getSettings(activity).getNrlGroup();
            Iterator iterator = MainActivity.getNrlGroupList(activity).iterator();
            ChannelInfo info;
            // Searches for the room whose code equals the saved nrlGroup setting. info ends up
            // null when none matches.
            while (true) {
                if (!iterator.hasNext()) {
                    info = null;
                    break;
                }
                info = (ChannelInfo) iterator.next();
                if (info.code == current) {
                    break;
                }
            }
            // Fall back to the first room when the saved one is gone
            if (info == null) {
                // The fallback room is written back to the nrlGroup preference and selected in the
                // channel selector if present, so the next load finds it.
                info = (ChannelInfo) MainActivity.getNrlGroupList(activity).get(0);
                MainActivity.getSettings(activity).putPref("nrlGroup", String.valueOf(info.code));
                if (MainActivity.getChannelSelector(activity) != null) {
                    MainActivity.getChannelSelector(activity).select(info.code);
                }
            }
            String name = info.message;
            MainActivity.setNrlGroupName(activity, name);
            if (MainActivity.getRoomLabel(activity) != null) {
                MainActivity.getRoomLabel(activity).setText("当前房间: " + name + " · " + info.code);
            }
        } else if (MainActivity.getRoomLabel(activity) != null) {
            // With no rooms, the room label shows the activity's empty-state text.
            MainActivity.getRoomLabel(activity).setText(MainActivity.getEmptyLabel(activity));
        }
        MainActivity.updateChannelList(activity, MainActivity.getNrlGroupList(activity));
        MainActivity.refreshUi(activity);
        break;
      }
      case 9: {
        MainActivity activity = ((RadioActions) target).activity;
        String source = (String) argument;
        // The source is logged every time, but the labels are updated only when it differs from
        // the last one shown.
        MainActivity.logMessage(4, activity, source);
        // getLastSource must not return null here, since equals is called on it.
        if (!MainActivity.getLastSource(activity).equals(source)) {
            MainActivity.setLastSource(activity, source);
            MainActivity.getRxLabel(activity).setText("接收中");
            MainActivity.getRxLabel(activity).setTextColor(MainActivity.getActiveColor());
            MainActivity.getRxCallLabel(activity).setText(source);
            MainActivity.getRxCallLabel(activity).setTextColor(MainActivity.getIdleColor());
            MainActivity.refreshRx(activity);
        }
        break;
      }
      case 10: {
        AudioPipeline pipeline = (AudioPipeline) target;
        AudioRecord capture = (AudioRecord) argument;
        // Reads fixed 320-sample blocks. A read that returns fewer samples is dropped rather than
        // accumulated.
        short[] read = new short[320];
        while (pipeline.recording && pipeline.audioRecord == capture) {
            try {
                int count = capture.read(read, 0, read.length);
                MainActivityCallbacks route = pipeline.session;
                if (count == read.length && route != null && pipeline.recording && pipeline.audioRecord == capture) {
                    // Cloned because read is reused by the next call while the frame travels on to
                    // the activity.
                    short[] audio = (short[]) read.clone();
                    AudioPipeline.scaleSamples(audio, pipeline.micGain);
                    if (pipeline.agcEnabled) {
                        pipeline.micFilter.accept(audio);
                    }
                    AudioUtil.limitSamples(audio);
                    MainActivity.handleAudioFrame(route.activity, audio);
                }
            } catch (Throwable error) {
                break;
            }
        }
        break;
      }
      case 11: {
        AudioPipeline pipeline = (AudioPipeline) target;
        AudioTrack sink = (AudioTrack) argument;
        while (pipeline.playing && pipeline.audioTrack == sink) {
            try {
                // take blocks until a frame arrives, so ownership is checked again after waking
                // before anything is written.
                short[] samples = (short[]) pipeline.pendingFrames.take();
                if (!pipeline.playing || pipeline.audioTrack != sink) {
                    break;
                }
                AudioPipeline.scaleSamples(samples, pipeline.playbackGain);
                if (pipeline.agcEnabled) pipeline.playbackFilter.accept(samples);
                AudioUtil.clipSamples(samples, sink.getSampleRate());
                sink.write(samples, 0, samples.length);
            } catch (InterruptedException ignored) {
                break;
            } catch (Throwable error) {
                if (!pipeline.playing || pipeline.audioTrack != sink) {
                    break;
                }
            }
        }
        break;
      }
      case 12: {
        NrlClient sink = (NrlClient) target;
        byte[] packet = (byte[]) argument;
        sink.write(7, packet);
        break;
      }
      case 13:
        loadCatalog();
        break;
      case 14: {
        PhoneSession session = (PhoneSession) target;
        Future future = (Future) argument;
        try {
            // get blocks this worker thread until the player is ready or its creation fails.
            StreamPlayer player = (StreamPlayer) future.get();
            // The ready player goes back through the session handler as a kind-15 task, so setup
            // runs on that handler's thread.
            session.handler.post(new RadioTask(session, player, 15));
        } catch (Throwable failure) {
            // On failure, loading is cleared before the error is reported, so the session is not
            // left waiting.
            session.loading = false;
            session.reportError(3, "\u64ad\u653e\u5668\u542f\u52a8\u5931\u8d25");
        }
        break;
      }
      case 15: {
        PhoneSession session = (PhoneSession) target;
        StreamPlayer player = (StreamPlayer) argument;
        session.loading = false;
        // The player is stored before settings and options are applied. startSession runs last,
        // once the player is configured.
        session.player = player;
        session.player.applySettings(session.settings);
        session.player.applyOptions(session.options);
        session.startSession();
        break;
      }
      case 16: {
        SipPhoneActivity activity = (SipPhoneActivity) target;
        EditText input = (EditText) argument;
        SipPhoneActivity.showKeyboardFor(activity, input);
        break;
      }
      default: {
        // Handles every kind not listed above.
        UdpVoiceClient client = (UdpVoiceClient) target;
        ArrayList seqs = (ArrayList) argument;
        ArrayList missing = new ArrayList();
        // The seen table is read under its own lock, so a concurrent update cannot change it
        // mid-scan.
        synchronized (client.seenSeqs) {
            Iterator iterator = seqs.iterator();
            while (iterator.hasNext()) {
                Integer seq = (Integer) iterator.next();
                if (!client.seenSeqs.containsKey(seq)) {
                    missing.add(seq);
                }
            }
        }
        // Request at most the 24 most recent missing sequence numbers
        if (!missing.isEmpty()) {
            try {
                JSONArray arr = new JSONArray();
                // With 30 missing numbers, start runs from 6 to 29, sending the last 24 in list
                // order.
                for (int start = Math.max(0, missing.size() - 24); start < missing.size(); start++) {
                    arr.put(missing.get(start));
                }
                JSONObject body = new JSONObject();
                body.put("n", arr);
                // The JSON body is sent as UTF-8 bytes. Any failure to build or send it is
                // ignored, and no retry follows.
                client.sendPacket(4, 0, 0, body.toString().getBytes(StandardCharsets.UTF_8), 0, false);
            } catch (Throwable ignored) {
            }
        }
        break;
      }
    }
  }
}
