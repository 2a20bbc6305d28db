/*
 * Wraps one of five static MainActivity calls as a Runnable so it can be posted and run later. The
 * constructors capture an activity, a number, a string and a mode, and run uses the mode to pick
 * the method, passing number, activity and value in that order.
 */
package cn.pelredex.nrl;

public final class ActionRunnable implements Runnable {
    public final MainActivity activity;
    public final int number;
    public final String value;
    public final int mode;

    public ActionRunnable(MainActivity activity, int number, String value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.number = number;
        this.value = value;
    }

    /**
     * Sets mode 3, so an instance built here always calls postValueAt. In this signature the
     * number comes before the activity.
     */
    public ActionRunnable(int number, MainActivity activity, String value) {
        this.mode = 3;
        this.activity = activity;
        this.value = value;
        this.number = number;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.applyValueAt(this.number, this.activity, this.value);
                break;
            case 1:
                MainActivity.showValueAt(this.number, this.activity, this.value);
                break;
            case 2:
                MainActivity.setValueAt(this.number, this.activity, this.value);
                break;
            case 3:
                MainActivity.postValueAt(this.number, this.activity, this.value);
                break;
            // A mode outside 0 to 3, such as 4 or -1, is not rejected and goes to resetValueAt.
            default:
                MainActivity.resetValueAt(this.number, this.activity, this.value);
                break;
        }
    }
}
