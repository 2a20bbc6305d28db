package cn.pelredex.nrl;

/**
 * A network change for SIP, run on the main thread: kind 1 (a network is available) re-registers an
 * unregistered, idle account; kind 0 (the network is lost) marks SIP offline, which arms the retry.
 */
public final class SessionTask implements Runnable {
    public final NetworkWatcher watcher;
    public final int kind;

    public SessionTask(NetworkWatcher watcher, int kind) {
        this.watcher = watcher;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) watcher.runtime.reconnect();
        else watcher.runtime.onSipState("SIP 网络已断开", false);
    }
}
