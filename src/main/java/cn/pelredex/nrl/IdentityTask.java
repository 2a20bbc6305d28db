package cn.pelredex.nrl;

import android.app.Activity;

import org.json.JSONObject;

/** 身份页的注册保存和备份恢复动作。 */
public final class IdentityTask implements Runnable {
  public final IdentityActivity activity;
  public final String identity;
  public final int type;
  public final int channel;
  public final String nickname;
  public final String number;
  public final int flags;
  public final JSONObject extra;
  public final int mode;

  /**
   * This parameter order (extra second) selects mode 1, restoring from a backup.
   */
  public IdentityTask(IdentityActivity activity, JSONObject extra, String identity, int type, int channel, String nickname, String number, int flags) {
    mode = 1;
    this.activity = activity;
    this.extra = extra;
    this.identity = identity;
    this.type = type;
    this.channel = channel;
    this.nickname = nickname;
    this.number = number;
    this.flags = flags;
  }

  /**
   * This parameter order (extra last) selects mode 0, registering and saving.
   */
  public IdentityTask(IdentityActivity activity, String identity, int type, int channel, String nickname, String number, int flags, JSONObject extra) {
    mode = 0;
    this.activity = activity;
    this.identity = identity;
    this.type = type;
    this.channel = channel;
    this.nickname = nickname;
    this.number = number;
    this.flags = flags;
    this.extra = extra;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0 -> {
        // Channel is forced to 0 when type is 0 or less; restoreAccount is then given the same
        // values.
        activity.account.saveIdentity(identity, type, type > 0 ? channel : 0, nickname, number, flags);
        if (extra != null) {
          activity.restoreAccount(extra, identity, type, type > 0 ? channel : 0, nickname, number, flags);
        }
        activity.saveSettings();
        activity.statusView.setText("状态: 已注册并保存");
        activity.statusView.setTextColor(activity.borderColor);
        activity.showToast("身份已注册并保存");
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
      }
      default -> {
        // Unlike mode 0, channel is passed through unchanged whatever the type.
        activity.restoreAccount(extra, identity, type, channel, nickname, number, flags);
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
