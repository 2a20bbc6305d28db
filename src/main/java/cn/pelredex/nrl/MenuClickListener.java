/*
 * Click listener holding a menu index and its MainActivity. Each click dispatches by index to one
 * of MainActivity's static menu handlers, and most of them also receive the clicked view.
 */
package cn.pelredex.nrl;

import android.view.View;

/** MainActivity 中按钮的点击监听实现。 */
public final class MenuClickListener implements View.OnClickListener {
  public final int index;
  public final MainActivity activity;

  public MenuClickListener(MainActivity activity, int index) {
    this.index = index;
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    // Indexes 0 to 7 each map to their own handler; any other value goes to onExitMenuClick.
    switch (index) {
      case 0 -> MainActivity.onIdentityMenuClick(activity, v);
      // Indexes 1 and 5 call handlers that take only the activity, not the view.
      case 1 -> MainActivity.showGeneralSettings(activity);
      case 2 -> MainActivity.onAudioMenuClick(activity, v);
      case 3 -> MainActivity.onNrlMenuClick(activity, v);
      case 4 -> MainActivity.onPttMenuClick(activity, v);
      case 5 -> MainActivity.showAprsDialog(activity);
      case 6 -> MainActivity.onSipPhoneMenuClick(activity, v);
      case 7 -> MainActivity.onUpdateCheckMenuClick(activity, v);
      default -> MainActivity.onExitMenuClick(activity, v);
    }
  }
}
