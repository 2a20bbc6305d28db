/*
 * Forwards voice data and selection events to static MainActivity handlers, carrying a payload
 * whose type depends on the mode chosen at construction.
 */
package cn.pelredex.nrl;

import java.util.ArrayList;

public final class MainActivityCallback implements VoiceListener, ValueCallback {

    public final int mode;

    public final MainActivity activity;

    public final Object payload;

    @Override
    public void onVoiceData(short[] data) {
        // The payload is cast to HbpClient whatever the mode, so voice data should only reach
        // instances built with that payload.
        MainActivity.onHbpVoice(activity, (HbpClient)payload, data);
    }

    @Override
    public void onSelected(int id) {
        // Mode 0 treats the payload as the group list, and every other mode treats it as a channel
        // string, so the payload type must match the mode.
        switch(mode) {
        case 0: {
            ArrayList<GroupItem> groups = (ArrayList<GroupItem>)payload;
            MainActivity.applyGroupSelection(activity, groups, id);
            return;
        }
        default: {
            MainActivity.applyChannelSelection(id, activity, (String)payload);
            return;
        }
        }
    }

    public MainActivityCallback(MainActivity host, Object payload, int mode) {
        this.mode = mode;
        this.activity = host;
        this.payload = payload;
    }
}
