/*
 * One class serves as both a selection callback and a PCM audio consumer. The kind passed in at
 * construction picks which MainActivity static handler receives each call. onSelected maps kinds
 * 0, 1, 2 and 6 and sends every other kind to markModeActive. accept maps kinds 3, 4, 5, 7 and 9
 * and sends every other kind to handleMonitorAudio, so each instance should be created with the
 * kind matching how it is used.
 */
package cn.pelredex.nrl;

public final class MainActivityCallbacks implements ValueCallback, PcmConsumer {
    public final MainActivity activity;
    public final int kind;

    public MainActivityCallbacks(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onSelected(int id) {
        switch (kind) {
            case 0: MainActivity.handleSelection(activity, id); break;
            case 1: MainActivity.handleModeSelection(activity, id); break;
            case 2: MainActivity.handleOptionSelection(activity, id); break;
            case 6: MainActivity.handleItemSelection(activity, id); break;
            default: MainActivity.markModeActive(activity, id); break;
        }
    }

    @Override
    public void accept(short[] value) {
        switch (kind) {
            case 3: MainActivity.handleAudioFrame(activity, value); break;
            case 4: MainActivity.handleCapturedAudio(activity, value); break;
            case 5: MainActivity.handleDecodedAudio(activity, value); break;
            case 7: MainActivity.handleReceivedAudio(activity, value); break;
            case 9: MainActivity.handlePlaybackAudio(activity, value); break;
            default: MainActivity.handleMonitorAudio(activity, value); break;
        }
    }
}
