package cn.pelredex.nrl;

import android.widget.CompoundButton;

/** Saves a switch's state as a "1"/"0" preference; runs when the switch changes (CheckedChangeListener kind 1). */
public final class CheckedStateTask implements Runnable {
    public final RadioSettings settings;
    public final String key;
    public final CompoundButton button;

    public CheckedStateTask(RadioSettings settings, String key, CompoundButton button) {
        this.settings = settings;
        this.key = key;
        this.button = button;
    }

    @Override
    public final void run() {
        settings.putPref(key, button.isChecked() ? "1" : "0");
    }
}
