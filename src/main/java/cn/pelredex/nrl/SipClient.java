/*
 * Wraps a PJSUA2 SIP endpoint with one registered account and at most one call, and handles
 * ringing, vibration and Android audio routing around it. start first tears down any earlier
 * session through stop, then parses the server, builds an endpoint with a UDP transport and
 * registers an account; dial, answer and hangup act on the single call slot, whose check-and-set
 * is guarded by lock. Ended calls are queued and only deleted by reapEndedCalls once a grace
 * period has passed since the last call-state callback. Ringtone attempts run on a background
 * thread and are committed on the main looper, with ringGeneration discarding stale attempts.
 * SipAccount and SipCall reach the shared fields through the static accessors at the end, and
 * every report goes to the listener with its exceptions swallowed.
 */
package cn.pelredex.nrl;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_inv_state;

final class SipClient {
    /**
     * reapEndedCalls sleeps until this many milliseconds have passed since
     * lastCallStateCallbackAt; if the last callback was 400 ms ago, it sleeps 1200 ms first.
     */
    private static final long ENDED_CALL_CALLBACK_GRACE_MS = 1600L;
    /**
     * Records which Endpoint the current thread was registered with, so registerCurrentThread
     * calls libRegisterThread once per thread per endpoint.
     */
    private static final ThreadLocal<Endpoint> REGISTERED_ENDPOINT = new ThreadLocal<>();

    private final Context context;
    private final SipClientListener listener;
    /**
     * Guards the combined swap of call, account, endpoint and started, and the check-and-set of
     * the call slot in dial.
     */
    private final Object lock = new Object();
    /**
     * ringtone is assigned and cleared only in callbacks posted to this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Calls waiting for delete(); filled by stop, by a failed dial and by other classes through
     * getEndedCalls, and drained only by reapEndedCalls.
     */
    private final ConcurrentLinkedQueue<Call> endedCalls = new ConcurrentLinkedQueue<>();

    private volatile Endpoint endpoint;
    private volatile SipAccount account;
    private volatile SipCall call;
    private volatile boolean started;
    /**
     * SystemClock.elapsedRealtime() milliseconds, used as the start of the deletion grace period.
     */
    private volatile long lastCallStateCallbackAt;
    /**
     * Bumped by playRingtone and stopRingtone; each ringtone attempt captures its value and drops
     * its result once the two differ.
     */
    private volatile int ringGeneration;

    private MediaPlayer ringtone;
    private Vibrator vibrator;
    /**
     * disconnectMedia acts only when this is set and mediaConnected is true; both are set through
     * the static accessors.
     */
    private AudioMedia connectedCallMedia;
    private boolean mediaConnected;
    private String domain;
    /**
     * Host and port appended to bare numbers in dial; port 5080 gives "h:5080" for host h, and
     * "[::1]:5080" for IPv6 host ::1.
     */
    private String dialDomain;

