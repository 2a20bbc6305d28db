/*
 * Keeps one process-wide SIP session. It reads server, number, password and port from
 * RadioSettings, starts or rebuilds a SipClient on a single daemon worker thread, and takes that
 * client's registration, incoming-call and call-state callbacks. Call and registration state live
 * in volatile fields that the worker, the main-thread handler and client callbacks all write. The
 * notify helpers post listener calls to the main looper. A failed or lost registration leads to
 * backoff retries on that handler, and a local hangup gets a 2.5-second timeout that ends the call
 * locally when no end state arrives.
 */
package cn.pelredex.nrl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

final class SipRuntime implements SipClientListener {
    private static final String CALL_CHANNEL = "arch_sip_calls";
    /**
     * This notification id is shared by showIncomingNotification and clearIncomingNotification, so
     * cancelling it removes the incoming-call alert.
     */
    private static final int CALL_NOTIFICATION_ID = 4701;
    /**
     * This singleton is created lazily by get() with the application context.
     */
    private static SipRuntime instance;
    private final Context context;
    /**
     * Listener dispatch, retry timers and the hangup timeout all run on this main-looper handler,
     * so they are ordered with each other.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread runs client start, stop, dial, answer and hangup in submission order,
     * which keeps this work off the UI thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(SipRuntime::newDaemonThread);
    /**
     * The list is copy-on-write, so the dispatch loops on the main thread can iterate while
     * listeners are added or removed from another thread.
     */
    private final CopyOnWriteArrayList<SipListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Only startIfStopped holds this lock. The other start paths are ordered only by running on
     * the worker.
     */
    private final Object stateLock = new Object();
    private volatile SipClient client;
    private volatile String sipState = "未注册";
    private volatile String callRemote = "";
    /**
     * This is the current call phase as display text. isCallLive decides liveness by exact match
     * against six strings, so a new live state has to be added there to count.
     */
    private volatile String callState = "";
    /**
     * This is the desired on/off state. The public entry points recompute it from settings and
     * require a non-empty server and number. startLocked returns early while it is false.
     */
    private volatile boolean enabled;
    private volatile boolean registered;
    /**
     * This is true while startLocked or reconnectLocked runs. While it is set, regState and
     * scheduleRetryDelayed do not queue another attempt.
     */
    private volatile boolean starting;
    /**
     * hangup sets this so that any end state the client reports is shown as 已挂断. dial, answer, an
     * incoming call and the handling of an end state clear it.
     */
    private volatile boolean localHangupRequested;
    private volatile Runnable hangupTimeout;
    /**
     * The generation is bumped on each hangup and each cancel. A delayed timeout whose captured
     * generation no longer matches does nothing.
     */
    private final AtomicInteger hangupGeneration = new AtomicInteger();
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * These are the settings the current client was started with. reloadConfig compares against
     * them to skip a restart when nothing changed. appliedEnabled is reset whenever the client is
     * stopped or fails to start.
     */
    private volatile boolean appliedEnabled;
    private volatile String appliedHost = "";
    private volatile String appliedUser = "";
    private volatile String appliedPassword = "";
    private volatile int appliedPort = 5060;
    /**
     * This is the backoff exponent. It is reset to 0 on successful registration and on a real
     * config change.
     */
    private volatile int retryStep;
    /**
     * This holds the pending retry posted on the ui handler, or null, so at most one is tracked at
     * a time.
     */
    private Runnable retryRunnable;

