/*
 * Makes the given activity's window appear over the lock screen.
 */
package cn.pelredex.nrl;

public abstract class ActivityWindowHelper {
  public static void showOverLockScreen(MainActivity activity) {
    activity.setShowWhenLocked(true);
  }
}