    /**
     * Keeps the application context, so the client does not hold the caller's context.
     */
    public SipClient(Context context, SipClientListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Throws IllegalArgumentException before any endpoint exists when the host or trimmed auth id
     * is empty; any later failure rolls back everything created and rethrows.
     */
    public void start(String host, int port, String authId, String password) throws Exception {
        stop();

        HostPort server = parseHostPort(host, port);
        String user = authId == null ? "" : authId.trim();
        if (server.host.isEmpty() || user.isEmpty()) {
            throw new IllegalArgumentException("服务器或电话号为空");
        }

        domain = server.host;
        dialDomain = uriHost(server.host) + ":" + server.port;

        Endpoint endpoint = new Endpoint();
        SipAccount account = null;
        try {
            endpoint.libCreate();

            EpConfig epConfig = new EpConfig();
            // One call at a time, matching the single call slot.
            epConfig.getUaConfig().setMaxCalls(1);

            LogConfig log = epConfig.getLogConfig();
            // Library log level 2, nothing to the console and no SIP message logging.
            log.setLevel(2);
            log.setConsoleLevel(0);
            log.setMsgLogging(0);

            endpoint.libInit(epConfig);

            TransportConfig transportConfig = new TransportConfig();
            // Port 0 lets the system pick the local UDP port.
            transportConfig.setPort(0);
            endpoint.transportCreate(org.pjsip.pjsua2.pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, transportConfig);

            endpoint.libStart();
            // Published before the account is created; a failure from here on is rolled back in
            // the catch, which clears the field only if it still holds this endpoint.
            this.endpoint = endpoint;
            started = true;

            AccountConfig accountConfig = new AccountConfig();
            accountConfig.setIdUri("sip:" + user + "@" + uriHost(server.host));
            accountConfig.getRegConfig().setRegistrarUri("sip:" + uriHost(server.host) + ":" + server.port + ";transport=udp");
            // Registration lasts 300 seconds and is retried every 30 seconds after a failure.
            accountConfig.getRegConfig().setTimeoutSec(300);
            accountConfig.getRegConfig().setRetryIntervalSec(30);

            // Digest credentials for realm "*", so they answer a challenge from any realm; data
            // type 0 means a plain password, and a null password becomes empty.
            AuthCredInfo cred = new AuthCredInfo("digest", "*", user, 0, password == null ? "" : password);
            AuthCredInfoVector creds = new AuthCredInfoVector();
            creds.add(cred);
            accountConfig.getSipConfig().setAuthCreds(creds);

            account = new SipAccount(this);
            this.account = account;
            account.create(accountConfig, true);
            notifyState("SIP 注册中…", false);
        } catch (Throwable t) {
            // Rollback under the lock, so a concurrent stop or start that replaced the endpoint is
            // not undone.
            synchronized (lock) {
                if (this.endpoint == endpoint) {
                    this.endpoint = null;
                }
                this.account = null;
                this.started = false;
            }
            // Shutdown comes before delete, and each step swallows its own failure so the endpoint
            // is still destroyed.
            if (account != null) {
                try {
                    account.shutdown();
                } catch (Throwable ignored) {
                }
                try {
                    account.delete();
                } catch (Throwable ignored) {
                }
            }
            try {
                endpoint.libDestroy();
            } catch (Throwable ignored) {
            }
            try {
                endpoint.delete();
            } catch (Throwable ignored) {
            }
            resetAudio();
            // The cause is kept so callers can inspect the native error behind the short message.
            throw new Exception(safeMessage(t), t);
        }
    }

    /**
     * With nothing started, each release step finds null and is skipped, and audio is still reset
     * and the unregistered state reported.
     */
    public void stop() {
        registerCurrentThread("arch-sip-stop");
        stopRingtone();
        // Must run before the fields are cleared, because disconnectMedia reads this.endpoint and
        // skips the stopTransmit calls when it is null.
        disconnectMedia();

        final SipCall oldCall;
        final SipAccount oldAccount;
        final Endpoint oldEndpoint;
        // Swapped together so dial sees either the old session or none at all.
        synchronized (lock) {
            oldCall = call;
            oldAccount = account;
            oldEndpoint = endpoint;
            call = null;
            account = null;
            endpoint = null;
            started = false;
        }

        if (oldCall != null) {
            try {
                oldCall.hangup(new CallOpParam(true));
            } catch (Throwable ignored) {
            }
            // Stamping the time makes the reapEndedCalls call below wait the full grace period, so
            // stop can block for up to 1600 ms.
            lastCallStateCallbackAt = SystemClock.elapsedRealtime();
            endedCalls.add(oldCall);
        }
        // Calls are deleted before the account and endpoint are destroyed.
        reapEndedCalls();
        if (oldAccount != null) {
            try {
                oldAccount.shutdown();
            } catch (Throwable ignored) {
            }
        }
        if (oldAccount != null) {
            try {
                oldAccount.delete();
            } catch (Throwable ignored) {
            }
        }
        if (oldEndpoint != null) {
            try {
                oldEndpoint.libDestroy();
            } catch (Throwable ignored) {
            }
            try {
                oldEndpoint.delete();
            } catch (Throwable ignored) {
            }
        }

        // Clears only this thread's marker; other threads still hold the old endpoint, which no
        // longer matches the next one, so they register again.
        REGISTERED_ENDPOINT.remove();

        resetAudio();
        notifyState("未注册", false);
    }

    /**
     * Blocks the calling thread; if interrupted while waiting it returns with the calls still
     * queued for a later pass.
     */
    public void reapEndedCalls() {
        if (endedCalls.isEmpty()) {
            return;
        }
        registerCurrentThread("arch-sip-cleanup");
        // Wait until the grace period after the last call-state callback has passed before deleting calls.
        long elapsed = SystemClock.elapsedRealtime() - lastCallStateCallbackAt;
        // A callback 500 ms ago gives 1600 - 500 = 1100 ms of waiting; one more than 1600 ms ago
        // gives a negative value and no wait.
        long waitMs = ENDED_CALL_CALLBACK_GRACE_MS - elapsed;
        if (waitMs > 0L) {
            Log.i("ARCH-SIP", "defer ended-call delete ms=" + waitMs);
            try {
                Thread.sleep(waitMs);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see the interrupt.
                Thread.currentThread().interrupt();
                return;
            }
        }
        Call endedCall;
        // Drains every queued call, including ones added during the sleep.
        while ((endedCall = endedCalls.poll()) != null) {
            try {
                endedCall.delete();
            } catch (Throwable ignored) {
            }
        }
        Log.i("ARCH-SIP", "ended-call cleanup complete");
    }

    /**
     * Needs a started session with an account; otherwise IllegalStateException.
     */
    public void dial(String destination) throws Exception {
        registerCurrentThread("arch-sip-dial");
        SipAccount currentAccount = account;
        if (!started || currentAccount == null) {
            throw new IllegalStateException("请先注册 SIP");
        }

        String target = destination == null ? "" : destination.trim();
        if (target.isEmpty()) {
            throw new IllegalArgumentException("请输入电话号码");
        }
        if (!target.toLowerCase(Locale.US).startsWith("sip:")) {
            // Bare input such as "1001" with dialDomain "h:5060" becomes "sip:1001@h:5060"; input
            // already starting with "sip:" in any case is used as given.
            target = "sip:" + target + "@" + dialDomain;
        }

        final SipCall sipCall;
        synchronized (lock) {
            // A second dial while a call is held fails here without creating a call.
            if (call != null) {
                throw new IllegalStateException("已有通话");
            }
            sipCall = new SipCall(this, currentAccount);
            call = sipCall;
        }

        try {
            sipCall.makeCall(target, new CallOpParam(true));
        } catch (Throwable t) {
            synchronized (lock) {
                if (call == sipCall) {
                    call = null;
                }
            }
            lastCallStateCallbackAt = SystemClock.elapsedRealtime();
            endedCalls.add(sipCall);
            throw new Exception(safeMessage(t), t);
        }
    }

    /**
     * With no call, nothing happens; a call not in the incoming state only stops ringing;
     * otherwise it answers with 200. Errors from getInfo or answer reach the caller.
     */
    public void answer() throws Exception {
        registerCurrentThread("arch-sip-answer");
        SipCall currentCall = call;
        if (currentCall == null) {
            return;
        }
        CallOpParam param;
        if (currentCall.getInfo().getState() != pjsip_inv_state.PJSIP_INV_STATE_INCOMING) {
            stopRingtone();
            return;
        }

        param = new CallOpParam(true);
        param.setStatusCode(200);
        currentCall.answer(param);
        stopRingtone();
    }

    /**
     * Unlike answer, a hangup failure is reported through onError instead of thrown, and ringing
     * is stopped either way.
     */
    public void hangup() {
        registerCurrentThread("arch-sip-hangup");
        SipCall currentCall = call;
        if (currentCall == null) {
            stopRingtone();
            return;
        }
        try {
            currentCall.hangup(new CallOpParam(true));
        } catch (Throwable t) {
            notifyError("挂断失败: " + safeMessage(t));
        }
        stopRingtone();
    }

    /**
     * Switches to communication mode before routing, and ignores any failure.
     */
    public void setSpeaker(boolean enabled) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        try {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(enabled);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same as setSpeaker(false).
     */
    public void setEarpiece() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        try {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stops both directions of the call audio: capture to call and call to playback. The flags are
     * cleared even when the endpoint is gone or stopTransmit throws.
     */
    void disconnectMedia() {
        AudioMedia media = connectedCallMedia;
        if (!mediaConnected || media == null) {
            return;
        }
        try {
            Endpoint currentEndpoint = endpoint;
            if (currentEndpoint != null) {
                currentEndpoint.audDevManager().getCaptureDevMedia().stopTransmit(media);
                media.stopTransmit(currentEndpoint.audDevManager().getPlaybackDevMedia());
            }
        } catch (Throwable ignored) {
        }
        connectedCallMedia = null;
        mediaConnected = false;
    }

    /**
     * Returns the device to normal mode with speakerphone on.
     */
    public void resetAudio() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        try {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Forwards to the listener's onCallResourcesReady and swallows its exceptions.
     */
    void requestEndedCallCleanup() {
        try {
            listener.onCallResourcesReady();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Threads not created by the library must be registered before calling into it; each is named
     * prefix-threadId.
     */
    private void registerCurrentThread(String prefix) {
        Endpoint currentEndpoint = endpoint;
        if (currentEndpoint == null || REGISTERED_ENDPOINT.get() == currentEndpoint) {
            return;
        }
        try {
            currentEndpoint.libRegisterThread(prefix + "-" + Thread.currentThread().getId());
            REGISTERED_ENDPOINT.set(currentEndpoint);
        } catch (Throwable t) {
            Log.w("ARCH-SIP", "线程注册失败: " + t.getMessage());
        }
    }

    /**
     * The Vibrator is fetched once and cached; runStopRingtoneOnMain cancels it.
     */
    void startVibration() {
        try {
            if (vibrator == null) {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (vibrator == null || !vibrator.hasVibrator()) {
                return;
            }

            // Waits 0 ms, vibrates 700, pauses 500, vibrates 700, pauses 1200; repeat index 0
            // loops the pattern until cancelled.
            long[] pattern = new long[]{0L, 700L, 500L, 700L, 1200L};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect effect = VibrationEffect.createWaveform(pattern, 0);
                vibrator.vibrate(effect);
            } else {
                vibrator.vibrate(pattern, 0);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * A new generation supersedes any earlier attempt; the work runs off the main thread because
     * MediaPlayer.prepare() blocks.
     */
    private void playRingtone() {
        final int generation = ++ringGeneration;
        new Thread(() -> runRingtoneAttempt(generation), "arch-sip-ringtone").start();
    }

    /**
     * Tries the default ringtone, notification and alarm sounds in turn; the first that prepares
     * and starts goes to the main thread, and failed players are released.
     */
    void runRingtoneAttempt(int generation) {
        if (ringtone != null || generation != ringGeneration) {
            return;
        }
        Uri[] candidates = new Uri[]{
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        };
        for (Uri uri : candidates) {
            // Rechecked per candidate so a stopRingtone in between skips the remaining sounds.
            if (uri == null || generation != ringGeneration) {
                continue;
            }
            MediaPlayer player = null;
            try {
                player = new MediaPlayer();
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                player.setDataSource(context, uri);
                player.setLooping(true);
                player.prepare();
                player.start();
                final MediaPlayer playing = player;
                // The player is already playing; onRingtonePrepared on the main thread decides
                // whether to keep it.
                main.post(() -> onRingtonePrepared(generation, playing));
                return;
            } catch (Throwable ignored) {
                if (player != null) {
                    try {
                        player.release();
                    } catch (Throwable alsoIgnored) {
                    }
                }
            }
        }
        // No ringtone could be played: fall back to vibration.
        if (generation == ringGeneration) {
            main.post(this::startVibration);
        }
    }

    /**
     * A player arriving after the generation changed, or while another is held, is stopped and
     * released, so at most one player is stored.
     */
    void onRingtonePrepared(int generation, MediaPlayer player) {
        if (generation != ringGeneration || ringtone != null) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (Throwable ignored) {
            }
            try {
                player.release();
            } catch (Throwable ignored) {
            }
            return;
        }
        ringtone = player;
    }

    /**
     * Bumping the generation first makes any in-flight or already-posted prepared player be
     * discarded, whichever side of this post it runs.
     */
    void stopRingtone() {
        ringGeneration++;
        main.post(this::runStopRingtoneOnMain);
    }

    /**
     * Also cancels vibration, which covers the fallback path when no sound could play.
     */
    void runStopRingtoneOnMain() {
        MediaPlayer player = ringtone;
        ringtone = null;
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (Throwable ignored) {
            }
            try {
                player.release();
            } catch (Throwable ignored) {
            }
        }
        try {
            Vibrator currentVibrator = vibrator;
            if (currentVibrator != null) {
                currentVibrator.cancel();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Listener exceptions are swallowed so they do not reach the caller, which may be a library
     * callback.
     */
    void notifyState(String text, boolean registered) {
        try {
            listener.onSipState(text, registered);
        } catch (Throwable ignored) {
        }
    }

    void notifyCall(String text, String detail) {
        try {
            listener.onCallState(text, detail);
        } catch (Throwable ignored) {
        }
    }

    void notifyIncoming(String remote) {
        // The ringtone is skipped when the detected model is "pnc370"; the listener is told of the
        // call in every case.
        if (!"pnc370".equals(DeviceModel.detect().model)) {
            playRingtone();
        }
        try {
            listener.onIncoming(remote);
        } catch (Throwable ignored) {
        }
    }

    private void notifyError(String text) {
        try {
            listener.onError(text);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Maps final SIP status codes to text: 603 and 487 as hung up, 486 as busy, 408 and 480 as no
     * answer, 404 as number not found; any other code of 300 or more gives "通话失败 500 Server Error"
     * for 500 with message "Server Error", and lower codes give call ended.
     */
    static String terminalCallState(int code, String message) {
        if (code == 603 || code == 487) {
            return "已挂断";
        }
        if (code == 486) {
            return "对方忙线";
        }
        if (code == 408 || code == 480) {
            return "无人接听";
        }
        if (code == 404) {
            return "号码不存在";
        }
        if (code >= 300) {
            String suffix = message == null || message.isEmpty() ? "" : " " + message;
            return "通话失败 " + code + suffix;
        }
        return "通话结束";
    }

    /**
     * Uses the message unless it is null or blank, then the exception's simple class name, or
     * "未知错误" for a null throwable.
     */
    private static String safeMessage(Throwable t) {
        String message = t == null ? "" : t.getMessage();
        return message == null || message.trim().isEmpty()
                ? (t == null ? "未知错误" : t.getClass().getSimpleName())
                : message;
    }

    /**
     * Strips a "sip:" prefix, anything from the first '/' or ';' on, and angle brackets; a valid
     * port in the host overrides rawPort, and rawPort outside 1..65535 falls back to 5060.
     */
    private static HostPort parseHostPort(String rawHost, int rawPort) {
        String value = rawHost == null ? "" : rawHost.trim();
        if (value.toLowerCase(Locale.US).startsWith("sip:")) {
            value = value.substring(4);
        }
        int slash = value.indexOf('/');
        if (slash >= 0) {
            value = value.substring(0, slash);
        }
        int semicolon = value.indexOf(';');
        if (semicolon >= 0) {
            value = value.substring(0, semicolon);
        }
        value = value.replace("<", "").replace(">", "");

        int parsedPort = rawPort > 0 && rawPort <= 65535 ? rawPort : 5060;
        String host = value;
        if (host.startsWith("[")) {
            int close = host.indexOf(']');
            if (close > 0) {
                String inner = host.substring(1, close);
                // "[::1]:5070" gives host "::1" with port 5070; without a valid port after "]:"
                // the port from rawPort is kept.
                if (close + 1 < host.length() && host.charAt(close + 1) == ':') {
                    int maybePort = parsePort(host.substring(close + 2));
                    if (maybePort > 0) {
                        parsedPort = maybePort;
                    }
                }
                host = inner;
            }
        } else {
            int lastColon = host.lastIndexOf(':');
            // Only a single colon is read as a port, so "h:5070" gives h and 5070, a bare IPv6
            // host keeps all its colons, and "h:abc" stays whole as the host.
            if (lastColon > 0 && lastColon < host.length() - 1 && host.indexOf(':') == lastColon) {
                int maybePort = parsePort(host.substring(lastColon + 1));
                if (maybePort > 0) {
                    host = host.substring(0, lastColon);
                    parsedPort = maybePort;
                }
            }
        }
        return new HostPort(parsedPort, host);
    }

    /**
     * Returns -1 for non-numeric text or values outside 1..65535, which callers treat as no port.
     */
    private static int parsePort(String raw) {
        try {
            int port = Integer.parseInt(raw.trim());
            if (port > 0 && port <= 65535) {
                return port;
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    private static String uriHost(String host) {
        String value = host == null ? "" : host.trim();
        // parseHostPort has already removed a single-colon port, so a remaining colon marks an
        // IPv6 literal, which URIs need in brackets: "::1" becomes "[::1]".
        if (value.contains(":") && !value.startsWith("[")) {
            return "[" + value + "]";
        }
        return value;
    }

    // Static forms of the fields above and the audio-failure report, as SipAccount and SipCall call them.
    static Object getCallLock(SipClient c) { return c.lock; }
    static SipCall getCurrentCall(SipClient c) { return c.call; }
    static void setCurrentCall(SipClient c, SipCall call) { c.call = call; }
    static void setLastCallStateCallbackAt(SipClient c, long at) { c.lastCallStateCallbackAt = at; }
    /**
     * The same queue that stop fills and reapEndedCalls drains.
     */
    static ConcurrentLinkedQueue<Call> getEndedCalls(SipClient c) { return c.endedCalls; }
    static Endpoint getEndpoint(SipClient c) { return c.endpoint; }
    static boolean isAudioConnected(SipClient c) { return c.mediaConnected; }
    static AudioMedia getCallAudio(SipClient c) { return c.connectedCallMedia; }
    static void setCallAudio(SipClient c, AudioMedia media) { c.connectedCallMedia = media; }
    /**
     * Paired with setCallAudio; disconnectMedia clears both.
     */
    static void onAudioConnected(SipClient c) { c.mediaConnected = true; }
    /**
     * Reported through the listener's onError.
     */
    static void onAudioFailed(SipClient c) { c.notifyError("通话音频连接失败"); }
}
