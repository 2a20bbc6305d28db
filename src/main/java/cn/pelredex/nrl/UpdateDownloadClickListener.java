/*
 * Starts an app update download when the user confirms the update dialog. It picks a target file
 * under the cache directory's "upgrade" folder and shows a progress dialog that cannot be
 * cancelled by back-press. It then hands the file, expected size, checksum, version code, status
 * text and dialog to an InstallTask running on its own thread.
 */
package cn.pelredex.nrl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

public final class UpdateDownloadClickListener implements DialogInterface.OnClickListener {
    public final AppUpdater owner;
    public final String url;
    public final String checksum;
    public final long totalSize;
    public final int versionCode;
    public UpdateDownloadClickListener(AppUpdater owner, String url, String checksum, long totalSize, int versionCode) {
        this.owner = owner; this.url = url; this.checksum = checksum; this.totalSize = totalSize; this.versionCode = versionCode;
    }
    @Override public final void onClick(DialogInterface d, int w) {
        AppUpdater m = this.owner;
        Context ctx = m.activity;
        File dir = new File(ctx.getCacheDir(), "upgrade");
        // The download is abandoned with an error if the folder is missing and cannot be created.
        if (!dir.exists() && !dir.mkdirs()) { m.showError("无法创建下载目录"); return; }
        String fn = url.substring(url.lastIndexOf('/') + 1);
        if (!fn.toLowerCase(Locale.US).endsWith(".apk")) fn = "ARCH-update.apk";
        final File out = new File(dir, fn);

        final TextView status = new TextView(ctx);
        status.setPadding(48, 40, 48, 40);
        status.setTextSize(15);
        status.setText("正在下载… 0%");
        // The dialog is shown before the thread starts, so the status view already exists when
        // InstallTask receives it.
        final AlertDialog prog = new AlertDialog.Builder(ctx)
            .setTitle("正在下载新版本").setView(status).setCancelable(false)
            .setNegativeButton("取消", new NoOpDialogClickListener())
            .create();
        prog.show();
        InstallTask downloadTask = new InstallTask(m, url, out, totalSize, status, checksum, versionCode, prog);
        new Thread(downloadTask, "arch-update-dl").start();
    }
}
