package cn.pelredex.nrl;

import android.content.Intent;
import android.view.KeyEvent;

/** Reads the KeyEvent extra with the typed getter (API 33+). */
public final class KeyEventExtras {
  private KeyEventExtras() {}

  public static KeyEvent getKeyEvent(Intent intent) {
    return intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class);
  }
}
