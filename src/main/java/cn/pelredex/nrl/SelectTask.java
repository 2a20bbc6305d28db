package cn.pelredex.nrl;

import java.util.ArrayList;

/**
 * The picked NRL group on the UI thread (RadioActions.selectChannel): a changed group is joined on
 * the NRL client and saved, named and selected through NrlUpdateTask's group switch.
 */
public final class SelectTask implements Runnable {
    public final RadioActions actions;
    public final ArrayList items;
    public final boolean changed;
    public final String label;
    public final int id;

    public SelectTask(RadioActions actions, ArrayList items, boolean changed, String label, int id) {
        this.actions = actions;
        this.items = items;
        this.changed = changed;
        this.label = label;
        this.id = id;
    }

    @Override
    public void run() {
        MainActivity activity = actions.activity;
        if (!changed) {
            MainActivity.showStatusMessage(activity, "NRL 群组未变: " + MainActivity.getSettings(activity).getNrlGroup());
            return;
        }
        if (MainActivity.getNrlClient(activity) != null) MainActivity.getNrlClient(activity).setTalkgroup(id);
        new NrlUpdateTask(id, 1, actions, label).run();
    }
}
