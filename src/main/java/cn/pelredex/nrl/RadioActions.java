/*
 * Turns radio and network events into MainActivity state changes and hands the visible updates to
 * UI tasks through runOnUi. Connection state drives the retry scheduling and the audio resets.
 * Talker, voice-packet and channel callbacks fill caller and timestamp fields held on the
 * activity. finishCall and sendMessage later read those fields to log a call and then reset them.
 */
package cn.pelredex.nrl;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

// Radio event callbacks for MainActivity; the mode picks which caller record finishCall closes.
public final class RadioActions {

    public final int mode;

    public final MainActivity activity;

    /**
     * State 1 counts as connected and state 0 as connecting. Any other state clears both flags.
     */
    public void setState(int state) {
        MainActivity.setConnected(activity, state == 1);
        MainActivity.setConnecting(activity, state == 0);
        // On connect, the retry counter is reset and the player's gain and resampler history are
        // cleared. The player is locked before the resampler, and clearing them keeps the next
        // stream from starting with stale overlap samples.
        if(state == 1) {
            MainActivity.setRetryCount(activity, 0);
            if(MainActivity.getAudioPlayer(activity) != null) {
                AudioPlayer player = MainActivity.getAudioPlayer(activity);
                synchronized(player) {
                    player.dstarFilter.resetGain();
                    Resampler buffer = player.resampler;
                    if(buffer != null) {
                        synchronized(buffer) {
                            Arrays.fill(buffer.overlap, (short)0);
                            buffer.phase = 0;
                        }
                    }
                }
            }
        }
        // State 3 with auto-reconnect on schedules at most three retries, each 1.5 s later. Any
        // pending retry is removed first so only one is queued. Example: retry count 2 becomes 3
        // and a task is posted, then the next state 3 sees 3 and stops.
        if(state == 3 && MainActivity.isAutoReconnect(activity) && MainActivity.getRetryCount(activity) < 3) {
            MainActivity.setRetryCount(activity, MainActivity.getRetryCount(activity) + 1);
            if(MainActivity.getRetryTask(activity) != null) {
                MainActivity.getUiHandler(activity).removeCallbacks(MainActivity.getRetryTask(activity));
            }
            MainActivity.setRetryTask(activity, new RunnableTask(9, this));
            MainActivity.getUiHandler(activity).postDelayed(MainActivity.getRetryTask(activity), 1500L);
        }
        // States 2 and 3 cancel the pending voice-end task and clear the voice start time and
        // caller.
        if(state == 2 || state == 3) {
            if(MainActivity.getVoiceEndTask(activity) != null) {
                MainActivity.getUiHandler(activity).removeCallbacks(MainActivity.getVoiceEndTask(activity));
                MainActivity.clearVoiceEndTask(activity);
            }
            MainActivity.setVoiceStart(activity, 0L);
            MainActivity.setVoiceCaller(activity, "");
        }
        MainActivity.runOnUi(activity, new UiTask(state, 5, this));
    }

    /**
     * Nothing happens while the radio is offline. The talker is set before the repeat check, so a
     * repeated callsign still updates it.
     */
    public void updateTalkgroup(int tg) {
        if(!MainActivity.isRadioOnline(activity)) {
            return;
        }
        MainActivity.markModeActive(activity, 7);
        String s = MainActivity.callsignFor(activity, tg);
        MainActivity.setTalker(activity, s);
        long now = System.currentTimeMillis();
        // Example: the same callsign arrives at 1000 ms and again at 1400 ms, and the second call
        // returns here without updating the time. A third at 1600 ms is 600 ms after the stored
        // time, so it passes.
        if(s.equals(MainActivity.getLastTalker(activity)) && ((now - MainActivity.getLastTalkerTime(activity)) < 500L)) {
            return;
        }
        MainActivity.setLastTalker(activity, s);
        MainActivity.setLastTalkerTime(activity, now);
        // Talk start is kept from the first accepted update, so finishCall can derive a duration
        // from it.
        if(MainActivity.getTalkStart(activity) == 0L) {
            MainActivity.setTalkStart(activity, now);
        }
        MainActivity.runOnUi(activity, new RadioTask(this, s, 7));
    }

