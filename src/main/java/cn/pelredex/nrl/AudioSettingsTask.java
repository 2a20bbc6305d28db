/*
 * Runs one of three actions on an AudioPlayer, chosen by the mode fixed at construction, so the
 * action can be queued on another thread or handler.
 */
package cn.pelredex.nrl;

public final class AudioSettingsTask implements Runnable {
        // mode 0: 只调用 applyState；mode 1: 加锁后 resetState 再 applyState；其余交给 MainActivity
        public final int mode;
        public final AudioPlayer target;

        public AudioSettingsTask(AudioPlayer target, int mode) {
            this.mode = mode;
            this.target = target;
        }

        @Override
        public final void run() {
            switch (mode) {
                case 0:
                    target.applyState();
                    return;
                case 1:
                    AudioPlayer player = target;
                    // Holding the player's monitor makes reset followed by apply a single step
                    // that other code locking the same player cannot interleave with.
                    synchronized (player) {
                        player.resetState();
                        player.applyState();
                    }
                    return;
                default:
                    MainActivity.onPlayerCallback(target);
                    return;
            }
        }
    }
