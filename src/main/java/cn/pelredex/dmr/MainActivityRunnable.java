package cn.pelredex.dmr;

import cn.pelredex.nrl.MainActivity;

/**
 * One Runnable type serves many activity tasks. kind 0 to 28 selects runTask0 to runTask28; any
 * other value, negative or above 28, runs runTask29. It holds the activity strongly, so a posted
 * instance that has not yet run keeps the activity reachable.
 */
public final class MainActivityRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainActivity.runTask0(activity);
                return;
            case 1:
                MainActivity.runTask1(activity);
                return;
            case 2:
                MainActivity.runTask2(activity);
                return;
            case 3:
                MainActivity.runTask3(activity);
                return;
            case 4:
                MainActivity.runTask4(activity);
                return;
            case 5:
                MainActivity.runTask5(activity);
                return;
            case 6:
                MainActivity.runTask6(activity);
                return;
            case 7:
                MainActivity.runTask7(activity);
                return;
            case 8:
                MainActivity.runTask8(activity);
                return;
            case 9:
                MainActivity.runTask9(activity);
                return;
            case 10:
                MainActivity.runTask10(activity);
                return;
            case 11:
                MainActivity.runTask11(activity);
                return;
            case 12:
                MainActivity.runTask12(activity);
                return;
            case 13:
                MainActivity.runTask13(activity);
                return;
            case 14:
                MainActivity.runTask14(activity);
                return;
            case 15:
                MainActivity.runTask15(activity);
                return;
            case 16:
                MainActivity.runTask16(activity);
                return;
            case 17:
                MainActivity.runTask17(activity);
                return;
            case 18:
                MainActivity.runTask18(activity);
                return;
            case 19:
                MainActivity.runTask19(activity);
                return;
            case 20:
                MainActivity.runTask20(activity);
                return;
            case 21:
                MainActivity.runTask21(activity);
                return;
            case 22:
                MainActivity.runTask22(activity);
                return;
            case 23:
                MainActivity.runTask23(activity);
                return;
            case 24:
                MainActivity.runTask24(activity);
                return;
            case 25:
                MainActivity.runTask25(activity);
                return;
            case 26:
                MainActivity.runTask26(activity);
                return;
            case 27:
                MainActivity.runTask27(activity);
                return;
            case 28:
                MainActivity.runTask28(activity);
                return;
            // Adding a task means adding a case before default. Renumbering shifts the meaning of
            // every existing caller's kind.
            default:
                MainActivity.runTask29(activity);
        }
    }
}
