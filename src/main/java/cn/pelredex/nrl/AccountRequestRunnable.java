/*
 * Runs one account request for the identity screen off the UI thread: mode 0 logs in to restore an
 * existing account, and every other mode registers or saves one. Each branch builds a JSON body
 * from the captured form values and sends it through IdentityActivity.callAccountApi. The result
 * goes back to the UI thread in an IdentityTask, or the exception in a FailureRunnable. The
 * FailureRunnable carries mode 0 or 1 to match the request, so the message fits the action.
 */
package cn.pelredex.nrl;

import org.json.JSONObject;

public final class AccountRequestRunnable implements Runnable {
    /**
     * 0 selects the login branch and any other value falls to register; IdentityClickListener
     * passes 0 for restore and 1 for register.
     */
    public final int mode;
    public final IdentityActivity activity;
    public final String callsign;
    public final int dmrId;
    public final int essid;
    public final String password;
    public final String bmPassword;
    public final int nxdnId;

    public AccountRequestRunnable(IdentityActivity activity, String callsign, int dmrId, int essid, String password, String bmPassword, int nxdnId, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.callsign = callsign;
        this.dmrId = dmrId;
        this.essid = essid;
        this.password = password;
        this.bmPassword = bmPassword;
        this.nxdnId = nxdnId;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                String callsign = this.callsign;
                int dmrId = this.dmrId;
                int essid = this.essid;
                String password = this.password;
                String bmPassword = this.bmPassword;
                int nxdnId = this.nxdnId;
                IdentityActivity activity = this.activity;
                // Throws NullPointerException here, before the try, when activity is null, so in
                // that case no FailureRunnable is posted.
                activity.getClass();
                try {
                    JSONObject json = new JSONObject();
                    json.put("callsign", callsign);
                    json.put("dmrId", dmrId);
                    json.put("essid", essid);
                    json.put("password", password);
                    // A response with no account object becomes an exception, so a login always
                    // ends in either an IdentityTask with a real account or FailureRunnable mode
                    // 0.
                    JSONObject account = IdentityActivity.callAccountApi("login", json).optJSONObject("account");
                    if (account == null) {
                        throw new Exception("服务器没有返回账号资料");
                    }
                    activity.runOnUiThread(new IdentityTask(activity, account, callsign, dmrId, essid, password, bmPassword, nxdnId));
                } catch (Exception e) {
                    activity.runOnUiThread(new FailureRunnable(activity, e, 0));
                }
                return;
            default:
                String callsign2 = this.callsign;
                int dmrId2 = this.dmrId;
                String password2 = this.password;
                String bmPassword2 = this.bmPassword;
                int nxdnId2 = this.nxdnId;
                IdentityActivity activity2 = this.activity;
                activity2.getClass();
                try {
                    JSONObject json = new JSONObject();
                    json.put("callsign", callsign2);
                    json.put("dmrId", dmrId2);
                    // The ESSID is sent as 0 whenever dmrId is 0 or less; e.g. dmrId 0 with essid
                    // 5 sends 0, while the IdentityTask below still receives the unmodified
                    // this.essid.
                    json.put("essid", dmrId2 <= 0 ? 0 : this.essid);
                    json.put("password", password2);
                    json.put("bmPassword", bmPassword2);
                    json.put("nxdnId", nxdnId2);
                    // Unlike login, a missing "account" object is not an error here. account may
                    // be null.
                    JSONObject account = IdentityActivity.callAccountApi("register", json).optJSONObject("account");
                    // This IdentityTask constructor takes account as its last argument, unlike the
                    // login branch, which passes it second.
                    activity2.runOnUiThread(new IdentityTask(activity2, callsign2, dmrId2, this.essid, password2, bmPassword2, nxdnId2, account));
                } catch (Exception e) {
                    activity2.runOnUiThread(new FailureRunnable(activity2, e, 1));
                }
                return;
        }
    }
}
