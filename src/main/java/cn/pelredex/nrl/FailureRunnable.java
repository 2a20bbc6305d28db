/*
 * Reports a failed account request on the UI thread. It sets a status line and a toast, each built
 * from IdentityActivity.errorMessageOf, with the status in the highlight color. Mode 0 uses the
 * restore wording and every other mode uses the register wording, matching the modes
 * AccountRequestRunnable passes.
 */
package cn.pelredex.nrl;

public final class FailureRunnable implements Runnable {
    public final int mode;
    public final IdentityActivity activity;
    public final Exception error;

    public FailureRunnable(IdentityActivity activity, Exception error, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                activity.statusView.setText("状态: 恢复失败 · ".concat(IdentityActivity.errorMessageOf(error)));
                activity.statusView.setTextColor(activity.highlightColor);
                activity.showToast("恢复失败: ".concat(IdentityActivity.errorMessageOf(error)));
                return;
            default:
                activity.statusView.setText("状态: 注册失败 · ".concat(IdentityActivity.errorMessageOf(error)));
                activity.statusView.setTextColor(activity.highlightColor);
                activity.showToast("注册失败: ".concat(IdentityActivity.errorMessageOf(error)));
                return;
        }
    }
}
