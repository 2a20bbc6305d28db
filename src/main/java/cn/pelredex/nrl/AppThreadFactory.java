package cn.pelredex.nrl;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Named daemon threads: kind 2 for the app's background executor, 3 for the UDP voice scheduler. */
public final class AppThreadFactory implements ThreadFactory {
    public final String prefix;
    public final AtomicInteger count = new AtomicInteger();

    public AppThreadFactory(int kind) {
        prefix = kind == 3 ? "arch-udp-nack-" : "arch-bg-";
    }

    @Override
    public Thread newThread(Runnable task) {
        Thread thread = new Thread(task, prefix + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