    /**
     * Empty buffers, and all audio while receive audio is off, are dropped. While transmitting,
     * playback is skipped but the caller tracking below still runs.
     */
    public void playAudio(String tgName, short[] data) {
        if(!MainActivity.isReceiveAudioEnabled(activity) || data.length == 0) {
            return;
        }
        // Source 4 is marked active even when isModeActive then rejects it.
        MainActivity.markModeActive(activity, 4);
        if(!MainActivity.isModeActive(activity, 4)) {
            return;
        }
        if(MainActivity.getAudioPlayer(activity) != null && !MainActivity.isTransmitting(activity)) {
            // Hand the samples to the player; a playback failure is logged and the caller update below still runs.
            AudioPlayer player = MainActivity.getAudioPlayer(activity);
            synchronized(player) {
                // The speaker is opened on demand. The samples are processed in a copy, so the
                // caller's array is not altered here.
                if(data.length != 0 && (player.dstarTrack != null || player.startDstarSpeaker())) {
                    try {
                        short[] pcm = Arrays.copyOf(data, data.length);
                        if(player.filterEnabled) {
                            player.dstarFilter.applyGain(pcm);
                        }
                        float volume = player.playbackGain;
                        // Example: at gain 2.0 the sample 20000 becomes 40000 and is clamped to
                        // 32767.
                        if(volume != 1.0F) {
                            // Scale each sample and clamp it to the 16-bit range.
                            for(int i = 0; i < pcm.length; i++) {
                                int scaled = Math.round(pcm[i] * volume);
                                if(scaled < -32768) {
                                    scaled = -32768;
                                }
                                else if(scaled > 32767) {
                                    scaled = 32767;
                                }
                                pcm[i] = (short)scaled;
                            }
                        }
                        Resampler buffer = player.resampler;
                        if(buffer != null) {
                            // A null or empty result from the resampler skips the write.
                            pcm = buffer.resample(pcm);
                        }
                        if(pcm != null && pcm.length != 0 && player.dstarTrack != null) {
                            // The output samples are passed to AudioUtil with the track's sample
                            // rate before being written to the track.
                            AudioUtil.onOutput(pcm, player.dstarTrack.getSampleRate());
                            player.dstarTrack.write(pcm, 0, pcm.length);
                        }
                    }
                    catch(Throwable e) {
                        Log.e("ARCH", "D-Star audio playback failed", e);
                    }
                }
            }
        }
        // Caller tracking runs only for a non-blank name other than "D-Star" in any case. An
        // all-digit name is mapped through altCallsign, and a parse failure, such as a number
        // beyond int range, keeps the digits as they are.
        if(tgName != null && !tgName.trim().isEmpty() && !"D-Star".equalsIgnoreCase(tgName)) {
            String s = tgName.trim();
            if(s.matches("[0-9]+")) {
                try {
                    int radioTg = Integer.parseInt(s);
                    s = MainActivity.altCallsign(activity, radioTg);
                }
                catch(Throwable ignored) {
                }
            }
            long now = System.currentTimeMillis();
            MainActivity.setVoiceLastPacket(activity, now);
            // Voice start and caller are set only on the first packet of a call. Every packet
            // refreshes the last-packet time and reschedules the voice-end task.
            if(MainActivity.getVoiceStart(activity) == 0L) {
                MainActivity.setVoiceStart(activity, now);
                MainActivity.setVoiceCaller(activity, s);
            }
            MainActivity.scheduleVoiceEnd(activity);
            MainActivity.runOnUi(activity, new RadioTask(this, s, 9));
        }
    }

    public void postAction(int group, int id, String name, String detail) {
        MainActivity.runOnUi(activity, new MainActivityPayloadTask(this, group, id, name, detail, 1));
    }

