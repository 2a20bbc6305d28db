/*
 * Maps the headset hook and play/pause media keys onto the same PTT down and up broadcasts the
 * overlay button uses, relayed through the keep-alive service; other keys keep the default
 * MediaSession handling.
 */
package cn.pelredex.nrl;

import android.content.Intent;
import android.media.session.MediaSession;
import android.view.KeyEvent;

/** Media buttons of the keep-alive service's session: the headset key is a PTT key (kind 0). */
public final class PttMediaCallback extends MediaSession.Callback {
  public final int kind;
  public final ArchKeepAliveService service;

  public PttMediaCallback(int kind, ArchKeepAliveService service) {
    this.kind = kind;
    this.service = service;
  }

  @Override
  public boolean onMediaButtonEvent(Intent intent) {
    final KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
    if (key == null || (key.getKeyCode() != KeyEvent.KEYCODE_HEADSETHOOK && key.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
      return super.onMediaButtonEvent(intent);
    }
    // Holding the key repeats down events, so only the first one (repeat count 0) relays PTT down;
    // release relays up.
    if (key.getAction() == KeyEvent.ACTION_UP) ArchKeepAliveService.relayPtt(service, "cn.pelredex.dmr.OVERLAY_PTT_UP");
    else if (key.getRepeatCount() == 0) ArchKeepAliveService.relayPtt(service, "cn.pelredex.dmr.OVERLAY_PTT_DOWN");
    return true;
  }
}
