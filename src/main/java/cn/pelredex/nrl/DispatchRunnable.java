/*
 * Packs a target, six object or int arguments and a kind code into one Runnable so a call can be
 * posted and run later. The run method casts the stored fields back to their expected types, so a
 * wrongly typed argument fails with ClassCastException only when run executes, not at
 * construction.
 */
package cn.pelredex.nrl;

import android.widget.Button;

import org.json.JSONArray;

/**
 * Kind 0 delivers a list result to MainActivity.
 */
public final class DispatchRunnable implements Runnable {
  public final int kind;

  public final Object arg3;
  public final Object arg4;

  public final Object target;
  public final Object arg1;
  public final Object arg2;
  public final int intArg1;
  public final int intArg2;

  public DispatchRunnable(Object target, Object arg1, Object arg2, int intArg1, int intArg2, Object arg3, Object arg4, int kind) {
    this.kind = kind;
    this.target = target;
    this.arg1 = arg1;
    this.arg2 = arg2;
    this.intArg1 = intArg1;
    this.intArg2 = intArg2;
    this.arg3 = arg3;
    this.arg4 = arg4;
  }

  @Override
  public final void run() {
    // Any kind other than 0 makes run return without doing anything.
    switch (kind) {
      case 0: {
        MainActivity.handleListResult((MainActivity) target, (JSONArray) arg1, (String) arg2, intArg1, intArg2, (String) arg3, (Button) arg4);
        return;
      }
    }
  }
}
