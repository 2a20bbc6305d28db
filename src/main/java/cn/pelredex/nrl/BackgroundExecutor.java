/*
 * Holds one app-wide single-thread executor, so tasks submitted to it run one at a time in
 * submission order.
 */
package cn.pelredex.nrl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BackgroundExecutor {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new AppThreadFactory(2));
}
