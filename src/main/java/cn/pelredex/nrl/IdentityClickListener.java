/*
 * Handles the identity screen's buttons by action: 0 closes the screen, 1 registers or saves, 2
 * restores an existing identity, and 3 and every other value save login details for the 860 and
 * 46020 servers. Register and restore first validate the form, then read and normalize the fields
 * on the UI thread. They show a pending status and start a named thread running
 * AccountRequestRunnable with mode 1 or 0, which posts its result back to the UI thread.
 */
package cn.pelredex.nrl;

import android.view.View;

import java.util.Locale;

public final class IdentityClickListener implements View.OnClickListener {
    public final int action;
    public final IdentityActivity activity;

    public IdentityClickListener(IdentityActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        IdentityActivity activity = this.activity;
        switch (action) {
            case 0: {
                activity.finish();
                return;
            }
            case 1: {
                IdentityActivity owner = this.activity;
                if (owner.validateInputs(false)) {
                    // Upper-casing with Locale.US gives the same callsign on any device language,
                    // e.g. a Turkish locale would otherwise map i to a dotted capital.
                    String callsign = IdentityActivity.textOf(owner.callsignInput).toUpperCase(Locale.US);
                    int dmrId = IdentityActivity.parseIntOrZero(IdentityActivity.textOf(owner.dmrIdInput));
                    // The ESSID is clamped to 0..99; e.g. 150 becomes 99 and -3 becomes 0.
                    int essid = Math.max(0, Math.min(99, IdentityActivity.parseIntOrZero(IdentityActivity.textOf(owner.essidInput))));
                    int nxdnId = IdentityActivity.parseIntOrZero(IdentityActivity.textOf(owner.nxdnIdInput));
                    String password = IdentityActivity.textOf(owner.serverPasswordInput);
                    String bmPassword = IdentityActivity.textOf(owner.bmPasswordInput);
                    owner.statusView.setText("状态: 正在注册 / 保存…");
                    owner.statusView.setTextColor(owner.buttonColor);
                    // The request runs on its own thread so the click returns at once; the pending
                    // status stays until the result is posted back.
                    new Thread(new AccountRequestRunnable(owner, callsign, dmrId, essid, password, bmPassword, nxdnId, 1), "identity-register").start();
                }
                return;
            }
            case 2: {
                IdentityActivity owner = this.activity;
                if (owner.validateInputs(true)) {
                    String callsign = IdentityActivity.textOf(owner.callsignInput).toUpperCase(Locale.US);
                    int dmrId = IdentityActivity.parseIntOrZero(IdentityActivity.textOf(owner.dmrIdInput));
                    int essid = Math.max(0, Math.min(99, IdentityActivity.parseIntOrZero(IdentityActivity.textOf(owner.essidInput))));
                    String password = IdentityActivity.textOf(owner.serverPasswordInput);
                    String bmPassword = IdentityActivity.textOf(owner.bmPasswordInput);
                    int nxdnId = IdentityActivity.parseIntOrZero(IdentityActivity.textOf(owner.nxdnIdInput));
                    owner.statusView.setText("状态: 正在恢复已注册身份…");
                    owner.statusView.setTextColor(owner.buttonColor);
                    // The same fields as for register, sent with mode 0 so AccountRequestRunnable
                    // performs the login request instead.
                    new Thread(new AccountRequestRunnable(owner, callsign, dmrId, essid, password, bmPassword, nxdnId, 0), "identity-restore").start();
                }
                return;
            }
            case 3:
                // Settings are saved only when validateServerLogin accepts this server's ID, ESSID
                // and password fields; otherwise nothing is written.
                if (activity.validateServerLogin("860", activity.dmr860IdInput, activity.dmr860EssidInput, activity.dmr860PasswordInput)) {
                    activity.saveSettings();
                    activity.showToast("860 国服登录信息已保存");
                }
                return;
            // Every action other than 0 to 3 lands here and saves the 46020 login.
            default:
                if (activity.validateServerLogin("46020", activity.dmr46020IdInput, activity.dmr46020EssidInput, activity.dmr46020PasswordInput)) {
                    activity.saveSettings();
                    activity.showToast("46020 广州登录信息已保存");
                }
                return;
        }
    }
}
