package cn.pelredex.dmr;

import A0.f_2;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.SparseBooleanArray;

import q0.O0_2;

/**
 * Dispatches on kind: 0 shows an update-check result, 1 forwards to d, and any other value runs
 * the default branch. kind must match the objects passed in, because each branch casts target,
 * payload and callback without checks.
 */
public final class DispatchTask2 implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final Object callback;
    public final boolean flag;

    public DispatchTask2(Object target, Object payload, Object callback, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.callback = callback;
        this.flag = flag;
    }

    /**
     * Always builds a kind-2 task, which the switch handles in its default branch.
     */
    public DispatchTask2(q.b_2 host, q0.v0_2 preferences,
            boolean retry, q0.u0_2 callback) {
        kind = 2;
        target = host;
        payload = preferences;
        flag = retry;
        this.callback = callback;
    }

   @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Update-check result: payload is the parsed manifest, or null with an error text in callback
                H.l_2 host = (H.l_2) target;
                f_2 root = (f_2) payload;
                boolean silent = flag;
                // With flag set the check is silent. Only a dialog for a real update is shown, and
                // failures or the up-to-date message stay hidden.
                if (root == null) {
                    if (!silent) {
                        host.V("\u68c0\u67e5\u66f4\u65b0\u5931\u8d25\uff1a" + (String) callback);
                    }
                } else {
                    B0.f_2 members = root.h;
                    // Absent keys fall back to defaults: versionCode 0, versionName the code as
                    // text, apkUrl, sha256 and notes empty, and size -1.
                    int versionCode = members.containsKey("versionCode") ? root.k("versionCode").b() : 0;
                    String versionName;
                    if (members.containsKey("versionName")) {
                        versionName = root.k("versionName").f();
                    } else {
                        versionName = String.valueOf(versionCode);
                    }
                    String notes = "";
                    String apkUrl;
                    if (members.containsKey("apkUrl")) {
                        apkUrl = root.k("apkUrl").f();
                    } else {
                        apkUrl = "";
                    }
                    String sha256 = members.containsKey("sha256") ? root.k("sha256").f() : "";
                    long size = members.containsKey("size") ? root.k("size").e() : -1L;
                    if (members.containsKey("notes")) {
                        notes = root.k("notes").f();
                    }
                    String message;
                    // Any versionCode up to 2 counts as no update.
                    if (versionCode <= 2) {
                        if (silent) {
                            return;
                        }
                        message = "\u5f53\u524d\u5df2\u662f\u6700\u65b0\u7248\u672c 1.0.1-OVERSEAS";
                    } else {
                        if (!apkUrl.isEmpty()) {
                            String header = "\u5f53\u524d\u7248\u672c\uff1a1.0.1-OVERSEAS\uff082\uff09\n\u6700\u65b0\u7248\u672c\uff1a"
                                    + versionName + "\uff08" + versionCode + "\uff09\n";
                            String dialogMessage = (notes != null && notes.length() > 0
                                    ? header + "\n\u66f4\u65b0\u5185\u5bb9\uff1a\n" + notes + "\n" : header)
                                    + "\n\u662f\u5426\u73b0\u5728\u4e0b\u8f7d\u5e76\u5b89\u88c5\uff1f";
                            Activity activity = (Activity) host.h;
                            // A dialog is never shown on a finishing or destroyed activity. Errors
                            // from show() are swallowed, and in every case no plain message
                            // follows.
                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                try {
                                    new AlertDialog.Builder(activity).setTitle("\u53d1\u73b0\u65b0\u7248\u672c " + versionName)
                                            .setMessage(dialogMessage).setNegativeButton("\u4ee5\u540e\u518d\u8bf4", null)
                                            .setPositiveButton("\u4e0b\u8f7d\u5e76\u5b89\u88c5",
                                            new UpdateInstallListener(host, apkUrl, sha256, size, versionCode)).show();
                                    return;
                                } catch (Throwable ignored) {
                                    return;
                                }
                            }
                            return;
                        }
                        // A newer version without apkUrl reports a message only when the check is
                        // not silent.
                        if (silent) {
                            return;
                        }
                        message = "\u6700\u65b0\u7248\u672c\u7f3a\u5c11\u4e0b\u8f7d\u5730\u5740";
                    }
                    host.V(message);
                }
                return;
            }
            case 1:
                ((q0.q0_2) target).d((q0.w0_2) payload, (E.k_2) callback, flag);
                return;
            default: {
                O0_2 holder = (O0_2) ((q.b_2) target).k;
                q0.s1 session = holder.g.s;
                q0.m1.j(session, (q0.v0_2) payload);
                int playbackState = session.k();
                // Only states 1 and 4 lead to a follow-up call, and each call is guarded by P0.
                if (playbackState == 1) {
                    if (session.P0(2)) {
                        session.d();
                    }
                } else if (playbackState == 4 && session.P0(4)) {
                    session.A0();
                }
                boolean retry = flag;
                if (retry && session.P0(1)) {
                    session.e();
                }
                SparseBooleanArray invalidationState = new SparseBooleanArray();
                for (int flagBit : new int[]{31, 2}) {
                    m.b_2.i(!false);
                    invalidationState.append(flagBit, true);
                }
                if (retry) {
                    m.b_2.i(!false);
                    invalidationState.append(1, true);
                }
                Object result = j.U_2.b;
                m.b_2.i(!false);
                holder.g.p((q0.u0_2) callback);
                return;
            }
        }
    }
}
