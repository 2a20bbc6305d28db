/*
 * Wraps one MainActivity action in a Runnable that is chosen by an integer id. The activity and
 * the id are fixed in the constructor. Each time run is called it looks up the id and calls the
 * matching static MainActivity method with the stored activity. The task holds no other state, so
 * one instance can be run any number of times and always does the same thing.
 */
package cn.pelredex.nrl;

public final class MainActivityTask implements Runnable {
    /**
     * Final and set once, so an instance can never switch to a different action.
     */
    public final int taskId;
    public final MainActivity activity;

    /**
     * Arguments come as activity first, then id, which is the reverse of the field order.
     */
    public MainActivityTask(MainActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Ids 0 to 28 each select one target. Any other value, negatives included, falls to the
        // default and runs loadStations rather than failing. Callers pick the target by number, so add new
        // targets under fresh numbers and leave existing numbers as they are.
        switch (taskId) {
            case 0:
                MainActivity.showGeneralSettings(activity);
                break;
            case 1:
                MainActivity.refreshCards(activity);
                break;
            case 2:
                MainActivity.refreshStatusSummary(activity);
                break;
            case 3:
                MainActivity.showIdleState(activity);
                break;
            case 4:
                MainActivity.refreshRx(activity);
                break;
            case 5:
                MainActivity.refreshSlots(activity);
                break;
            case 6:
                MainActivity.endVoiceCall(activity);
                break;
            case 7:
                MainActivity.applyTheme(activity);
                break;
            case 8:
                MainActivity.disconnectAll(activity);
                break;
            case 9:
                MainActivity.connectVoice(activity);
                break;
            case 10:
                MainActivity.restartNetwork(activity);
                break;
            case 11:
                MainActivity.stopTransmit(activity);
                break;
            case 12:
                MainActivity.overlayPttDown(activity);
                break;
            case 13:
                MainActivity.overlayPttUp(activity);
                break;
            case 14:
                // Ids 2 and 14 both call refreshStatusSummary; changing one of these cases leaves
                // the other as it is.
                MainActivity.refreshStatusSummary(activity);
                break;
            case 15:
                MainActivity.refreshSipStatus(activity);
                break;
            case 16:
                MainActivity.refreshPtt(activity);
                break;
            case 17:
                MainActivity.updateSignal(activity);
                break;
            case 18:
                MainActivity.updateFooter(activity);
                break;
            case 19:
                MainActivity.updateControls(activity);
                break;
            case 20:
                MainActivity.updateIndicators(activity);
                break;
            case 21:
                MainActivity.showSessionBanner(activity);
                break;
            case 22:
                MainActivity.clearNrlTalker(activity);
                break;
            case 23:
                MainActivity.stopNrlPlayback(activity);
                break;
            case 24:
                MainActivity.stopRetry(activity);
                break;
            case 25:
                MainActivity.cancelPending(activity);
                break;
            case 26:
                MainActivity.clearConnectState(activity);
                break;
            case 27:
                MainActivity.clearFields(activity);
                break;
            case 28:
                MainActivity.clearNetworkState(activity);
                break;
            default:
                MainActivity.loadStations(activity);
                break;
        }
    }
}
