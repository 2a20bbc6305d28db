/*
 * Carries one status report to be run later, in one of two modes fixed by the constructor. Mode 0
 * holds a MainActivity and only hands it the text through showStatusMessage. Mode 1 holds
 * RadioActions and applies a connection report to its activity: it drops reports from other
 * sessions, classes the status as connected, connecting or anything else, then updates busy state,
 * status text, member list, indicators and controls through MainActivity's static helpers. For
 * status 3 with auto-reconnect on, it either stops on an account or room error or queues one retry
 * after 2.5 s.
 */
package cn.pelredex.nrl;

import java.util.Collections;

public final class StatusRunnable implements Runnable {
  // 0: status report for the activity, otherwise: status report for the radio actions
  public final int what;
  public final Object owner;
  public final int sessionId;
  public final int status;
  public final String text;

  /**
   * In mode 0 only text is used when run; sessionId and status are stored but never read.
   */
  public StatusRunnable(final MainActivity activity, final int sessionId, final String text, final int status) {
    this.what = 0;
    this.owner = activity;
    this.sessionId = sessionId;
    this.text = text;
    this.status = status;
  }

  /**
   * The argument order differs from the other constructor, which is what tells the two overloads
   * apart.
   */
  public StatusRunnable(final int sessionId, final int status, final RadioActions actions, final String text) {
    this.what = 1;
    this.owner = actions;
    this.sessionId = sessionId;
    this.status = status;
    this.text = text;
  }

  @Override
  public void run() {
    if (this.what != 0) {
      final RadioActions radio = (RadioActions) this.owner;
      final int status = this.status;
      final String detail = this.text;
      // Ignore reports that belong to an older session
      if (this.sessionId != MainActivity.getSessionId(radio.activity)) {
        return;
      }

      // Only status 1 counts as connected, and status 0 counts as connecting only with the exact
      // detail "connecting". Any other combination, such as status 0 with other text, takes the
      // disconnected path.
      final boolean connected = status == 1;
      final boolean connecting = status == 0
          && "connecting".equals(detail);

      if (connected) {
        MainActivity.runOnUi(radio.activity, new ServiceActionTask(radio, 1));
        MainActivity.setBusy(radio.activity, false);
        // The hold time is set 2500 ms past the moment of connecting.
        MainActivity.setHoldUntil(radio.activity, System.currentTimeMillis() + 2500L);
      } else if (connecting) {
        MainActivity.setBusy(radio.activity, true);
        MainActivity.disconnectAll(radio.activity);
      } else {
        MainActivity.runOnUi(radio.activity, new ServiceActionTask(radio, 2));
        MainActivity.setBusy(radio.activity, false);
        MainActivity.setRetryCount(radio.activity, 0);
        MainActivity.stopRetry(radio.activity);
        MainActivity.cancelPending(radio.activity);
        // A null network type is handled the same as "network".
        if (MainActivity.getNetworkType(radio.activity) == null
            || "network".equals(MainActivity.getNetworkType(radio.activity))) {
          MainActivity.clearNetworkState(radio.activity);
          MainActivity.restartNetwork(radio.activity);
        }
        MainActivity.updateIndicators(radio.activity);
        if (MainActivity.isDuplexCall(radio.activity)
            || MainActivity.isSimplexCall(radio.activity)
            || MainActivity.isGroupCall(radio.activity)) {
          MainActivity.showSessionBanner(radio.activity);
        }
        MainActivity.refreshUi(radio.activity);
      }

      // The label text is rebuilt only when a status label exists; the updates below run either
      // way.
      if (MainActivity.getStatusLabel(radio.activity) != null) {
        final StringBuilder title;
        if (connected) {
          title = new StringBuilder("\u72b6\u6001: ");
          if (MainActivity.isDuplexCall(radio.activity)) {
            title.append("\u53cc\u5de5\u901a\u8bdd\u4e2d \u00b7 ")
                .append(MainActivity.getDuplexPeer(radio.activity))
                .append(" \u00b7 \u70b9\u51fb\u7ed3\u675f");
          } else {
            title.append("\u5df2\u8fde\u63a5 \u00b7 ")
                .append(MainActivity.getCallsign(radio.activity))
                .append(" \u00b7 \u70b9\u51fb\u65ad\u5f00");
          }
        } else if (connecting) {
          title = new StringBuilder("\u72b6\u6001: ");
          title.append("\u6b63\u5728\u8fde\u63a5 \u00b7 ")
              .append(MainActivity.getCallsign(radio.activity));
        } else {
          title = new StringBuilder("\u72b6\u6001: ");
          // Disconnected reports show detail as given; a null detail is appended as the text
          // "null".
          title.append(detail);
        }
        MainActivity.setStatusText(radio.activity, title.toString());
      }

      MainActivity.setTalking(radio.activity, connected || connecting);
      if (!connected && !connecting) {
        // Members are cleared only when the report is neither connected nor connecting.
        MainActivity.setMembers(radio.activity, Collections.emptyList());
      }
      MainActivity.updateSignal(radio.activity);
      MainActivity.updateFooter(radio.activity);
      MainActivity.updateControls(radio.activity);

      if (!connected && !connecting
          && status == 3
          && MainActivity.isAutoReconnectEnabled(radio.activity)) {
        // If detail contains "account/password" or "room unavailable", reconnecting ends and that
        // substring chooses which toast to show. Any other detail, or none, schedules a retry.
        if (detail != null
            && (detail.contains("account/password") || detail.contains("room unavailable"))) {
          MainActivity.clearConnectState(radio.activity);
          MainActivity.clearFields(radio.activity);
          MainActivity.stopTransmit(radio.activity);
          MainActivity.showToast(radio.activity, detail.contains("account/password")
              ? "\u8d26\u53f7\u6216\u5bc6\u7801\u9519\u8bef\uff0c\u8bf7\u5230\u300c\u8bbe\u7f6e\u300d\u91cd\u65b0\u4fdd\u5b58"
              : "\u8be5\u9891\u9053\u5f53\u524d\u4e0d\u53ef\u7528\uff0c\u8bf7\u9009\u62e9\u5176\u4ed6\u9891\u9053");
        } else {
          // Removing the previous retry first keeps at most one retry queued through this path,
          // and storing the new task lets a later report cancel it.
          final Runnable old = MainActivity.getRetryTask(radio.activity);
          if (old != null) {
            MainActivity.getUiHandler(radio.activity).removeCallbacks(old);
          }
          MainActivity.setRetryTask(radio.activity, new ServiceActionTask(radio, 3));
          MainActivity.getUiHandler(radio.activity)
              .postDelayed(MainActivity.getRetryTask(radio.activity), 2500L);
        }
      }
      // Mode 1 ends here, so the mode-0 message below never runs for radio reports.
      return;
    }

    MainActivity.showStatusMessage((MainActivity) this.owner, this.text);
  }
}