    /**
     * Called once from the constructor, this registers NetworkWatcher for default-network changes.
     * Any exception is swallowed, and the runtime then has no network callback.
     */
    private void registerNetworkCallback() {
        try {
            ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return;
            }
            new NetworkRequest.Builder().addCapability(12).build();
            cm.registerDefaultNetworkCallback(this.networkCallback = new NetworkWatcher(this));
        } catch (Throwable th) {
        }
    }

    /**
     * Reads settings and starts a fresh SipClient, returning at once while disabled. An empty
     * server or number turns enabled off and reports SIP 未配置. A non-numeric sipPort such as "50a0"
     * throws in parseInt and leaves the port at 5060.
     */
    private void startLocked() {
        RadioSettings settings = new RadioSettings(this.context);
        if (!this.enabled) {
            return;
        }
        String server = configHost(settings);
        String number = configUser(settings);
        String password = settings.prefs.getString("sipPassword", "");
        int port = 5060;
        try {
            port = Integer.parseInt(settings.prefs.getString("sipPort", "5060"));
        } catch (Throwable th) {
        }
        if (server.isEmpty() || number.isEmpty()) {
            this.enabled = false;
            setStoppedState("SIP 未配置");
            return;
        }
        this.starting = true;
        SipClient next = null;
        try {
            next = new SipClient(this.context, this);
            // The client is published before start(), so callbacks that arrive during start, such
            // as onCallResourcesReady, reach it through this.client.
            this.client = next;
            next.start(server, port, number, password);
            // The applied values are recorded only after start() returns without throwing.
            this.appliedHost = server;
            this.appliedUser = number;
            this.appliedPassword = password;
            this.appliedPort = port;
            this.appliedEnabled = true;
        } catch (Throwable t) {
            // The half-started client is stopped, and it is unpublished only if no other client
            // has replaced it in the field.
            if (next != null) {
                try {
                    next.stop();
                } catch (Throwable ignored) {
                }
            }
            if (this.client == next) {
                this.client = null;
            }
            this.appliedEnabled = false;
            this.registered = false;
            this.sipState = "SIP 启动失败";
            notifyState(this.sipState + ": " + safeMessage(t), false);
            // The retry goes through two posts, and finally sets starting to false first. So
            // scheduleRetryDelayed later sees starting as false and can queue the backoff.
            this.ui.post(this::scheduleRetry);
        } finally {
            this.starting = false;
        }
    }

    /**
     * This and the next few worker targets, except startIfStopped and reconnectWhenUnregistered,
     * do a full stop and restart through reconnectLocked(false).
     */
    private void reloadConfigInternal() {
        reconnectLocked(false);
    }

    private void reconnectAfterEnable() {
        reconnectLocked(false);
    }

    private void reconnectNow() {
        reconnectLocked(false);
    }

    /**
     * Under stateLock, this starts a client only when there is none or it reports not started, so
     * a repeated ensureStarted leaves a working session alone.
     */
    private void startIfStopped() {
        synchronized (this.stateLock) {
            if (this.client == null || !this.client.isStarted()) {
                startLocked();
            }
        }
    }

    /**
     * If registration has succeeded by the time the worker runs this, the queued reconnect does
     * nothing.
     */
    private void reconnectWhenUnregistered() {
        reconnectLocked(true);
    }

    private void hangupReconnect() {
        reconnectLocked(false);
    }

    /**
     * Stops the current client, then starts a new one if enabled, or else reports SIP 已关闭. A live
     * call is first reported as 通话结束 because stopping the client ends it. The field is cleared
     * before stop(), so setSpeaker and the other readers see null and not a client that is
     * stopping.
     */
    private void reconnectLocked(boolean onlyWhenUnregistered) {
        if (onlyWhenUnregistered && this.registered) {
            return;
        }
        this.starting = true;
        try {
            if (isCallLive()) {
                this.callState = "通话结束";
                notifyCall(this.callState, this.callRemote);
            }
            SipClient old = this.client;
            this.client = null;
            if (old != null) {
                old.stop();
            }
            this.appliedEnabled = false;
            this.registered = false;
            if (this.enabled) {
                startLocked();
            } else {
                setStoppedState("SIP 已关闭");
            }
        } finally {
            this.starting = false;
        }
    }

    /**
     * Meant for use after settings change. If the new settings equal the applied ones and the
     * client is started, it only sets enabled. For example, re-saving the same server, number,
     * password and port keeps the registration. Otherwise it resets backoff, ends any live call in
     * the UI and queues a restart on the worker.
     */
    public void reloadConfig() {
        RadioSettings settings = new RadioSettings(this.context);
        boolean nextEnabled = settings.isSipEnabled()
                && !configHost(settings).isEmpty()
                && !configUser(settings).isEmpty();
        String server = configHost(settings);
        String number = configUser(settings);
        String password = settings.prefs.getString("sipPassword", "");
        int port = 5060;
        try {
            port = Integer.parseInt(settings.prefs.getString("sipPort", "5060"));
        } catch (Throwable th) {
        }
        SipClient active = this.client;
        boolean common = nextEnabled && this.appliedEnabled && active != null && active.isStarted()
                && server.equals(this.appliedHost)
                && number.equals(this.appliedUser)
                && password.equals(this.appliedPassword)
                && port == this.appliedPort;
        if (common) {
            this.enabled = true;
            return;
        }
        this.enabled = nextEnabled;
        this.retryStep = 0;
        cancelRetry();
        terminateForDestructiveChange();
        this.worker.execute(this::reloadConfigInternal);
    }

    /**
     * Turning off queues reconnectAfterEnable. That call sees enabled as false, stops the client
     * and reports SIP 已关闭. Turning on with a server and number set defers to reloadConfig.
     * Otherwise it reports SIP 未配置 without touching the client.
     */
    public void setEnabled(boolean enabled) {
        RadioSettings settings = new RadioSettings(this.context);
        String state;
        if (!enabled) {
            this.enabled = false;
            this.appliedEnabled = false;
            cancelRetry();
            terminateForDestructiveChange();
            this.worker.execute(this::reconnectAfterEnable);
            state = "SIP 已关闭";
        } else {
            this.enabled = !configHost(settings).isEmpty() && !configUser(settings).isEmpty();
            if (this.enabled) {
                reloadConfig();
                return;
            }
            state = "SIP 未配置";
        }
        setStoppedState(state);
    }

    /**
     * When settings allow SIP, this starts a client only if none is running. Otherwise it stops
     * any client on the worker and reports SIP 未启用.
     */
    public void ensureStarted() {
        RadioSettings settings = new RadioSettings(this.context);
        this.enabled = settings.isSipEnabled()
                && !configHost(settings).isEmpty()
                && !configUser(settings).isEmpty();
        if (!this.enabled) {
            terminateForDestructiveChange();
            this.worker.execute(this::reconnectNow);
            setStoppedState("SIP 未启用");
            return;
        }
        this.worker.execute(this::startIfStopped);
    }

    /**
     * Restarts only when SIP is enabled, unregistered and no call is live. A pending retry timer
     * is cancelled first because this attempt replaces it. Fired retries also arrive here through
     * retryIfIdle.
     */
    public void reconnect() {
        RadioSettings settings = new RadioSettings(this.context);
        this.enabled = settings.isSipEnabled()
                && !configHost(settings).isEmpty()
                && !configUser(settings).isEmpty();
        if (this.enabled && !this.registered && !isCallLive()) {
            cancelRetry();
            this.worker.execute(this::reconnectWhenUnregistered);
        }
    }

    /**
     * This always defers by one more main-thread turn, so a caller on any thread ends up in
     * scheduleRetryDelayed on the ui handler.
     */
    private void scheduleRetry() {
        this.ui.post(this::scheduleRetryDelayed);
    }

    private void scheduleRetryDelayed() {
        // No retry is queued while disabled, starting, in a live call, or with one already
        // pending.
        if (!this.enabled || this.starting || this.retryRunnable != null || isCallLive()) {
            return;
        }
        if (this.registered) {
            return;
        }
        // The delay doubles from 2 s and is capped at 30 s. Step 0 gives 2000 ms, 1 gives 4000, 2
        // gives 8000 and 3 gives 16000. Step 4 or above gives 2000<<4 = 32000, which is cut to
        // 30000. The cap on the shift keeps a large retryStep from shifting further.
        int delay = Math.min(30000, 2000 << Math.min(this.retryStep++, 4));
        Runnable retry = this::retryIfIdle;
        this.retryRunnable = retry;
        this.ui.postDelayed(retry, delay);
    }

    /**
     * The slot is cleared first, so reconnect's cancelRetry finds nothing and a later failure can
     * schedule again.
     */
    private void retryIfIdle() {
        this.retryRunnable = null;
        if (this.enabled && !this.starting && !this.registered && !isCallLive()) {
            reconnect();
        }
    }

    private void cancelRetry() {
        Runnable runnable = this.retryRunnable;
        if (runnable != null) {
            this.ui.removeCallbacks(runnable);
            this.retryRunnable = null;
        }
    }

    /**
     * Ends a live call in the UI only, drops any pending hangup timeout and removes the
     * incoming-call notification. Callers then stop the client on the worker.
     */
    private void terminateForDestructiveChange() {
        if (isCallLive()) {
            this.callState = "通话结束";
            notifyCall(this.callState, this.callRemote);
        }
        cancelHangupTimeout();
        clearIncomingNotification();
    }

    /**
     * When not registered, the number is not kept. The user gets an error and a start attempt, and
     * has to dial again.
     */
    public void dial(String number) {
        this.localHangupRequested = false;
        if (!this.registered) {
            notifyError("SIP 未注册，正在自动重连");
            ensureStarted();
            return;
        }
        this.worker.execute(() -> dialInternal(number));
    }

    public void answer() {
        this.localHangupRequested = false;
        if (!isCallLive()) {
            return;
        }
        // Answering works only from 来电 or 振铃中. The state becomes 接听中 before the worker answers, so
        // a second tap fails this check and does nothing.
        if ("来电".equals(this.callState) || "振铃中".equals(this.callState)) {
            if ("接听中".equals(this.callState) || "通话中".equals(this.callState)) {
                return;
            }
            this.callState = "接听中";
            notifyCall(this.callState, this.callRemote);
            this.worker.execute(this::answerInternal);
        }
    }

    /**
     * Shows 正在挂断… at once and asks the worker to hang up.
     */
    public void hangup() {
        if (!isCallLive()) {
            return;
        }
        this.localHangupRequested = true;
        this.callState = "正在挂断…";
        notifyCall(this.callState, this.callRemote);
        this.worker.execute(this::hangupClient);
        cancelHangupTimeout();
        // If no end-of-call state arrives in time, the call is marked as hung up locally.
        int generation = this.hangupGeneration.incrementAndGet();
        // The new generation is captured here. For example, if hangup sets generation 5 and the
        // call then ends normally, cancelHangupTimeout bumps it to 6, and the timeout's check of 5
        // against 6 makes it do nothing.
        this.hangupTimeout = () -> hangupIfCurrent(generation);
        this.ui.postDelayed(this.hangupTimeout, 2500L);
    }

    /**
     * This runs 2.5 s after hangup if the call still looks live. It marks the call 已挂断, restores
     * audio routing and rebuilds the client on the worker.
     */
    private void hangupIfCurrent(int generation) {
        if (generation != this.hangupGeneration.get() || !isCallLive()) {
            return;
        }
        this.hangupTimeout = null;
        this.localHangupRequested = false;
        this.callState = "已挂断";
        notifyCall(this.callState, this.callRemote);
        clearIncomingNotification();
        MainActivity.restoreAudioRouteAfterSip();
        this.worker.execute(this::hangupReconnect);
    }

    public boolean isRegistered() {
        return this.registered;
    }

    public String getSipState() {
        return this.sipState;
    }

    public String getCallState() {
        return this.callState;
    }

    public String getCallRemote() {
        return this.callRemote;
    }

    /**
     * The check is exact equality, so an empty state, 已挂断, and end texts with a suffix such as
     * "通话失败 …" are not live.
     */
    public boolean isCallLive() {
        String state = this.callState;
        return "来电".equals(state) || "拨号中".equals(state) || "振铃中".equals(state)
                || "接听中".equals(state) || "通话中".equals(state) || "正在挂断…".equals(state);
    }

    /**
     * Null and duplicate listeners are ignored. The current state is replayed on the main thread
     * afterwards, so a screen that attaches late shows the existing state.
     */
    public void addListener(SipListener listener) {
        if (listener == null || this.listeners.contains(listener)) {
            return;
        }
        this.listeners.add(listener);
        this.ui.post(() -> replayStateTo(listener));
    }

    /**
     * A listener removed before the posted replay runs gets nothing. An incoming call replays as
     * onIncoming, and any other non-empty call state replays as onCallState.
     */
    private void replayStateTo(SipListener listener) {
        if (!this.listeners.contains(listener)) {
            return;
        }
        listener.onSipState(this.sipState, this.registered);
        if ("来电".equals(this.callState)) {
            listener.onIncoming(this.callRemote);
        } else if (this.callState != null && !this.callState.isEmpty()) {
            listener.onCallState(this.callState, this.callRemote);
        }
    }

    public void removeListener(SipListener listener) {
        if (listener != null) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Exceptions from the notification service are swallowed.
     */
    public void clearIncomingNotification() {
        try {
            NotificationManager nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(CALL_NOTIFICATION_ID);
            }
        } catch (Throwable th) {
        }
    }

    /**
     * setSpeaker, setEarpiece and resetAudio read the client once into a local, so a reconnect
     * that clears the field between the check and the call cannot cause a null dereference. With
     * no client they do nothing.
     */
    public void setSpeaker(boolean speaker) {
        SipClient active = this.client;
        if (active != null) {
            active.setSpeaker(speaker);
        }
    }

    public void setEarpiece() {
        SipClient active = this.client;
        if (active != null) {
            active.setEarpiece();
        }
    }

    public void resetAudio() {
        SipClient active = this.client;
        if (active != null) {
            active.resetAudio();
        }
    }

    /**
     * The method lock and the inner block both lock SipRuntime.class, so the inner one is
     * re-entrant. Because only the application context is stored, the singleton never holds an
     * Activity.
     */
    public static synchronized SipRuntime get(Context context) {
        SipRuntime runtime;
        synchronized (SipRuntime.class) {
            if (instance == null) {
                instance = new SipRuntime(context.getApplicationContext());
            }
            runtime = instance;
        }
        return runtime;
    }

    /**
     * A daemon thread does not keep the JVM from exiting, and the fixed name makes the worker easy
     * to spot in thread dumps.
     */
    private static Thread newDaemonThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "arch-sip-runtime");
        thread.setDaemon(true);
        return thread;
    }

    @Override
    public void onCallResourcesReady() {
        SipClient active = this.client;
        if (active != null) {
            this.worker.execute(new SipTaskRunnable(active, 2));
        }
    }

    @Override
    public void onSipState(String state, boolean ok) {
        regState(state, ok);
    }

    @Override
    public void onIncoming(String from) {
        onIncomingCall(from);
    }

    @Override
    public void onCallState(String state, String remote) {
        // A null state becomes empty. End states are matched by prefix, so texts with a suffix,
        // such as the "通话失败 " + message form built in dialInternal, still count as ended.
        final String normalizedState = state == null ? "" : state;
        boolean ended = normalizedState.startsWith("通话结束")
                || normalizedState.startsWith("通话失败")
                || normalizedState.startsWith("已挂断")
                || normalizedState.startsWith("对方忙线")
                || normalizedState.startsWith("无人接听")
                || normalizedState.startsWith("号码不存在");
        // After a local hangup, any end reason, even 对方忙线, is shown as 已挂断.
        this.callState = ended && this.localHangupRequested ? "已挂断" : normalizedState;
        // A null or empty remote keeps the last known party.
        if (remote != null && !remote.isEmpty()) {
            this.callRemote = remote;
        }
        if (!"来电".equals(this.callState)) {
            clearIncomingNotification();
        }
        // When the call ends, the hangup timeout is cancelled and both client and app audio
        // routing are reset. Registration is retried if it was lost during the call, because
        // regState skips retries while a call is live.
        if (ended) {
            this.localHangupRequested = false;
            cancelHangupTimeout();
            SipClient active = this.client;
            if (active != null) {
                active.resetAudio();
                this.worker.execute(new SipTaskRunnable(active, 2));
            }
            MainActivity.restoreAudioRouteAfterSip();
            if (this.enabled && !this.registered) {
                scheduleRetry();
            }
        }
        notifyCall(this.callState, this.callRemote);
    }

    @Override
    public void onError(String message) {
        notifyError(message);
    }

    /**
     * A success resets backoff and cancels a pending retry. A failure schedules a retry unless a
     * start is running, the text contains 注册中, or a call is live.
     */
    private void regState(String line, boolean ok) {
        this.sipState = line == null ? "未注册" : line;
        this.registered = ok;
        if (ok) {
            this.retryStep = 0;
            cancelRetry();
        } else if (!this.starting && !this.sipState.contains("注册中") && !isCallLive()) {
            scheduleRetry();
        }
        notifyState(this.sipState, ok);
    }

    /**
     * The state is set at once on the callback thread and the UI work is posted. showIncomingCall
     * checks the state again, so a call that ended before the post ran shows nothing.
     */
    private void onIncomingCall(String from) {
        this.localHangupRequested = false;
        this.callState = "来电";
        this.callRemote = from == null ? "" : from;
        this.ui.post(this::showIncomingCall);
    }

    private void showIncomingCall() {
        if (!"来电".equals(this.callState)) {
            return;
        }
        showIncomingNotification(this.callRemote);
        notifyIncoming(this.callRemote);
        try {
            // The activity is launched directly only when it is not visible. A failed launch is
            // only logged, which leaves the notification as the way in.
            if (!SipPhoneActivity.isVisible()) {
                Intent alert = new Intent(this.context, SipPhoneActivity.class);
                alert.putExtra("sip_incoming_call", true);
                alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                this.context.startActivity(alert);
            }
        } catch (Throwable t) {
            Log.w("ARCH-SIP", "incoming activity launch blocked", t);
        }
    }

    private void answerInternal() {
        try {
            SipClient active = this.client;
            if (active != null) {
                active.answer();
            }
        } catch (Throwable t) {
            notifyError("接听失败: " + safeMessage(t));
        }
    }

    /**
     * A missing client or a dial exception becomes a 通话失败 state carrying the error text, so
     * listeners get both an error and an ended call state.
     */
    private void dialInternal(String number) {
        try {
            SipClient active = this.client;
            if (active == null) {
                throw new IllegalStateException("SIP 尚未连接");
            }
            active.dial(number);
        } catch (Throwable t) {
            String message = "拨号失败: " + safeMessage(t);
            this.callState = "通话失败 " + safeMessage(t);
            this.callRemote = number;
            notifyError(message);
            notifyCall(this.callState, this.callRemote);
            SipClient active = this.client;
            if (active != null) {
                this.worker.execute(new SipTaskRunnable(active, 2));
            }
        }
    }

    private void hangupClient() {
        try {
            SipClient active = this.client;
            if (active != null) {
                active.hangup();
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Bumping the generation also stops a timeout that removeCallbacks can no longer remove, such
     * as one already taken off the queue.
     */
    private void cancelHangupTimeout() {
        this.hangupGeneration.incrementAndGet();
        if (this.hangupTimeout != null) {
            this.ui.removeCallbacks(this.hangupTimeout);
            this.hangupTimeout = null;
        }
    }

    /**
     * Reports not registered with the given text, and does not stop the client.
     */
    private void setStoppedState(String state) {
        this.registered = false;
        this.sipState = state == null ? "未注册" : state;
        notifyState(this.sipState, false);
    }

    /**
     * The notify helpers capture their arguments when they post. Each dispatch loop swallows
     * listener exceptions, so one failing listener does not skip the others.
     */
    private void notifyState(String state, boolean ok) {
        this.ui.post(() -> dispatchSipState(state, ok));
    }

    private void dispatchSipState(String state, boolean ok) {
        for (SipListener listener : this.listeners) {
            try {
                listener.onSipState(state, ok);
            } catch (Throwable th) {
            }
        }
    }

    private void notifyCall(String state, String remote) {
        this.ui.post(() -> dispatchCallState(state, remote));
    }

    private void dispatchCallState(String state, String remote) {
        for (SipListener listener : this.listeners) {
            try {
                listener.onCallState(state, remote);
            } catch (Throwable th) {
            }
        }
    }

    private void notifyError(String message) {
        this.ui.post(() -> dispatchError(message));
    }

    private void dispatchError(String message) {
        for (SipListener listener : this.listeners) {
            try {
                listener.onError(message);
            } catch (Throwable th) {
            }
        }
    }

    private void notifyIncoming(String from) {
        this.ui.post(() -> dispatchIncoming(from));
    }

    private void dispatchIncoming(String from) {
        for (SipListener listener : this.listeners) {
            try {
                listener.onIncoming(from);
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Builds an ongoing call notification that is not auto-cancelled and opens SipPhoneActivity.
     * From Android O the channel is created on every call, which the platform accepts for a
     * channel id that already exists.
     */
    private void showIncomingNotification(String from) {
        try {
            NotificationManager nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) {
                return;
            }
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.O) {
                OreoCompat.ChannelHelper.prepareCallChannel();
                NotificationChannel channel = OreoCompat.ChannelHelper.createCallChannel();
                OreoCompat.ChannelHelper.configureChannel(channel);
                OreoCompat.ChannelHelper.configureChannelAlerts(channel);
                OreoCompat.ChannelHelper.configureChannelVisibility(channel);
                nm.createNotificationChannel(channel);
            }
            Intent alert = new Intent(this.context, SipPhoneActivity.class);
            alert.putExtra("sip_incoming_call", true);
            alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request code equals the notification id. FLAG_UPDATE_CURRENT reuses one
            // PendingIntent, and FLAG_IMMUTABLE is required on newer Android.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    this.context,
                    4701,
                    alert,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = sdk >= Build.VERSION_CODES.O
                    ? OreoCompat.ChannelHelper.newCallNotificationBuilder(this.context)
                    : new Notification.Builder(this.context);
            builder.setSmallIcon(android.R.drawable.ic_menu_call)
                    .setContentTitle("SIP 来电")
                    .setContentText(from == null || from.isEmpty() ? "未知号码" : from)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setContentIntent(contentIntent);
            // From Android 14, the full-screen intent is attached only when the system allows this
            // app to use it.
            if (sdk < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || nm.canUseFullScreenIntent()) {
                builder.setFullScreenIntent(contentIntent, true);
            }
            // Before Android O, the builder priority decides how prominent the notification is.
            // From O, the channel decides.
            if (sdk < Build.VERSION_CODES.O) {
                builder.setPriority(Notification.PRIORITY_MAX);
            }
            nm.notify(CALL_NOTIFICATION_ID, builder.build());
        } catch (Throwable th) {
        }
    }

    /**
     * A null or blank message falls back to the exception's simple class name, and a null
     * throwable gives 未知错误. For example, new IllegalStateException() yields
     * "IllegalStateException".
     */
    private static String safeMessage(Throwable t) {
        String message = t == null ? "" : t.getMessage();
        return message == null || message.trim().isEmpty() ? (t == null ? "未知错误" : t.getClass().getSimpleName()) : message;
    }

    /**
     * Instances come only from get(), and the network callback is registered once here.
     */
    private SipRuntime(Context context) {
        this.context = context;
        registerNetworkCallback();
    }

    // Static forms of the members above, as the task classes and NetworkWatcher call them.
    static void dial(SipRuntime r, String number) { r.dialInternal(number); }
    static void reportError(SipRuntime r, String message) { r.dispatchError(message); }
    static void handleInvite(SipRuntime r, String from) { r.dispatchIncoming(from); }
    static void retryIfIdle(SipRuntime r) { r.retryIfIdle(); }
    static void answerInternal(SipRuntime r) { r.answerInternal(); }
    static void reconnectNow(SipRuntime r) { r.reconnectNow(); }
    static void startIfStopped(SipRuntime r) { r.startIfStopped(); }
    static void showIncomingCall(SipRuntime r) { r.showIncomingCall(); }
    static void reconnectAfterEnable(SipRuntime r) { r.reconnectAfterEnable(); }
    static void scheduleRetryDelayed(SipRuntime r) { r.scheduleRetryDelayed(); }
    static void hangupClient(SipRuntime r) { r.hangupClient(); }
    static void reloadConfigInternal(SipRuntime r) { r.reloadConfigInternal(); }
    static void reconnectWhenUnregistered(SipRuntime r) { r.reconnectWhenUnregistered(); }
    static void hangupReconnect(SipRuntime r) { r.hangupReconnect(); }
    static void triggerRetry(SipRuntime r) { r.scheduleRetry(); }
    static void hangupIfCurrent(SipRuntime r, int generation) { r.hangupIfCurrent(generation); }
    static void replayStateTo(SipRuntime r, SipListener listener) { r.replayStateTo(listener); }
    /**
     * Lets other classes post onto the same main-looper queue as retries and dispatch.
     */
    static Handler getUiHandler(SipRuntime r) { return r.ui; }

    /**
     * Server and number are trimmed, so a value of only whitespace counts as not configured.
     */
    private static String configHost(RadioSettings settings) {
        return settings.prefs.getString("sipServer", "").trim();
    }

    private static String configUser(RadioSettings settings) {
        return settings.prefs.getString("sipNumber", "").trim();
    }
}
