/*
 * Holds a MainActivity, a button index, an enabled flag and a string value set at construction.
 * Each click forwards them, with the clicked view, to MainActivity.onActionClick.
 */
package cn.pelredex.nrl;

import android.view.View;

/** 按钮的点击监听实现。 */
public final class ActionClickListener implements View.OnClickListener {
  public final MainActivity activity;
  public final boolean enabled;
  public final String value;
  public final int index;

  public ActionClickListener(MainActivity activity, int index, boolean enabled, String value) {
    this.activity = activity;
    this.enabled = enabled;
    this.value = value;
    this.index = index;
  }

  @Override
  public void onClick(View v) {
    MainActivity.onActionClick(activity, enabled, value, index, v);
  }
}