    public void postMessage(int channel, String sender, String text) {
        MainActivity.runOnUi(activity, new MessageTask(this, channel, sender, text, 0));
    }

    /**
     * When the reported duration is zero or negative and a talk start exists, the duration becomes
     * the elapsed whole seconds, at least 1. For example, 2.4 s gives 2 and 0.3 s gives 1. With no
     * recorded talker, the caller falls back to the channel's callsign.
     */
    public void finishCall(int channel, int duration) {
        switch(mode) {
        default: {
            String caller = MainActivity.getTalker(activity) == null || MainActivity.getTalker(activity).isEmpty() ? MainActivity.callsignFor(activity, channel) : MainActivity.getTalker(activity);
            int finalDuration = duration;
            if(MainActivity.getTalkStart(activity) > 0L && finalDuration <= 0) {
                finalDuration = Math.max(1, (int)((System.currentTimeMillis() - MainActivity.getTalkStart(activity)) / 1000L));
            }
            MainActivity.logCall(finalDuration, activity, caller);
            MainActivity.setTalker(activity, "");
            MainActivity.setTalkStart(activity, 0L);
            MainActivity.runOnUi(activity, new RunnableTask(8, this));
            return;
        }
        // Mode 1 does the same with the alternate talker fields and altCallsign, then posts a
        // different refresh task.
        case 1: {
            String caller = MainActivity.getAltTalker(activity) == null || MainActivity.getAltTalker(activity).isEmpty() ? MainActivity.altCallsign(activity, channel) : MainActivity.getAltTalker(activity);
            int finalDuration = duration;
            if(MainActivity.getAltTalkStart(activity) > 0L && finalDuration <= 0) {
                finalDuration = Math.max(1, (int)((System.currentTimeMillis() - MainActivity.getAltTalkStart(activity)) / 1000L));
            }
            MainActivity.logAltCall(finalDuration, activity, caller);
            MainActivity.setAltTalker(activity, "");
            MainActivity.setAltTalkStart(activity, 0L);
            MainActivity.runOnUi(activity, new RunnableTask(7, this));
            return;
        }
        }
    }

    /**
     * Finds the first non-null selected group whose id differs from the saved NRL group, and only
     * a real change marks source 3 active. The UI task always runs, with changed false and an
     * empty target when nothing differs or the list is empty.
     */
    public void selectChannel(ArrayList items) {
        boolean changed = false;
        String target = "";
        int channelId = 0;
        Iterator it = items.iterator();
        while(true) {
            if(!it.hasNext()) {
                break;
            }
            GroupItem g = (GroupItem)it.next();
            if(g != null && g.selected && MainActivity.getSettings(activity).getNrlGroup() != g.id) {
                changed = true;
                channelId = g.id;
                target = g.label == null ? "" : g.label;
                break;
            }
        }
        if(changed) {
            MainActivity.markModeActive(activity, 3);
        }
        MainActivity.runOnUi(activity, new SelectTask(this, items, changed, target, channelId));
    }

    /**
     * Logs a channel call rather than sending text. The trimmed target is used as the caller if it
     * is non-blank, otherwise the current channel talker. All channel talker fields are then reset
     * before the UI refresh.
     */
    public void sendMessage(int channel, String target) {
        String msg = target != null && !target.trim().isEmpty() ? target.trim() : MainActivity.getChannelTalker(activity);
        MainActivity.logChannelCall(channel, activity, msg);
        MainActivity.setChannelTalker(activity, "");
        MainActivity.setChannelTalkStart(activity, 0L);
        MainActivity.setLastChannelTalker(activity, "");
        MainActivity.setLastChannelTalkTime(activity, 0L);
        MainActivity.runOnUi(activity, new RunnableTask(6, this));
    }

    public RadioActions(MainActivity host, int mode) {
        this.mode = mode;
        this.activity = host;
    }
}
