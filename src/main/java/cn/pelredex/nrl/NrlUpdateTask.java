/*
 * Applies one NRL update to MainActivity through its static accessors. Kind 0 applies a connection
 * state, and any other kind applies a group switch. The value field carries the state code or the
 * group id, and text carries a server name, message or group name. Because it sets view text and
 * colors, it must run where views may be touched.
 */
package cn.pelredex.nrl;

public final class NrlUpdateTask implements Runnable {

    public final int value;

    public final int kind;

    public final RadioActions owner;

    public final String text;

    @Override
    public void run() {
        switch(kind) {
        case 0: {
            RadioActions sIn = owner;
            int sStat = value;
            // State 0 is shown as connecting and state 1 as connected. Any other value, such as 2
            // or 3, clears both flags.
            boolean openState = sStat == 0;
            boolean connectedState = sStat == 1;
            MainActivity.setNrlConnecting(sIn.activity, openState);
            MainActivity.setNrlConnected(sIn.activity, connectedState);
            // On every state change, whether NRL mode is on is saved as "1" or "0", read after the
            // flags have been updated.
            MainActivity.getSettings(sIn.activity).putPref("modeNrl", MainActivity.isNrlMode(sIn.activity) ? "1" : "0");
            if(connectedState) {
                MainActivity.postModeUpdate(sIn.activity, new ActivityActionTask(sIn, 0));
            }
            else {
                MainActivity.postModeUpdate(sIn.activity, new ActivityActionTask(sIn, 1));
            }
            // Leaving the connected state while NRL is the active mode stops NRL playback, clears
            // the talker and stops the player. A failure while stopping is swallowed so the view
            // updates below still run.
            if(!connectedState && "nrl".equals(MainActivity.getActiveMode(sIn.activity))) {
                MainActivity.stopNrlPlayback(sIn.activity);
                MainActivity.clearNrlTalker(sIn.activity);
                try {
                    if(MainActivity.getAudioPlayer(sIn.activity) != null) {
                        MainActivity.getAudioPlayer(sIn.activity).stop();
                    }
                }
                catch(Throwable ignored) {
                }
            }
            if(MainActivity.getNrlStatusView(sIn.activity) != null) {
                // The status and hint views each pick one of three texts: connected, state 0, or
                // any other state. Only state 0 uses the connecting color.
                MainActivity.getNrlStatusView(sIn.activity).setText(connectedState ? "\u7a7a\u95f2" : (sStat == 0 ? "\u8fde\u63a5\u4e2d" : "\u672a\u8fde\u63a5"));
                MainActivity.getNrlStatusView(sIn.activity).setTextColor(connectedState ? MainActivity.getIdleColor() : (sStat == 0 ? MainActivity.getConnectingColor() : MainActivity.getIdleColor()));
            }
            if(MainActivity.getNrlHintView(sIn.activity) != null) {
                MainActivity.getNrlHintView(sIn.activity).setText(connectedState ? "\u7b49\u5f85\u547c\u53eb" : (sStat == 0 ? "\u6b63\u5728\u8fde\u63a5 NRL" : "\u672a\u767b\u5f55"));
                MainActivity.getNrlHintView(sIn.activity).setTextColor(connectedState ? MainActivity.getHintColor() : (sStat == 0 ? MainActivity.getConnectingColor() : MainActivity.getHintColor()));
            }
            if(connectedState) {
                // After connecting, two follow-up actions are scheduled, one at 700 ms and one at
                // 2600 ms.
                MainActivity.getUiHandler(sIn.activity).postDelayed(new ActivityActionTask(sIn, 2), 700L);
                MainActivity.getUiHandler(sIn.activity).postDelayed(new ActivityActionTask(sIn, 3), 2600L);
            }
            if(text != null && MainActivity.getNrlServerView(sIn.activity) != null) {
                MainActivity.getNrlServerView(sIn.activity).setText("NRL: " + text);
            }
            // A non-null text is shown on the server view for any state, but only state 3 also
            // shows it as a status message.
            if(sStat == 3 && text != null) {
                MainActivity.showStatusMessage(sIn.activity, text);
            }
            MainActivity.refreshStatusSummary(sIn.activity);
            MainActivity.refreshPtt(sIn.activity);
            return;
        }
        default: {
            MainActivity thisActy = owner.activity;
            // For a group switch, the group id is stored as a decimal string and a null name is
            // stored as empty.
            MainActivity.getSettings(thisActy).putPref("nrlGroup", String.valueOf(value));
            MainActivity.setNrlGroupName(thisActy, text == null ? "" : text);
            if(MainActivity.getNrlGroupView(thisActy) != null) {
                MainActivity.getNrlGroupView(thisActy).setText(MainActivity.nrlGroupLabel(thisActy));
            }
            MainActivity.updateChannelList(thisActy, MainActivity.getNrlGroupList(thisActy));
            MainActivity.refreshPtt(thisActy);
            // The message falls back to the numeric id when the name is null or empty. For
            // example, value 9 with no name shows the prefix followed by 9.
            MainActivity.showStatusMessage(thisActy, "NRL \u5df2\u5207\u6362: " + (text == null || text.isEmpty() ? value : text));
            return;
        }
        }
    }

    public NrlUpdateTask(int value, int kind, RadioActions owner, String text) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
        this.text = text;
    }
}
