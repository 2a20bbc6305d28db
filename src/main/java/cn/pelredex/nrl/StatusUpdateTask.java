package cn.pelredex.nrl;

/** The outcome of an NRL registration on the registration screen's status line and as a toast. */
public final class StatusUpdateTask implements Runnable {
    public final NrlRegisterActivity activity;
    public final String text;
    public final boolean success;
    public final int kind;

    public StatusUpdateTask(NrlRegisterActivity activity, String text, boolean success, int kind) {
        this.activity = activity;
        this.text = text;
        this.success = success;
        this.kind = kind;
    }

    @Override
    public void run() {
        activity.statusView.setText(text);
        activity.statusView.setTextColor(success ? MainActivity.getActiveColor() : 0xFFD93025);
        activity.showToast(text);
    }
}
