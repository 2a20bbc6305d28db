package cn.pelredex.nrl;

public final class ShortArrayTask implements Runnable {
    public final int mode;

    public final MainActivity activity;

    public final short[] samples;

    public ShortArrayTask(int mode, MainActivity activity, short[] samples) {
        this.mode = mode;
        this.activity = activity;
        this.samples = samples;
    }

    @Override
    public final void run() {
        // Mode 0 runs handleDecodedAudio. Every other mode runs handleMonitorAudio. Both get the
        // same array reference that was given to the constructor.
        switch (mode) {
            case 0:
                MainActivity.handleDecodedAudio(activity, samples);
                break;
            default:
                MainActivity.handleMonitorAudio(activity, samples);
                break;
        }
    }
}
