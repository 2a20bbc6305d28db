/*
 * As a Runnable, downloads an update package and accepts it only after two checks. First, its
 * SHA-256 must match a 64-character expected hash, ignoring case and surrounding spaces. Second,
 * the archive must carry this app's package name and exactly the expected version code, which must
 * be above 2. A failed check deletes the file. Success and every Exception both end as a
 * UiTasks.InstallResult posted to the main handler, with a null message on success.
 */
package cn.pelredex.nrl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.widget.TextView;

import java.io.File;

public final class InstallTask implements Runnable {
    public final AppUpdater installer;
    public final String url;
    public final File apkFile;
    public final long size;
    public final TextView progressView;
    public final String expectedSha256;
    public final int expectedVersionCode;
    public final AlertDialog dialog;

    public InstallTask(AppUpdater installer, String url, File apkFile, long size, TextView progressView,
                       String expectedSha256, int expectedVersionCode, AlertDialog dialog) {
        this.installer = installer;
        this.url = url;
        this.apkFile = apkFile;
        this.size = size;
        this.progressView = progressView;
        this.expectedSha256 = expectedSha256;
        this.expectedVersionCode = expectedVersionCode;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        final Activity activity = installer.activity;
        final Handler main = installer.handler;
        try {
            String actualSha = installer.download(url, apkFile, size, progressView);
            // The follow-up progress task is posted only when the download size was known.
            if (size > 0) main.post(new RunnableTask(14, progressView));
            // A missing or malformed expected hash fails as well, so a download is never accepted
            // without a hash match.
            if (expectedSha256 == null || expectedSha256.trim().length() != 64
                    || actualSha == null || !actualSha.equalsIgnoreCase(expectedSha256.trim())) {
                //noinspection ResultOfMethodCallIgnored
                apkFile.delete();
                throw new Exception("安装包校验失败（SHA-256 不一致）");
            }
            PackageInfo pi = activity.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
            // getPackageArchiveInfo returns null for an unreadable archive, which also fails the
            // check.
            boolean versionOk = pi != null && activity.getPackageName().equals(pi.packageName)
                    && pi.versionCode == expectedVersionCode && pi.versionCode > 2;
            if (!versionOk) {
                //noinspection ResultOfMethodCallIgnored
                apkFile.delete();
                throw new Exception("安装包版本不匹配，已拒绝安装");
            }
            main.post(new UiTasks.InstallResult(installer, dialog, null, apkFile, 2));
        } catch (Exception e) {
            // An exception without a message reports its class name, so the result always carries
            // some text.
            final String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            main.post(new UiTasks.InstallResult(installer, dialog, msg, apkFile, 2));
        }
    }
}
