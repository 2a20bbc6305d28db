/*
 * Handles a dialog button click in one of two ways chosen by action: 0 clears dial history through
 * SipPhoneActivity, and any other value opens the settings screen where the app can be allowed to
 * install packages. The owner is cast to the type its branch needs, so an owner of the wrong type
 * throws ClassCastException.
 */
package cn.pelredex.nrl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/** Dialog 固定确认回调：清除重拨历史、打开安装权限设置。 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object owner;
    public DialogClickListener(int action, Object owner) {
        this.action = action;
        this.owner = owner;
    }
    @Override public final void onClick(DialogInterface dialog, int which) {
        // owner depends on action: a SipPhoneActivity for 0, otherwise an AppUpdater whose
        // activity field must be an Activity.
        switch (action) {
            case 0:
                SipPhoneActivity.clearHistoryFromDialog((SipPhoneActivity) owner, dialog, which);
                break;
            default:
                Context a = ((AppUpdater) owner).activity;
                try {
                    Intent intent;
                    // From Android O on, the per-app install-unknown-sources screen is opened for
                    // this package; earlier releases only have the global security settings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + a.getPackageName()));
                    } else {
                        intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                    }
                    // Starting an activity from a context that is not an Activity needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    if (!(a instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    a.startActivity(intent);
                } catch (Throwable t) {
                    // If the first screen cannot be opened, the general application settings list
                    // is tried instead; a second failure is swallowed, so the click may do
                    // nothing.
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                        if (!(a instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        a.startActivity(intent);
                    } catch (Throwable ignore) {}
                }
                break;
        }
    }
}
