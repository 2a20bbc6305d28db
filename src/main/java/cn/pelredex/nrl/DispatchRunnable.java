package cn.pelredex.nrl;

import android.widget.Button;

import org.json.JSONArray;

/**
 * Runs one of two actions chosen by kind: 0 delivers a list result to MainActivity, and any other
 * value takes the default path.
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

  /**
   * What each object and int slot holds depends on kind.
   */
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
    switch (kind) {
      case 0: {
        MainActivity.handleListResult((MainActivity) target, (JSONArray) arg1, (String) arg2, intArg1, intArg2, (String) arg3, (Button) arg4);
        return;
      }
      default: {
        q0.k1 kernel = (q0.k1) target;
        A.k_2 instance = kernel.c;
        q0.u0_2 capability = (q0.u0_2) arg1;
        boolean supported = instance.r(capability);
        // If r reports the capability as unsupported, nothing happens.
        if (supported) {
          q0.x1 parameters = (q0.x1) arg2;
          int invokeId = intArg1;
          boolean rejected;
          q0.B1 result;
          // Non-null parameters are checked with w; otherwise u is given intArg2.
          if (parameters != null) {
            rejected = !instance.w(capability, parameters);
          } else {
            rejected = !instance.u(capability, intArg2);
          }
          // A rejection reports result -4 for this invokeId and does not call the callback.
          if (rejected) {
            result = new q0.B1(-4);
            q0.k1.x1(capability, invokeId, result);
          } else {
            q0.j1 callback = (q0.j1) arg3;
            q0.E0_2 context = (q0.E0_2) arg4;
            callback.h(context, capability, invokeId);
          }
        }
      }
    }
  }
}
