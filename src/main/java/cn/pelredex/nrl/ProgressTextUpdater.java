/*
 * Sets a TextView to a download progress label, showing the percent when it is zero or more and
 * otherwise the downloaded size in whole kilobytes.
 */
package cn.pelredex.nrl;

import android.widget.TextView;

public final class ProgressTextUpdater implements Runnable {
    public final TextView textView;
    public final int percent;
    public final long bytesDownloaded;

    public ProgressTextUpdater(TextView textView, int percent, long bytesDownloaded) {
        this.textView = textView;
        this.percent = percent;
        this.bytesDownloaded = bytesDownloaded;
    }

    @Override
    public final void run() {
        String text;
        int p = this.percent;
        if (p >= 0) {
            text = "正在下载… " + p + "%";
        } else {
            // Integer division rounds down: 1500 bytes shows 1 KB.
            text = "正在下载… " + (this.bytesDownloaded / 1024L) + " KB";
        }
        this.textView.setText(text);
    }
}
