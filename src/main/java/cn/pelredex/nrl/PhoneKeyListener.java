/*
 * Routes key events from one view to one of SipPhoneActivity's static handlers, passing along the
 * activity and the view fixed at construction.
 */
package cn.pelredex.nrl;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class PhoneKeyListener implements View.OnKeyListener {
  // 0: the view is a LinearLayout, otherwise an EditText
  public final int what;
  public final SipPhoneActivity activity;
  public final View view;

  public PhoneKeyListener(final SipPhoneActivity activity, final View view, final int what) {
    this.what = what;
    this.activity = activity;
    this.view = view;
  }

  @Override
  public boolean onKey(final View source, final int keyCode, final KeyEvent event) {
    // The cast follows what, so a view of the other type here fails with ClassCastException.
    if (this.what != 0) {
      return SipPhoneActivity.fieldKeyEvent(this.activity, (EditText) this.view, source, keyCode, event);
    }
    return SipPhoneActivity.historyKeyEvent(this.activity, (LinearLayout) this.view, source, keyCode, event);
  }
}
