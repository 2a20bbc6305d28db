/*
 * Defers one of three MainActivity actions into a Runnable, chosen by mode. Mode 0 applies a
 * JSONArray to the activity along with a follow-up Runnable, mode 1 delivers a remote message, and
 * any other mode hands a voice buffer to onHqVoice. The untyped target, payload and extra fields
 * are cast per mode in run(), so the constructor and mode must match or a ClassCastException
 * follows.
 */
package cn.pelredex.nrl;

import java.io.Serializable;

import org.json.JSONArray;

public final class MainActivityPayloadTask implements Runnable {
    public final int mode;
    public final Object target;
    public final int key;
    public final int value;
    public final Object payload;
    public final Object extra;

    public MainActivityPayloadTask(MainActivity mainActivity, JSONArray array, int key, int value, Runnable runnable) {
        this.mode = 0;
        this.target = mainActivity;
        this.payload = array;
        this.key = key;
        this.value = value;
        this.extra = runnable;
    }

    /**
     * The mode comes from the caller and must not be 0, since mode 0 casts target to MainActivity.
     * For mode 1, extra must be a String; for higher modes it must be a short[].
     */
    public MainActivityPayloadTask(RadioActions callback, int key, int value, String text, Serializable serializable, int mode) {
        this.mode = mode;
        this.target = callback;
        this.key = key;
        this.value = value;
        this.payload = text;
        this.extra = serializable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.applyJsonList((MainActivity) this.target, (JSONArray) this.payload, this.key, this.value, (Runnable) this.extra);
                return;
            case 1:
                MainActivity.onRemoteMessage(((RadioActions) this.target).activity, this.key, this.value, (String) this.payload, (String) this.extra);
                return;
            default:
                MainActivity mainActivity = ((RadioActions) this.target).activity;
                // Only deliver audio that belongs to the current session
                if (this.key == MainActivity.getSessionId(mainActivity)) {
                    mainActivity.onHqVoice(this.value, (String) this.payload, (short[]) this.extra);
                    return;
                }
                return;
        }
    }
}
