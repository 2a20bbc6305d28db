package cn.pelredex.nrl;

/**
 * Passes each frame, with the mode fixed at construction, to postPcmFrame. The array goes on as received.
 */
public final class ShortArrayListener implements PcmConsumer {

    public final MainActivity activity;

    public final int mode;

    public ShortArrayListener(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void accept(short[] data) {
        MainActivity.postPcmFrame(mode, this.activity, data);
    }
}
