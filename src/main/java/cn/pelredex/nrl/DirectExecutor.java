/*
 * execute returns only after the task has finished, and anything the task throws reaches the
 * caller.
 */
package cn.pelredex.nrl;

import java.util.concurrent.Executor;

/** 直接在调用线程上执行任务 */
public final class DirectExecutor implements Executor {
    @Override public final void execute(Runnable command) {
        command.run();
    }
}
