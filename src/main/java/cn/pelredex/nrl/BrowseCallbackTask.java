package cn.pelredex.nrl;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Dispatches on kind and casts the four Object slots differently per branch, so the constructor
 * arguments must be in the order the chosen branch expects.
 */
public final class BrowseCallbackTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public BrowseCallbackTask(Object target, Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 0: first and second are the two SeekBars and third and fourth their labels.
            // While AGC is enabled, both sliders are disabled and both labels show the AGC notice
            // instead of a formatted level.
            case 0: {
                MainActivity activity = (MainActivity) target;
                boolean agcManaged = MainActivity.audioSettings(activity).isAgcEnabled();
                ((SeekBar) first).setEnabled(!agcManaged);
                ((SeekBar) second).setEnabled(!agcManaged);
                String gainText = agcManaged ? "AGC 接管中" : MainActivity.formatLevel(activity, MainActivity.audioSettings(activity).getGain());
                ((TextView) third).setText(gainText);
                String volumeText = agcManaged ? "AGC 接管中" : MainActivity.formatLevel(activity, MainActivity.audioSettings(activity).getVolume());
                ((TextView) fourth).setText(volumeText);
                return;
            }
            // Kind 1: second is the id, third the callback binder and fourth the optional options
            // Bundle. A client not found under the binder taken from first is logged and ignored.
            case 1: {
                IBinder binder = ((Messenger) ((C.e_2) first).h).getBinder();
                C.e_2 connection = (C.e_2) target;
                r0.o_2 client = ((r0.o_2) ((r0.z) connection.h).e.getOrDefault(binder, null));
                if (client == null) {
                    Log.w("MBServiceCompat", "addSubscription for callback that isn't registered id=" + (String) second);
                    return;
                }
                r0.z service = (r0.z) connection.h;
                HashMap<String, List<h.b_2>> subscriptions = client.f;
                List<h.b_2> callbacks = subscriptions.get((String) second);
                // A new list is stored in subscriptions only after the scan below finds no
                // duplicate.
                if (callbacks == null) {
                    callbacks = new ArrayList<>();
                }
                Iterator<h.b_2> iterator = callbacks.iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        callbacks.add(new h.b_2((IBinder) third, (Bundle) fourth));
                        subscriptions.put((String) second, callbacks);
                        r0.n_2 result = new r0.n_2(service, (String) second, client, (String) second, (Bundle) fourth);
                        service.f = client;
                        Bundle options = (Bundle) fourth;
                        if (options == null) {
                            result.b();
                        } else {
                            result.c = 1;
                            result.b();
                        }
                        service.f = null;
                        // f is already null here, so this exception never leaves it set.
                        if (!result.b) {
                            throw new IllegalStateException("onLoadChildren must call detach() or sendResult() before returning for package=" + client.a + " id=" + (String) second);
                        }
                        service.f = null;
                        break;
                    }
                    h.b_2 entry = iterator.next();
                    // Same binder counts as a duplicate, and nothing is added, in three cases:
                    // both bundles are the same object; one side is null and the other has neither
                    // PAGE nor PAGE_SIZE (both read -1); or both bundles have equal PAGE and
                    // PAGE_SIZE.
                    if (third == entry.a) {
                        if (fourth == entry.b) {
                            return;
                        }
                        if (fourth == null) {
                            Bundle existing = (Bundle) entry.b;
                            m.b_2.j(existing);
                            if (existing.getInt("android.media.browse.extra.PAGE", -1) == -1 && existing.getInt("android.media.browse.extra.PAGE_SIZE", -1) == -1) {
                                return;
                            }
                        } else if (entry.b == null) {
                            Bundle options = (Bundle) fourth;
                            if (options.getInt("android.media.browse.extra.PAGE", -1) == -1 && options.getInt("android.media.browse.extra.PAGE_SIZE", -1) == -1) {
                                return;
                            }
                        } else {
                            Bundle options = (Bundle) fourth;
                            if (options.getInt("android.media.browse.extra.PAGE", -1) == ((Bundle) entry.b).getInt("android.media.browse.extra.PAGE", -1) && options.getInt("android.media.browse.extra.PAGE_SIZE", -1) == ((Bundle) entry.b).getInt("android.media.browse.extra.PAGE_SIZE", -1)) {
                                return;
                            }
                        }
                    }
                }
                return;
            }
            // Any other kind: second is the action name, third the extras and fourth the result
            // object. An unregistered client is logged with the action and extras, then dropped.
            default: {
                IBinder binder = ((Messenger) ((C.e_2) first).h).getBinder();
                C.e_2 connection = (C.e_2) target;
                r0.o_2 client = ((r0.o_2) ((r0.z) connection.h).e.getOrDefault(binder, null));
                Bundle extras = (Bundle) third;
                if (client == null) {
                    Log.w("MBServiceCompat", "sendCustomAction for callback that isn't registered action=" + (String) second + ", extras=" + extras);
                    return;
                }
                r0.z service = (r0.z) connection.h;
                service.f = client;
                Bundle safeExtras = extras == null ? Bundle.EMPTY : extras;
                b.d_2 result = (b.d_2) fourth;
                result.e(-1, null);
                service.f = null;
                return;
            }
        }
    }
}
