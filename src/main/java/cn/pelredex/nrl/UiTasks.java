/*
 * Holds the main-thread Runnable that ends an update download. It is built with either an error
 * text or the downloaded APK file. From those it picks one of three outcomes: show the error, ask
 * for install permission, or open the installer.
 */
package cn.pelredex.nrl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;

import java.io.File;

/** Main-thread steps of the update flow. */
public final class UiTasks {
    private UiTasks() {
    }

    /**
     * The end of a download: closes the progress dialog, then shows the error, asks for the
     * install-unknown-apps permission, or hands the verified APK to the package installer.
     */
    public static final class InstallResult implements Runnable {
        public final AppUpdater wrapper;
        public final AlertDialog dialog;
        public final String error;
        public final File apk;

        /**
         * kind is accepted here but not stored.
         */
        public InstallResult(AppUpdater wrapper, AlertDialog dialog, String error, File apk, int kind) {
            this.wrapper = wrapper;
            this.dialog = dialog;
            this.error = error;
            this.apk = apk;
        }

        @Override
        public void run() {
            // Dismisses only a dialog still on screen, so a dialog the user already closed is left
            // alone.
            if (dialog.isShowing()) dialog.dismiss();
            Activity activity = wrapper.activity;
            if (error != null) {
                wrapper.showError("更新失败：" + error);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                // On API 26 and later, without the install-unknown-apps grant, the APK is not
                // opened. The positive button goes to DialogClickListener with kind 1, and the
                // user has to check for updates again after granting.
                new AlertDialog.Builder(activity).setTitle("需要安装权限")
                        .setMessage("请允许本应用安装未知来源应用，然后再次检查更新。")
                        .setPositiveButton("去设置", new DialogClickListener(1, wrapper))
                        .setNegativeButton("取消", null).show();
            } else {
                try {
                    // The installer gets a content URI from UpdateFileProvider plus a temporary
                    // read grant, because it cannot open the app's cache directory by path.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(UpdateFileProvider.uriFor(activity, apk), "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                } catch (RuntimeException e) {
                    // An ActivityNotFoundException, which is a RuntimeException, lands here when
                    // nothing handles the install intent.
                    wrapper.showError("无法打开安装程序：" + e.getMessage());
                }
            }
        }
    }
}
