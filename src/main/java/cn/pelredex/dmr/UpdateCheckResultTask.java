/*
 * Turns the outcome of an update check into feedback: an error text, a fixed notice, or a
 * confirmation dialog whose positive button hands the download details to
 * UpdateDownloadClickListener. Manifest fields are read one at a time, with a default for any that
 * is absent. When flag is set, every path except the dialog returns without showing anything. Any
 * kind other than 0 leaves the switch and does nothing.
 */
package cn.pelredex.dmr;

import android.app.Activity;
import android.app.AlertDialog;

import cn.pelredex.nrl.AppUpdater;
import cn.pelredex.nrl.UpdateDownloadClickListener;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Dispatches on kind: 0 shows an update-check result. kind must match the objects passed in,
 * because the branch casts target, payload and callback without checks.
 */
public final class UpdateCheckResultTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    /**
     * For kind 0 this carries the error text used when payload is null, and it is cast to String
     * rather than invoked.
     */
    public final Object callback;
    public final boolean flag;

    public UpdateCheckResultTask(Object target, Object payload, Object callback, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.callback = callback;
        this.flag = flag;
    }

   @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Update-check result: payload is the parsed manifest, or null with an error text in callback
                AppUpdater host = (AppUpdater) target;
                JsonObject root = (JsonObject) payload;
                boolean silent = flag;
                if (root == null) {
                    if (!silent) {
                        // A null callback does not throw here; string concatenation appends the
                        // text null.
                        host.showError("\u68c0\u67e5\u66f4\u65b0\u5931\u8d25\uff1a" + (String) callback);
                    }
                } else {
                    Map<String, JsonElement> members = root.asMap();
                    // A missing versionCode defaults to 0, which takes the no-dialog branch below.
                    // Gson's getAsInt throws if the member is present but not numeric.
                    int versionCode = members.containsKey("versionCode") ? root.get("versionCode").getAsInt() : 0;
                    String versionName;
                    if (members.containsKey("versionName")) {
                        versionName = root.get("versionName").getAsString();
                    } else {
                        // With no versionName, the code stands in as text: for example,
                        // versionCode 5 puts 5 in the dialog title.
                        versionName = String.valueOf(versionCode);
                    }
                    String notes = "";
                    String apkUrl;
                    if (members.containsKey("apkUrl")) {
                        apkUrl = root.get("apkUrl").getAsString();
                    } else {
                        apkUrl = "";
                    }
                    String sha256 = members.containsKey("sha256") ? root.get("sha256").getAsString() : "";
                    // When size is absent, -1 is the value passed on to the download listener.
                    long size = members.containsKey("size") ? root.get("size").getAsLong() : -1L;
                    if (members.containsKey("notes")) {
                        notes = root.get("notes").getAsString();
                    }
                    String message;
                    // Example: versionCode 2 with silent true returns with nothing shown, while
                    // versionCode 3 with a non-empty apkUrl goes on to the dialog.
                    if (versionCode <= 2) {
                        if (silent) {
                            return;
                        }
                        message = "\u5f53\u524d\u5df2\u662f\u6700\u65b0\u7248\u672c 1.0.1-OVERSEAS";
                    } else {
                        if (!apkUrl.isEmpty()) {
                            String header = "\u5f53\u524d\u7248\u672c\uff1a1.0.1-OVERSEAS\uff082\uff09\n\u6700\u65b0\u7248\u672c\uff1a"
                                    + versionName + "\uff08" + versionCode + "\uff09\n";
                            // The notes section sits between the header and the closing question
                            // only when notes is non-empty; otherwise the question follows the
                            // header directly.
                            String dialogMessage = (notes != null && notes.length() > 0
                                    ? header + "\n\u66f4\u65b0\u5185\u5bb9\uff1a\n" + notes + "\n" : header)
                                    + "\n\u662f\u5426\u73b0\u5728\u4e0b\u8f7d\u5e76\u5b89\u88c5\uff1f";
                            Activity activity = host.activity;
                            // If the activity is finishing or destroyed, the task returns without
                            // any message, whether silent or not.
                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                try {
                                    new AlertDialog.Builder(activity).setTitle("\u53d1\u73b0\u65b0\u7248\u672c " + versionName)
                                            .setMessage(dialogMessage).setNegativeButton("\u4ee5\u540e\u518d\u8bf4", null)
                                            .setPositiveButton("\u4e0b\u8f7d\u5e76\u5b89\u88c5",
                                            new UpdateDownloadClickListener(host, apkUrl, sha256, size, versionCode)).show();
                                    return;
                                } catch (Throwable ignored) {
                                    return;
                                }
                            }
                            return;
                        }
                        // Reached only when versionCode is above 2 and apkUrl is empty.
                        if (silent) {
                            return;
                        }
                        message = "\u6700\u65b0\u7248\u672c\u7f3a\u5c11\u4e0b\u8f7d\u5730\u5740";
                    }
                    host.showError(message);
                }
                return;
            }
        }
    }
}
