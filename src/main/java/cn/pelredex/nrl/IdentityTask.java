package cn.pelredex.nrl;

import android.app.Activity;

import org.json.JSONObject;

/** 身份页的注册保存和备份恢复动作。 */
public final class IdentityTask implements Runnable {
  public final IdentityActivity activity;
  public final String callsign;
  public final int dmrId;
  public final int essid;
  public final String password;
  public final String bmPassword;
  public final int nxdnId;
  public final JSONObject account;
  public final int mode;

  /**
   * This parameter order (account second) selects mode 1, restoring from a backup.
   */
  public IdentityTask(IdentityActivity activity, JSONObject account, String callsign, int dmrId, int essid, String password, String bmPassword, int nxdnId) {
    mode = 1;
    this.activity = activity;
    this.account = account;
    this.callsign = callsign;
    this.dmrId = dmrId;
    this.essid = essid;
    this.password = password;
    this.bmPassword = bmPassword;
    this.nxdnId = nxdnId;
  }

  /**
   * This parameter order (account last) selects mode 0, registering and saving.
   */
  public IdentityTask(IdentityActivity activity, String callsign, int dmrId, int essid, String password, String bmPassword, int nxdnId, JSONObject account) {
    mode = 0;
    this.activity = activity;
    this.callsign = callsign;
    this.dmrId = dmrId;
    this.essid = essid;
    this.password = password;
    this.bmPassword = bmPassword;
    this.nxdnId = nxdnId;
    this.account = account;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0 -> {
        // ESSID is forced to 0 when dmrId is 0 or less; restoreAccount is then given the same
        // values.
        activity.settings.saveIdentity(callsign, dmrId, dmrId > 0 ? essid : 0, password, bmPassword, nxdnId);
        if (account != null) {
          activity.restoreAccount(account, callsign, dmrId, dmrId > 0 ? essid : 0, password, bmPassword, nxdnId);
        }
        activity.saveSettings();
        activity.statusView.setText("状态: 已注册并保存");
        activity.statusView.setTextColor(activity.borderColor);
        activity.showToast("身份已注册并保存");
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
      }
      default -> {
        // Unlike mode 0, essid is passed through unchanged whatever the dmrId.
        activity.restoreAccount(account, callsign, dmrId, essid, password, bmPassword, nxdnId);
        activity.saveSettings();
        activity.statusView.setText("状态: 恢复成功，身份已保存");
        activity.statusView.setTextColor(activity.borderColor);
        activity.showToast("已恢复注册身份");
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
      }
    }
  }
}
