/*
 * Wraps one MainActivity static method in a Runnable so it can be posted or scheduled, with the
 * integer kind chosen at construction deciding which method runs. Each run makes exactly one call
 * and returns. Nothing in the instance changes, so running it again repeats the same call.
 */
package cn.pelredex.dmr;

import cn.pelredex.nrl.MainActivity;

/**
 * One Runnable type serves many activity tasks. kind 0 to 28 selects one target each; any
 * other value, negative or above 28, runs loadStations. It holds the activity strongly, so a posted
 * instance that has not yet run keeps the activity reachable.
 */
public final class MainActivityRunnable implements Runnable {
    /**
     * Read once per run; being final, it fixes the target when the instance is built, not when it
     * runs.
     */
    public final int kind;
    /**
     * Passed unchanged as the only argument of every target method.
     */
    public final MainActivity activity;

    /**
     * Neither argument is checked, so a null activity is stored and handed to the target as is.
     */
    public MainActivityRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Runs on whatever thread invokes it; this method does no thread switching of its own.
     */
    @Override
    public void run() {
        // Kinds 2 and 14 both call refreshStatusSummary, so either value has the same effect.
        switch (kind) {
            case 0:
                MainActivity.showGeneralSettings(activity);
                return;
            case 1:
                MainActivity.refreshCards(activity);
                return;
            case 2:
                MainActivity.refreshStatusSummary(activity);
                return;
            case 3:
                MainActivity.showIdleState(activity);
                return;
            case 4:
                MainActivity.refreshRx(activity);
                return;
            case 5:
                MainActivity.refreshSlots(activity);
                return;
            case 6:
                MainActivity.endVoiceCall(activity);
                return;
            case 7:
                MainActivity.applyTheme(activity);
                return;
            case 8:
                MainActivity.disconnectAll(activity);
                return;
            case 9:
                MainActivity.connectVoice(activity);
                return;
            case 10:
                MainActivity.restartNetwork(activity);
                return;
            case 11:
                MainActivity.stopTransmit(activity);
                return;
            case 12:
                MainActivity.overlayPttDown(activity);
                return;
            case 13:
                MainActivity.overlayPttUp(activity);
                return;
            case 14:
                MainActivity.refreshStatusSummary(activity);
                return;
            case 15:
                MainActivity.refreshSipStatus(activity);
                return;
            case 16:
                MainActivity.refreshPtt(activity);
                return;
            case 17:
                MainActivity.updateSignal(activity);
                return;
            case 18:
                MainActivity.updateFooter(activity);
                return;
            case 19:
                MainActivity.updateControls(activity);
                return;
            case 20:
                MainActivity.updateIndicators(activity);
                return;
            case 21:
                MainActivity.showSessionBanner(activity);
                return;
            case 22:
                MainActivity.clearNrlTalker(activity);
                return;
            case 23:
                MainActivity.stopNrlPlayback(activity);
                return;
            case 24:
                MainActivity.stopRetry(activity);
                return;
            case 25:
                MainActivity.cancelPending(activity);
                return;
            case 26:
                MainActivity.clearConnectState(activity);
                return;
            case 27:
                MainActivity.clearFields(activity);
                return;
            case 28:
                MainActivity.clearNetworkState(activity);
                return;
            // For example, kind 29 and kind -1 both land here, so no kind value throws and none is
            // skipped.
            default:
                MainActivity.loadStations(activity);
        }
    }
}
