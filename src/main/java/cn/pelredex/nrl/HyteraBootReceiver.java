/*
 * Runs on boot-completed or user-switched broadcasts and applies a series of preference migrations
 * to the "arch" preferences file. It then may start the keep-alive service and the main screen.
 * Most blocks are guarded by a boolean marker key that is read with default false and set to true
 * by the same block, so each runs once. A few blocks test the stored value itself and can run
 * again whenever that value matches. The blocks run in a fixed order and later ones overwrite keys
 * set by earlier ones, so on a first run the last writer decides each value.
 */
package cn.pelredex.nrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import cn.pelredex.nrl.OreoCompat.ChannelHelper;

/** 开机/切换用户时迁移各项设置默认值，并按设置拉起 ArchKeepAliveService 与 MainActivity。 */
public class HyteraBootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // Only these two actions go on; the user-switched action is matched by its string value.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !"android.intent.action.USER_SWITCHED".equals(action)) {
            return;   // 其他广播一律忽略
        }
        SharedPreferences sp = context.getSharedPreferences("arch", Context.MODE_PRIVATE);
        // 旧的默认通话组清单自动升级为当前默认表
        String oldBm = "91:Worldwide,460:China,46001:National,46045:Heilongjiang";
        // Only an exact match of the old default list is replaced, so a list the user edited stays
        // as it is; the talkgroup list, static list and selected talkgroup are rewritten together.
        if (oldBm.equals(sp.getString("bmTalkgroups", ""))) {
            PrefsWriter.PrefsEditHelper.editWith(sp, "bmTalkgroups", "460451:哈市组,46001:中国组,46002:二区组,46020:广州组", "bmStaticTgs", "460451,46001,46002,46020").putString("bmTg", "460451").apply();
        }
        // APRS 注释：空或旧默认自动升级为中文描述
        String aprsComment = sp.getString("aprsComment", "");
        // This check has no marker, so it runs on every broadcast but changes only an empty or old
        // value.
        if (aprsComment == null || aprsComment.isEmpty()
                || "ARCH Amateur Radio Convergence Hub".equals(aprsComment)) {
            PrefsWriter.PrefsEditHelper.putString(sp, "aprsComment", "ARCH业余无线电融合中枢");
        }
        // D-STAR 模块默认 A（已存则不覆盖）
        if (!sp.contains("dstarModule")) PrefsWriter.PrefsEditHelper.putString(sp, "dstarModule", "A");
        // 统一呼号/ID/ESSID：一次性把各模式私有字段回填到新字段（新字段空才填，不覆盖已有）
        if (!sp.getBoolean("unifiedIdentity_v1", false)) {
            // 呼号：自己的 → d-star → ysf → bm（首个非空）
            String call = sp.getString("callsign", "");
            if (call == null || call.trim().isEmpty()) {
                String best = RadioSettings.firstNonBlank(sp.getString("dstarCallsign", ""), sp.getString("ysfCallsign", ""), sp.getString("bmCallsign", ""));
                if (!best.isEmpty()) PrefsWriter.PrefsEditHelper.putString(sp, "callsign", best);
            }
            // DMR ID：自己的（空或 0 时）→ bm → dstar（首个非空）
            String dmr = sp.getString("dmrid", "");
            // A stored "0" DMR ID counts as unset, the same as a blank one.
            if (dmr == null || dmr.trim().isEmpty() || "0".equals(dmr.trim())) {
                String best = RadioSettings.firstNonBlank(sp.getString("bmId", ""), sp.getString("dstarId", ""));
                if (!best.isEmpty()) PrefsWriter.PrefsEditHelper.putString(sp, "dmrid", best);
            }
            // ESSID：自己的 → bm（首个非空）
            String essid = sp.getString("essid", "");
            if (essid == null || essid.trim().isEmpty()) {
                String best = RadioSettings.firstNonBlank(sp.getString("bmEssid", ""));
                if (!best.isEmpty()) PrefsWriter.PrefsEditHelper.putString(sp, "essid", best);
            }
            // The marker is written even when nothing was copied, so this merge never runs again.
            sp.edit().putBoolean("unifiedIdentity_v1", true).apply();
        }
        // 从统一字段一次性回填到各模式专属字段（空才填）
        if (!sp.getBoolean("independentIdentity_v2", false)) {
            // These are read after the merge above, so on a first run they may already hold values
            // copied from the per-mode fields.
            String call = sp.getString("callsign", "").trim();
            String dmr = sp.getString("dmrid", "").trim();
            String essid = sp.getString("essid", "").trim();
            SharedPreferences.Editor ed = sp.edit();
            if (PrefsWriter.PrefsEditHelper.isBlank(sp, "dstarCallsign", "")) ed.putString("dstarCallsign", call);
            if (PrefsWriter.PrefsEditHelper.isBlank(sp, "ysfCallsign", "")) ed.putString("ysfCallsign", call);
            if (PrefsWriter.PrefsEditHelper.isBlank(sp, "bmCallsign", "")) ed.putString("bmCallsign", call);
            // As with dmrid, a stored "0" bmId counts as unset and is overwritten.
            if (PrefsWriter.PrefsEditHelper.isBlank(sp, "bmId", "") || "0".equals(sp.getString("bmId", "").trim())) ed.putString("bmId", dmr);
            // When the unified ESSID is empty, bmEssid falls back to "1".
            if (PrefsWriter.PrefsEditHelper.isBlank(sp, "bmEssid", "")) ed.putString("bmEssid", essid.isEmpty() ? "1" : essid);
            ed.putBoolean("independentIdentity_v2", true).apply();
        }
        // 默认隐藏 D-STAR/YSF
        if (!sp.getBoolean("showModes250_v1", false)) {
            // Later blocks in the same run set showYsf and showDstar back to "1", so on a first
            // run this hiding does not last.
            PrefsWriter.PrefsEditHelper.putAndMark(PrefsWriter.PrefsEditHelper.editWith(sp, "showDstar", "0", "showYsf", "0"),
                    "modeYsf", "0", "showModes250_v1", true);
        }
        // NXDN 默认 46002（仅迁移空值或旧默认 46001/46045，其余保留）
        if (!sp.getBoolean("nxdnDefault46002_v1", false)) {
            String nxSrv = sp.getString("nxdnServer", "").trim();
            SharedPreferences.Editor neNx = sp.edit();
            // The comparison ignores case, so "nxdn-46045" is also replaced; any other server name
            // is kept.
            if (nxSrv.isEmpty() || "NXDN-46001".equalsIgnoreCase(nxSrv) || "NXDN-46045".equalsIgnoreCase(nxSrv)) {
                neNx.putString("nxdnServer", "NXDN-46002");
            }
            neNx.putBoolean("nxdnDefault46002_v1", true).apply();
        }
        if (!sp.getBoolean("autoConnectModes_v1", false)) {
            // 开启数字与 YSF 的显示和自动连接
            PrefsWriter.PrefsEditHelper.putAndMark(PrefsWriter.PrefsEditHelper.editWith(sp, "showDigital", "1", "dmrAuto", "1")
                    .putString("autoDigital", "1")
                    .putString("showYsf", "1").putString("modeYsf", "1"),
                    "autoYsf", "1", "autoConnectModes_v1", true);
        }
        // showYsf is read with default "1", so a missing key counts as shown.
        if (!sp.getBoolean("ysfAutoLogin_v2", false)) {   // YSF 显示时开启其自动连接与模式
            boolean ysfShown = "1".equals(sp.getString("showYsf", "1"));
            SharedPreferences.Editor neYa = sp.edit();
            if (ysfShown) neYa.putString("autoYsf", "1").putString("modeYsf", "1");
            neYa.putBoolean("ysfAutoLogin_v2", true).apply();
        }
        if (!sp.getBoolean("associationAllModes_v1", false)) {   // 各模式一律显示并自动连接（NRL 除外）
            PrefsWriter.PrefsEditHelper.putAndMark(PrefsWriter.PrefsEditHelper.editWith(sp, "showDigital", "1", "modeDigital", "1").putString("autoDigital", "1").putString("dmrAuto", "1")
                    .putString("showAnalog", "1").putString("modeAnalog", "1").putString("autoAnalog", "1")
                    .putString("showBm", "1").putString("autoBm", "1")
                    .putString("showDstar", "1").putString("autoDstar", "1")
                    .putString("showYsf", "1").putString("modeYsf", "1").putString("autoYsf", "1")
                    .putString("showP25", "1").putString("modeP25", "1").putString("autoP25", "1")
                    .putString("showNxdn", "1").putString("modeNxdn", "1").putString("autoNxdn", "1")
                    .putString("showNetwork", "1").putString("modeNetwork", "1"),
                    "autoNetwork", "1", "associationAllModes_v1", true);
        }
        if (!sp.getBoolean("netDefaultsV2", false)) {
            // On a first run this turns modeNetwork back to "0" after the block above set it to
            // "1", and NRL ends hidden with its mode and auto-connect off.
            PrefsWriter.PrefsEditHelper.putAndMark(PrefsWriter.PrefsEditHelper.editWith(sp, "showNetwork", "1", "modeNetwork", "0").putString("autoNetwork", "1")
                    .putString("showNrl", "0").putString("modeNrl", "0"),
                    "autoNrl", "0", "netDefaultsV2", true);
        }
        // 关联默认调整：模拟/数字/所有数字模式默认不自动关联；网络默认开启
        if (!sp.getBoolean("powerDefaultsV1", false)) {
            // Runs after the blocks that turn auto flags on: on a first run autoYsf is set to "1"
            // three times and ends as "0" here, while autoNetwork stays "1".
            PrefsWriter.PrefsEditHelper.putAndMark(PrefsWriter.PrefsEditHelper.editWith(sp, "autoDigital", "0", "autoAnalog", "0")
                    .putString("autoBm", "0").putString("autoDstar", "0").putString("autoYsf", "0")
                    .putString("autoP25", "0").putString("autoNxdn", "0").putString("autoNrl", "0"),
                    "autoNetwork", "1", "powerDefaultsV1", true);
        }
        // SIP：未设置时默认关闭
        if (!sp.getBoolean("sipDefaultsV1", false)) {
            // An existing sipEnabled value is kept, whatever it is.
            if (!sp.contains("sipEnabled")) PrefsWriter.PrefsEditHelper.putString(sp, "sipEnabled", "0");
            sp.edit().putBoolean("sipDefaultsV1", true).apply();
        }
        // bootAutoStart is read with default "1" and userExited with default "0", so when neither
        // key is stored the service and activity are started.
        if (!"1".equals(sp.getString("bootAutoStart", "1")) || "1".equals(sp.getString("userExited", "0"))) {
            return;   // 用户关了开机自启，或上次主动退出 App → 不拉起
        }
        try {
            Intent svc = new Intent(context, ArchKeepAliveService.class);
            // From Android O on, the service is started through
            // ChannelHelper.startForegroundService; older releases use a plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ChannelHelper.startForegroundService(context, svc);
            } else {
                context.startService(svc);
            }
        } catch (Throwable t) { /* 静默 */ }
        try {
            // NEW_TASK is needed because a receiver's context is not an Activity; CLEAR_TOP with
            // SINGLE_TOP reuses a MainActivity already in the task, and the extra marks the launch
            // as coming from this receiver.
            Intent launch = new Intent(context, MainActivity.class)
                    .putExtra("arch_hytera_boot_start", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(launch);
        } catch (Throwable t) { /* 静默 */ }
    }
}
