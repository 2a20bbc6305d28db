package cn.pelredex.nrl;

import android.util.SparseBooleanArray;

import java.util.List;

import q0.O0_2;

/**
 * Runnable that runs one deferred call chosen by action. The types of target, argument and payload
 * depend on that action and are cast without checks.
 */
public final class AudioFrame implements Runnable {
    public final Object target;
    public final int number;
    public final Object argument;
    public final Object payload;
    public final int action;

    /**
     * Always action 1, audio for MainActivity.handleRadioAudio, with the payload as short[].
     */
    public AudioFrame(RadioActions actions, String str, int n, short[] arrs) {
        this.action = 1;
        this.target = actions;
        this.argument = str;
        this.number = n;
        this.payload = arrs;
    }

    public AudioFrame(Object object, int n, Object object2, Object object3, int n2) {
        this.action = n2;
        this.target = object;
        this.number = n;
        this.argument = object2;
        this.payload = object3;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                MainActivity.handleRadioEvent(((RadioActions) this.target).activity, this.number, (String) this.argument, (String) this.payload);
                return;
            }
            case 1: {
                MainActivity.handleRadioAudio(((RadioActions) this.target).activity, (String) this.argument, this.number, (short[]) this.payload);
                return;
            }
            case 2: {
                q0.q0_2 manager = (q0.q0_2) this.target;
                int current = manager.h;
                // A task whose number no longer matches manager.h at run time is dropped.
                if (this.number == current) {
                    q0.w0_2 entry = (q0.w0_2) this.argument;
                    boolean flag = manager.c(entry, false);
                    manager.d(entry, (E.k_2) this.payload, flag);
                    return;
                }
                return;
            }
            default: {
                O0_2 holder = (O0_2) ((A.O) this.target).k;
                int n = this.number;
                List list = (List) this.argument;
                // A number of -1 selects M on the list. Any other value is passed to G0 together
                // with the list.
                if (n == -1) {
                    holder.g.s.M(list);
                } else {
                    holder.g.s.G0(list, n);
                }
                q0.E0_2 player = holder.g;
                new SparseBooleanArray().append(20, true);
                Object flags = j.U_2.b;
                player.p((q0.u0_2) this.payload);
                return;
            }
        }
    }
}
