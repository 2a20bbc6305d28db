/*
 * Captures an activity, three strings and a number so that one of five static MainActivity entry
 * handlers can run later, picked by mode.
 */
package cn.pelredex.nrl;

public final class MainActivityAction implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String first;
    public final String second;
    public final String third;
    public final int number;

    public MainActivityAction(MainActivity mainActivity, String first, String second, String third, int number, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.first = first;
        this.second = second;
        this.third = third;
        this.number = number;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Modes 0–3 map to the action, edit, update and save handlers, and any other value runs
        // onEntryApply. All five receive the same arguments in the same order.
        switch (this.mode) {
            case 0:
                MainActivity.onEntryAction(this.activity, this.first, this.second, this.third, this.number);
                return;
            case 1:
                MainActivity.onEntryEdit(this.activity, this.first, this.second, this.third, this.number);
                return;
            case 2:
                MainActivity.onEntryUpdate(this.activity, this.first, this.second, this.third, this.number);
                return;
            case 3:
                MainActivity.onEntrySave(this.activity, this.first, this.second, this.third, this.number);
                return;
            default:
                MainActivity.onEntryApply(this.activity, this.first, this.second, this.third, this.number);
                return;
        }
    }
}
