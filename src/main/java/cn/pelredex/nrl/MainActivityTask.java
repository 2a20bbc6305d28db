package cn.pelredex.nrl;

/**
 * Runs one of 29 MainActivity static methods, chosen by taskId, so a single Runnable class serves
 * every posted action. The id is fixed when the task is built.
 */
public final class MainActivityTask implements Runnable {
    public final int taskId;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Ids 0 to 28 each select one target. Any other value, negatives included, falls to the
        // default and runs P1 rather than failing. Callers pick the target by number, so add new
        // targets under fresh numbers and leave existing numbers as they are.
        switch (taskId) {
            case 0:
                MainActivity.p(activity);
                break;
            case 1:
                MainActivity.R0(activity);
                break;
            case 2:
                MainActivity.G1(activity);
                break;
            case 3:
                MainActivity.B(activity);
                break;
            case 4:
                MainActivity.f3(activity);
                break;
            case 5:
                MainActivity.e4(activity);
                break;
            case 6:
                MainActivity.z0(activity);
                break;
            case 7:
                MainActivity.Q4(activity);
                break;
            case 8:
                MainActivity.o2(activity);
                break;
            case 9:
                MainActivity.b(activity);
                break;
            case 10:
                MainActivity.l3(activity);
                break;
            case 11:
                MainActivity.C2(activity);
                break;
            case 12:
                MainActivity.T(activity);
                break;
            case 13:
                MainActivity.f1(activity);
                break;
            case 14:
                MainActivity.p4(activity);
                break;
            case 15:
                MainActivity.X1(activity);
                break;
            case 16:
                MainActivity.k1(activity);
                break;
            case 17:
                MainActivity.r3(activity);
                break;
            case 18:
                MainActivity.l2(activity);
                break;
            case 19:
                MainActivity.Q3(activity);
                break;
            case 20:
                MainActivity.k3(activity);
                break;
            case 21:
                MainActivity.j2(activity);
                break;
            case 22:
                MainActivity.J4(activity);
                break;
            case 23:
                MainActivity.y4(activity);
                break;
            case 24:
                MainActivity.I1(activity);
                break;
            case 25:
                MainActivity.P0(activity);
                break;
            case 26:
                MainActivity.R(activity);
                break;
            case 27:
                MainActivity.O(activity);
                break;
            case 28:
                MainActivity.e2(activity);
                break;
            default:
                MainActivity.P1(activity);
                break;
        }
    }
}
