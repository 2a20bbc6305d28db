/*
 * Runs one deferred action selected by the type code. Code 0 calls SipClient.runRingtoneAttempt
 * with value, and code 1 calls SipRuntime.hangupIfCurrent with the target and value. Codes 2 to 5
 * rewrite one of four status rows on the activity held by a RadioActions target and then refresh
 * the summary. Any other code runs a heartbeat loop on a DuplexVoiceSession. target must be of the
 * class the chosen case casts to, or run throws ClassCastException. The heartbeat case blocks its
 * thread for up to 35 s after txStartMillis, or until the session's flags or generation change or
 * the thread is interrupted.
 */
package cn.pelredex.nrl;

import org.json.JSONObject;

public final class UiTask implements Runnable {
    public final int type;
    public final Object target;
    public final int value;

    /**
     * The arguments come in the order value, type, target, which differs from the field order, so
     * callers pass the int payload first.
     */
    public UiTask(int value, int type, Object target) {
        this.type = type;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                ((SipClient) this.target).runRingtoneAttempt(this.value);
                return;
            }
            case 1: {
                SipRuntime.hangupIfCurrent((SipRuntime) this.target, this.value);
                return;
            }
            // value 1 shows the first fixed text in getIdleColor plus a hint text in getHintColor.
            // Values 2 and 3 show a second text in the idle color and leave the hint alone. Any
            // other value, including 0 and negatives, shows a third text in getConnectingColor.
            case 2: {
                MainActivity mainActivity = ((RadioActions) this.target).activity;
                MainActivity.beginPrimaryStatusUpdate(mainActivity);
                // A null state view skips the text changes, but the begin call before it and
                // refreshStatusSummary after it still run. The hint view is null-checked
                // separately.
                if (MainActivity.getPrimaryStateView(mainActivity) != null) {
                    int n = this.value;
                    if (n == 1) {
                        MainActivity.getPrimaryStateView(mainActivity).setText("\u7a7a\u95f2");
                        MainActivity.getPrimaryStateView(mainActivity).setTextColor(MainActivity.getIdleColor());
                        if (MainActivity.getPrimaryHintView(mainActivity) != null) {
                            MainActivity.getPrimaryHintView(mainActivity).setText("\u7b49\u5f85\u547c\u53eb");
                            MainActivity.getPrimaryHintView(mainActivity).setTextColor(MainActivity.getHintColor());
                        }
                    } else {
                        if (n != 2 && n != 3) {
                            MainActivity.getPrimaryStateView(mainActivity).setText("\u8fde\u63a5\u4e2d");
                            MainActivity.getPrimaryStateView(mainActivity).setTextColor(MainActivity.getConnectingColor());
                        } else {
                            MainActivity.getPrimaryStateView(mainActivity).setText("\u672a\u8fde\u63a5");
                            MainActivity.getPrimaryStateView(mainActivity).setTextColor(MainActivity.getIdleColor());
                        }
                    }
                }
                MainActivity.refreshStatusSummary(mainActivity);
                return;
            }
            // Same value mapping as case 2, applied to the secondary row's views.
            case 3: {
                MainActivity mainActivity = ((RadioActions) this.target).activity;
                MainActivity.beginSecondaryStatusUpdate(mainActivity);
                if (MainActivity.getSecondaryStateView(mainActivity) != null) {
                    int n = this.value;
                    if (n == 1) {
                        MainActivity.getSecondaryStateView(mainActivity).setText("\u7a7a\u95f2");
                        MainActivity.getSecondaryStateView(mainActivity).setTextColor(MainActivity.getIdleColor());
                        if (MainActivity.getSecondaryHintView(mainActivity) != null) {
                            MainActivity.getSecondaryHintView(mainActivity).setText("\u7b49\u5f85\u547c\u53eb");
                            MainActivity.getSecondaryHintView(mainActivity).setTextColor(MainActivity.getHintColor());
                        }
                    } else {
                        if (n != 2 && n != 3) {
                            MainActivity.getSecondaryStateView(mainActivity).setText("\u8fde\u63a5\u4e2d");
                            MainActivity.getSecondaryStateView(mainActivity).setTextColor(MainActivity.getConnectingColor());
                        } else {
                            MainActivity.getSecondaryStateView(mainActivity).setText("\u672a\u8fde\u63a5");
                            MainActivity.getSecondaryStateView(mainActivity).setTextColor(MainActivity.getIdleColor());
                        }
                    }
                }
                MainActivity.refreshStatusSummary(mainActivity);
                return;
            }
            // Same mapping again, applied to the tertiary row.
            case 4: {
                MainActivity mainActivity = ((RadioActions) this.target).activity;
                MainActivity.beginTertiaryStatusUpdate(mainActivity);
                if (MainActivity.getTertiaryStateView(mainActivity) != null) {
                    int n = this.value;
                    if (n == 1) {
                        MainActivity.getTertiaryStateView(mainActivity).setText("\u7a7a\u95f2");
                        MainActivity.getTertiaryStateView(mainActivity).setTextColor(MainActivity.getIdleColor());
                        if (MainActivity.getTertiaryHintView(mainActivity) != null) {
                            MainActivity.getTertiaryHintView(mainActivity).setText("\u7b49\u5f85\u547c\u53eb");
                            MainActivity.getTertiaryHintView(mainActivity).setTextColor(MainActivity.getHintColor());
                        }
                    } else {
                        if (n != 2 && n != 3) {
                            MainActivity.getTertiaryStateView(mainActivity).setText("\u8fde\u63a5\u4e2d");
                            MainActivity.getTertiaryStateView(mainActivity).setTextColor(MainActivity.getConnectingColor());
                        } else {
                            MainActivity.getTertiaryStateView(mainActivity).setText("\u672a\u8fde\u63a5");
                            MainActivity.getTertiaryStateView(mainActivity).setTextColor(MainActivity.getIdleColor());
                        }
                    }
                }
                MainActivity.refreshStatusSummary(mainActivity);
                return;
            }
            // Unlike the rows above, the login views are used without null checks, and values 2
            // and 3 also rewrite the hint. A value other than 1, 2 or 3 changes no text, though
            // begin and refresh still run.
            case 5: {
                MainActivity mainActivity = ((RadioActions) this.target).activity;
                MainActivity.beginLoginStatusUpdate(mainActivity);
                int n = this.value;
                if (n == 1) {
                    MainActivity.getLoginStateView(mainActivity).setText("\u7a7a\u95f2");
                    MainActivity.getLoginStateView(mainActivity).setTextColor(MainActivity.getIdleColor());
                    MainActivity.getLoginHintView(mainActivity).setText("\u7b49\u5f85\u547c\u53eb");
                    MainActivity.getLoginHintView(mainActivity).setTextColor(MainActivity.getHintColor());
                } else if (n == 2 || n == 3) {
                    MainActivity.getLoginStateView(mainActivity).setText("\u672a\u8fde\u63a5");
                    MainActivity.getLoginStateView(mainActivity).setTextColor(MainActivity.getIdleColor());
                    MainActivity.getLoginHintView(mainActivity).setText("\u672a\u767b\u5f55");
                    MainActivity.getLoginHintView(mainActivity).setTextColor(MainActivity.getHintColor());
                }
                MainActivity.refreshStatusSummary(mainActivity);
                return;
            }
            default: {
                DuplexVoiceSession duplexVoiceSession = (DuplexVoiceSession) this.target;
                // value is the connection generation this loop serves. lastPing is local, so each
                // loop paces its own pings.
                int n = this.value;
                long lastPing = 0L;
                // Heartbeat loop, about one tick per second. It runs while joinPending and
                // connected hold and value still equals connectGeneration. Changing connectGeneration therefore
                // stops an older loop at its next tick.
                while (duplexVoiceSession.joinPending && duplexVoiceSession.connected && n == duplexVoiceSession.connectGeneration) {
                    try {
                        long now = System.currentTimeMillis();
                        // The timeout counts from txStartMillis, which this loop never updates.
                        // After 35 s it logs, cancels the current webSocket and ends.
                        if (duplexVoiceSession.txStartMillis > 0L && now - duplexVoiceSession.txStartMillis > 35000L) {
                            // The generation is checked again just before the cancel, so a loop
                            // replaced after the loop test returns without touching webSocket.
                            if (n != duplexVoiceSession.connectGeneration) {
                                return;
                            }
                            duplexVoiceSession.logNet("\u5fc3\u8df3\u8d85\u65f6\uff0835s \u65e0\u670d\u52a1\u7aef\u6d88\u606f\uff09\uff0c\u5f3a\u5236\u91cd\u8fde");
                            okhttp3.WebSocket closing = duplexVoiceSession.webSocket;
                            if (closing != null) {
                                closing.cancel();
                            }
                            return;
                        }
                        okhttp3.WebSocket socket = duplexVoiceSession.webSocket;
                        if (socket != null) {
                            long queued = socket.queueSize();
                            // A negative size is skipped.
                            if (queued >= 0L) {
                                // jitterEstimate is an exponential average of the bytes waiting in
                                // the socket's send queue. 0.0 means no sample yet, so the first
                                // reading is taken whole. After that each reading counts for 30%:
                                // a previous value of 100 and a queue of 200 give 130.
                                synchronized (duplexVoiceSession.rttLock) {
                                    double previous = duplexVoiceSession.jitterEstimate;
                                    duplexVoiceSession.jitterEstimate = previous == 0.0 ? queued : queued * 0.3 + previous * 0.7;
                                }
                            }
                        }
                        // lastPing starts at 0, so the first tick sends a ping at once. Later pings go
                        // at most every 3 s.
                        if (now - lastPing >= 3000L) {
                            JSONObject jSONObject = new JSONObject();
                            jSONObject.put("type", "ping");
                            // heartbeatMillis is set before sendText is called, so it changes even
                            // if the send then throws.
                            duplexVoiceSession.heartbeatMillis = now;
                            duplexVoiceSession.sendText(jSONObject.toString());
                            lastPing = now;
                        }
                    }
                    catch (Throwable throwable) {
                    }
                    try {
                        Thread.sleep(1000L);
                        continue;
                    }
                    catch (InterruptedException interruptedException) {
                        break;
                    }
                }
                return;
            }
        }
    }
}
