/*
 * Keeps the app running as a started foreground service. The service hosts the PTT broadcast
 * receiver and, when the extPttEnabled preference is "1", a MediaSession for media-button PTT. The
 * same one-shot migration over the "arch" SharedPreferences runs in onCreate (twice), in
 * onStartCommand and inside syncMediaSession; each step is guarded by a boolean flag or a value
 * check, so a pass that runs right after another writes nothing new. onCreate registers the
 * receiver, creates the API 26+ notification channel and syncs the session. onStartCommand can
 * reload the receiver, syncs the session again and promotes the service to the foreground through
 * a fallback chain. A "1" in userExited stops the service early, and onDestroy releases the
 * receiver and the session.
 */
package cn.pelredex.nrl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * ARCH 后台服务：保持前台服务并运行 PTT 广播接收器；开关 extPttEnabled 开启时另持有 MediaSession。
 */
public class ArchKeepAliveService extends Service {
    /**
     * Action checked in onStartCommand. A start Intent carrying it makes the service tear down and
     * re-register its PTT broadcast receiver before the usual media-session sync and foreground
     * start.
     */
    public static final String ACTION_RELOAD_PTT = "cn.pelredex.dmr.action.RELOAD_PTT";
    /**
     * Notification ID passed to startForeground on the untyped paths. These are used below API 29
     * and as fallbacks when the typed helper calls throw.
     */
    private static final int ID = 1001;
    private static final String CHANNEL = "arch-connection";
    /**
     * 仅在开关 extPttEnabled 开启时存在的 MediaSession。
     */
    private MediaSession mediaSession;
    /**
     * Receiver currently registered by this service. registerPttBroadcastReceiver replaces it and
     * onDestroy releases it; it is null before the first registration and after teardown.
     */
    private ArchPttBroadcastReceiver pttBroadcastReceiver;

    /**
     * 应用内 PTT 中继。
     */
    public static void relayPtt(ArchKeepAliveService self, String keyAction) {
        // self must be a non-null service instance; a null here throws NullPointerException
        // straight to the caller, because this method catches nothing.
        self.sendPtt(keyAction);
    }

    /**
     * 运行期升级迁移（与冷启动同一套），再按开关开/关 MediaSession。
     */
    private void syncMediaSession() {
        // Uses the same store name and mode as onCreate and onStartCommand, so this pass sees the
        // values those passes wrote.
        SharedPreferences p = getSharedPreferences("arch", MODE_PRIVATE);

        // 迁移旧默认频道 TG。
        String demoTalkgroups = "91:Worldwide,460:China,46001:National,46045:Heilongjiang";
        // Only an exact match of the whole old default list is replaced, so any user edit to
        // bmTalkgroups, even one entry, leaves it alone. bmStaticTgs and bmTg are rewritten in the
        // same edit, and bmTg 460451 is one of the entries in the new list.
        if (demoTalkgroups.equals(p.getString("bmTalkgroups", ""))) {
            p.edit()
                .putString("bmTalkgroups",
                    "460451:哈市组,46001:中国组,46002:二区组,46020:广州组")
                .putString("bmStaticTgs", "460451,46001,46002,46020")
                .putString("bmTg", "460451").apply();
        }
        String comment = p.getString("aprsComment", "");
        // An empty comment or the English default becomes the Chinese text; any other comment the
        // user typed is kept as is.
        if (comment == null || comment.isEmpty() || "ARCH Amateur Radio Convergence Hub".equals(comment)) {
            p.edit().putString("aprsComment", "ARCH业余无线电融合中枢").apply();
        }
        // Uses contains() rather than an empty check, so a stored empty module is kept and only a
        // missing key gets "A".
        if (!p.contains("dstarModule")) {
            p.edit().putString("dstarModule", "A").apply();
        }
        // 统一迁移旧设置。全局身份、全通道独立 ID。
        if (!p.getBoolean("unifiedIdentity_v1", false)) {
            String callsign = p.getString("callsign", "");
            // Only a blank global callsign is filled. The per-mode callsigns are passed in the
            // order D-STAR, YSF, BM, and the result is stored only when non-empty.
            if (callsign == null || callsign.trim().isEmpty()) {
                String migrated = RadioSettings.firstNonBlank(
                    p.getString("dstarCallsign", ""),
                    p.getString("ysfCallsign", ""),
                    p.getString("bmCallsign", ""));
                if (!migrated.isEmpty()) {
                    p.edit().putString("callsign", migrated).apply();
                }
            }
            String id = p.getString("dmrid", "");
            // A DMR ID of "0" counts as unset, just like blank, so it can be replaced from bmId or
            // else dstarId.
            if (id == null || id.trim().isEmpty() || "0".equals(id.trim())) {
                String migrated = RadioSettings.firstNonBlank(
                    p.getString("bmId", ""),
                    p.getString("dstarId", ""));
                if (!migrated.isEmpty()) {
                    p.edit().putString("dmrid", migrated).apply();
                }
            }
            String essid = p.getString("essid", "");
            // A blank global essid is taken from bmEssid when that is non-empty; otherwise essid
            // stays blank for the next step.
            if (essid == null || essid.trim().isEmpty()) {
                String migrated = RadioSettings.firstNonBlank(
                    p.getString("bmEssid", ""));
                if (!migrated.isEmpty()) {
                    p.edit().putString("essid", migrated).apply();
                }
            }
            // The flag is set even when nothing could be migrated, so this block never runs again.
            // A callsign cleared later is not refilled from the per-mode values.
            p.edit().putBoolean("unifiedIdentity_v1", true).apply();
        }
        // Runs after the unified step, so the global values it has just filled are copied back
        // into any blank per-mode fields. All writes share one Editor and are applied together
        // with the flag.
        if (!p.getBoolean("independentIdentity_v2", false)) {
            String callsign = p.getString("callsign", "").trim();
            String id = p.getString("dmrid", "").trim();
            String essid = p.getString("essid", "").trim();
            SharedPreferences.Editor edit = p.edit();
            if (p.getString("dstarCallsign", "").trim().isEmpty()) {
                edit.putString("dstarCallsign", callsign);
            }
            if (p.getString("ysfCallsign", "").trim().isEmpty()) {
                edit.putString("ysfCallsign", callsign);
            }
            if (p.getString("bmCallsign", "").trim().isEmpty()) {
                edit.putString("bmCallsign", callsign);
            }
            // A bmId of "0" is treated as blank and overwritten with dmrid, which may itself be
            // empty after the step above.
            if (p.getString("bmId", "").trim().isEmpty()
                || "0".equals(p.getString("bmId", "").trim())) {
                edit.putString("bmId", id);
            }
            if (p.getString("bmEssid", "").trim().isEmpty()) {
                // Example: essid "" gives bmEssid "1", and essid "7" gives "7". A bmEssid that is
                // already non-blank is not touched by this block.
                edit.putString("bmEssid", essid.isEmpty() ? "1" : essid);
            }
            edit.putBoolean("independentIdentity_v2", true).apply();
        }
        // 一次性默认隐藏 D-STAR / YSF。
        if (!p.getBoolean("showModes250_v1", false)) {
            // On a fresh install every flag from here down is false, so the blocks run in order
            // and later ones overwrite earlier ones. This block hides YSF, autoConnectModes_v1
            // shows it again, associationAllModes_v1 turns every mode on, and powerDefaultsV1
            // finally leaves only autoNetwork at "1". Reordering the blocks changes that final
            // state.
            p.edit()
                .putString("showDstar", "0")
                .putString("showYsf", "0")
                .putString("modeYsf", "0")
                .putBoolean("showModes250_v1", true).apply();
        }
        // NXDN 默认 46002：未设置或旧默认 46001 / 46045 时统一迁移。
        if (!p.getBoolean("nxdnDefault46002_v1", false)) {
            String nx = p.getString("nxdnServer", "").trim();
            SharedPreferences.Editor edit = p.edit();
            // The value is trimmed and compared ignoring case, so " nxdn-46045 " is replaced while
            // any other server name is kept. The flag is set either way.
            if (nx.isEmpty() || "NXDN-46001".equalsIgnoreCase(nx) || "NXDN-46045".equalsIgnoreCase(nx)) {
                edit.putString("nxdnServer", "NXDN-46002");
            }
            edit.putBoolean("nxdnDefault46002_v1", true).apply();
        }
        // 一次性默认开启 DMR / YSF 显示与自动连接。
        if (!p.getBoolean("autoConnectModes_v1", false)) {
            // Turns DMR and YSF on for show and auto-connect. associationAllModes_v1 and
            // powerDefaultsV1 below later override the auto keys on a fresh install.
            p.edit()
                .putString("showDigital", "1").putString("dmrAuto", "1")
                .putString("autoDigital", "1")
                .putString("showYsf", "1").putString("modeYsf", "1")
                .putString("autoYsf", "1")
                .putBoolean("autoConnectModes_v1", true).apply();
        }
        // YSF 可见时，开启其模式与自动连接。
        if (!p.getBoolean("ysfAutoLogin_v2", false)) {
            // A missing showYsf counts as visible because of the "1" default; only a stored value
            // other than "1" skips turning YSF on.
            boolean ysfVisible = "1".equals(p.getString("showYsf", "1"));
            SharedPreferences.Editor edit = p.edit();
            if (ysfVisible) {
                edit.putString("autoYsf", "1").putString("modeYsf", "1");
            }
            edit.putBoolean("ysfAutoLogin_v2", true).apply();
        }
        // 一次性开启全部模式。
        if (!p.getBoolean("associationAllModes_v1", false)) {
            // Sets show, mode and auto for every listed mode. BM and D-STAR get only show and auto
            // keys here, with no mode key.
            p.edit()
                .putString("showDigital", "1").putString("modeDigital", "1")
                .putString("autoDigital", "1").putString("dmrAuto", "1")
                .putString("showAnalog", "1").putString("modeAnalog", "1")
                .putString("autoAnalog", "1")
                .putString("showBm", "1").putString("autoBm", "1")
                .putString("showDstar", "1").putString("autoDstar", "1")
                .putString("showYsf", "1").putString("modeYsf", "1")
                .putString("autoYsf", "1")
                .putString("showP25", "1").putString("modeP25", "1")
                .putString("autoP25", "1")
                .putString("showNxdn", "1").putString("modeNxdn", "1")
                .putString("autoNxdn", "1")
                .putString("showNetwork", "1").putString("modeNetwork", "1")
                .putString("autoNetwork", "1")
                .putBoolean("associationAllModes_v1", true).apply();
        }
        // 网络一次性清理：网络默认开启自动连接；NRL
        // 默认关闭。
        if (!p.getBoolean("netDefaultsV2", false)) {
            // Keeps the network visible and auto-connecting but writes modeNetwork "0", and turns
            // every NRL key off.
            p.edit()
                .putString("showNetwork", "1").putString("modeNetwork", "0")
                .putString("autoNetwork", "1")
                .putString("showNrl", "0").putString("modeNrl", "0")
                .putString("autoNrl", "0")
                .putBoolean("netDefaultsV2", true).apply();
        }
        // 自动连接默认仅保留网络，其余模式关闭。
        if (!p.getBoolean("powerDefaultsV1", false)) {
            // Last of the mode-default blocks, so on a fresh install its values win: every auto
            // key is "0" except autoNetwork. The show and mode keys written above are left as they
            // are.
            p.edit()
                .putString("autoDigital", "0").putString("autoAnalog", "0")
                .putString("autoBm", "0").putString("autoDstar", "0")
                .putString("autoYsf", "0").putString("autoP25", "0")
                .putString("autoNxdn", "0").putString("autoNrl", "0")
                .putString("autoNetwork", "1")
                .putBoolean("powerDefaultsV1", true).apply();
        }
        // SIP 默认关闭，仅首次补默认值。
        if (!p.getBoolean("sipDefaultsV1", false)) {
            // Adds sipEnabled only when the key is absent, so an existing choice, on or off,
            // survives. The flag goes in a separate apply().
            if (!p.contains("sipEnabled")) {
                p.edit().putString("sipEnabled", "0").apply();
            }
            p.edit().putBoolean("sipDefaultsV1", true).apply();
        }
        // Anything other than exactly "1", including a missing key, tears down an existing session
        // and returns. This is how turning the switch off takes effect on the next sync.
        if (!"1".equals(p.getString("extPttEnabled", "0"))) {
            if (mediaSession != null) {
                try {
                    // The session is deactivated before release. A throw from either call is
                    // swallowed and the field is still cleared, so a later sync can build a fresh
                    // session.
                    mediaSession.setActive(false);
                    mediaSession.release();
                } catch (Throwable ignored) {
                }
                mediaSession = null;
            }
            return;
        }
        // An existing session means there is nothing to do. This keeps repeated onStartCommand
        // calls from creating a second session.
        if (mediaSession != null) {
            return;
        }
        mediaSession = new MediaSession(this, "ARCH-PTT");
        // Asks for both media-button and transport-control events for this session.
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new PttMediaCallback(0, this));
        try {
            // A failure to activate is ignored and the session object is still kept. The null
            // check above then stops later syncs from creating it again.
            mediaSession.setActive(true);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 升级迁移：旧默认频道 TG、中文 aprsComment、dstarModule=A 等。
        SharedPreferences p = getSharedPreferences("arch", MODE_PRIVATE);
        // First migration pass in onCreate. It runs before the userExited check, so settings are
        // upgraded even when the service stops right away.
        String demoTalkgroups = "91:Worldwide,460:China,46001:National,46045:Heilongjiang";
        if (demoTalkgroups.equals(p.getString("bmTalkgroups", ""))) {
            p.edit()
                .putString("bmTalkgroups",
                    "460451:哈市组,46001:中国组,46002:二区组,46020:广州组")
                .putString("bmStaticTgs", "460451,46001,46002,46020")
                .putString("bmTg", "460451").apply();
        }
        String comment = p.getString("aprsComment", "");
        // The null check covers a stored null; with the "" default, a missing key arrives here as
        // empty and is also replaced.
        if (comment == null || comment.isEmpty() || "ARCH Amateur Radio Convergence Hub".equals(comment)) {
            p.edit().putString("aprsComment", "ARCH业余无线电融合中枢").apply();
        }
        if (!p.contains("dstarModule")) {
            p.edit().putString("dstarModule", "A").apply();
        }
        // 统一迁移旧设置。全局身份、全通道独立 ID。
        if (!p.getBoolean("unifiedIdentity_v1", false)) {
            String callsign = p.getString("callsign", "");
            if (callsign == null || callsign.trim().isEmpty()) {
                String migrated = RadioSettings.firstNonBlank(
                    p.getString("dstarCallsign", ""),
                    p.getString("ysfCallsign", ""),
                    p.getString("bmCallsign", ""));
                if (!migrated.isEmpty()) {
                    p.edit().putString("callsign", migrated).apply();
                }
            }
            String id = p.getString("dmrid", "");
            // Example: dmrid " 0 " trims to "0" and so counts as unset, while "1234" is kept even
            // if bmId differs.
            if (id == null || id.trim().isEmpty() || "0".equals(id.trim())) {
                String migrated = RadioSettings.firstNonBlank(
                    p.getString("bmId", ""),
                    p.getString("dstarId", ""));
                if (!migrated.isEmpty()) {
                    p.edit().putString("dmrid", migrated).apply();
                }
            }
            String essid = p.getString("essid", "");
            if (essid == null || essid.trim().isEmpty()) {
                String migrated = RadioSettings.firstNonBlank(
                    p.getString("bmEssid", ""));
                if (!migrated.isEmpty()) {
                    p.edit().putString("essid", migrated).apply();
                }
            }
            p.edit().putBoolean("unifiedIdentity_v1", true).apply();
        }
        // Reads callsign, dmrid and essid after the unified step has applied them; apply() updates
        // the in-memory values at once, so the new values are seen here.
        if (!p.getBoolean("independentIdentity_v2", false)) {
            String callsign = p.getString("callsign", "").trim();
            String id = p.getString("dmrid", "").trim();
            String essid = p.getString("essid", "").trim();
            SharedPreferences.Editor edit = p.edit();
            if (p.getString("dstarCallsign", "").trim().isEmpty()) {
                edit.putString("dstarCallsign", callsign);
            }
            if (p.getString("ysfCallsign", "").trim().isEmpty()) {
                edit.putString("ysfCallsign", callsign);
            }
            if (p.getString("bmCallsign", "").trim().isEmpty()) {
                edit.putString("bmCallsign", callsign);
            }
            if (p.getString("bmId", "").trim().isEmpty()
                || "0".equals(p.getString("bmId", "").trim())) {
                edit.putString("bmId", id);
            }
            if (p.getString("bmEssid", "").trim().isEmpty()) {
                edit.putString("bmEssid", essid.isEmpty() ? "1" : essid);
            }
            edit.putBoolean("independentIdentity_v2", true).apply();
        }
        // Ends with showYsf and modeYsf at "0" only if no later block in this pass runs; on a
        // fresh install autoConnectModes_v1 turns them back on.
        if (!p.getBoolean("showModes250_v1", false)) {
            p.edit()
                .putString("showDstar", "0")
                .putString("showYsf", "0")
                .putString("modeYsf", "0")
                .putBoolean("showModes250_v1", true).apply();
        }
        // Example: an empty nxdnServer or "NXDN-46001" becomes "NXDN-46002", while "NXDN-12345"
        // stays.
        if (!p.getBoolean("nxdnDefault46002_v1", false)) {
            String nx = p.getString("nxdnServer", "").trim();
            SharedPreferences.Editor edit = p.edit();
            if (nx.isEmpty() || "NXDN-46001".equalsIgnoreCase(nx) || "NXDN-46045".equalsIgnoreCase(nx)) {
                edit.putString("nxdnServer", "NXDN-46002");
            }
            edit.putBoolean("nxdnDefault46002_v1", true).apply();
        }
        if (!p.getBoolean("autoConnectModes_v1", false)) {
            p.edit()
                .putString("showDigital", "1").putString("dmrAuto", "1")
                .putString("autoDigital", "1")
                .putString("showYsf", "1").putString("modeYsf", "1")
                .putString("autoYsf", "1")
                .putBoolean("autoConnectModes_v1", true).apply();
        }
        if (!p.getBoolean("ysfAutoLogin_v2", false)) {
            boolean ysfVisible = "1".equals(p.getString("showYsf", "1"));
            SharedPreferences.Editor edit = p.edit();
            if (ysfVisible) {
                edit.putString("autoYsf", "1").putString("modeYsf", "1");
            }
            edit.putBoolean("ysfAutoLogin_v2", true).apply();
        }
        // Unconditionally writes "1" to every listed key the first time, overriding whatever the
        // user had chosen for those modes.
        if (!p.getBoolean("associationAllModes_v1", false)) {
            p.edit()
                .putString("showDigital", "1").putString("modeDigital", "1")
                .putString("autoDigital", "1").putString("dmrAuto", "1")
                .putString("showAnalog", "1").putString("modeAnalog", "1")
                .putString("autoAnalog", "1")
                .putString("showBm", "1").putString("autoBm", "1")
                .putString("showDstar", "1").putString("autoDstar", "1")
                .putString("showYsf", "1").putString("modeYsf", "1")
                .putString("autoYsf", "1")
                .putString("showP25", "1").putString("modeP25", "1")
                .putString("autoP25", "1")
                .putString("showNxdn", "1").putString("modeNxdn", "1")
                .putString("autoNxdn", "1")
                .putString("showNetwork", "1").putString("modeNetwork", "1")
                .putString("autoNetwork", "1")
                .putBoolean("associationAllModes_v1", true).apply();
        }
        // Example: after the block above has set modeNetwork "1", this flips it to "0" while
        // autoNetwork stays "1".
        if (!p.getBoolean("netDefaultsV2", false)) {
            p.edit()
                .putString("showNetwork", "1").putString("modeNetwork", "0")
                .putString("autoNetwork", "1")
                .putString("showNrl", "0").putString("modeNrl", "0")
                .putString("autoNrl", "0")
                .putBoolean("netDefaultsV2", true).apply();
        }
        if (!p.getBoolean("powerDefaultsV1", false)) {
            p.edit()
                .putString("autoDigital", "0").putString("autoAnalog", "0")
                .putString("autoBm", "0").putString("autoDstar", "0")
                .putString("autoYsf", "0").putString("autoP25", "0")
                .putString("autoNxdn", "0").putString("autoNrl", "0")
                .putString("autoNetwork", "1")
                .putBoolean("powerDefaultsV1", true).apply();
        }
        // As in syncMediaSession, only a missing sipEnabled is defaulted to "0", which decides
        // whether SIP starts further down.
        if (!p.getBoolean("sipDefaultsV1", false)) {
            if (!p.contains("sipEnabled")) {
                p.edit().putString("sipEnabled", "0").apply();
            }
            p.edit().putBoolean("sipDefaultsV1", true).apply();
        }
        // Checked after migration but before the receiver, channel and session are set up, so a
        // service stopped here leaves none of them behind. onDestroy copes with the still-null
        // fields.
        if ("1".equals(p.getString("userExited", "0"))) {   // 用户已退出 → 停止服务
            stopSelf();
            return;
        }
        // 读取静态字段以触发 DmrConstants 的类初始化。
        try {
            // Any error thrown while that class initializes is swallowed, so the service keeps
            // starting.
            int unused = DmrConstants.DEFAULT_VALUE;
        } catch (Throwable ignored) {
        }
        // 再次执行同一套迁移
        try {
            // The flags set by the pass above are already visible here, so on a normal start these
            // blocks find nothing left to change. Every throw in this try, including one from
            // SipRuntime, is swallowed, and onCreate continues.
            SharedPreferences prefs = getSharedPreferences("arch", MODE_PRIVATE);
            String demo = "91:Worldwide,460:China,46001:National,46045:Heilongjiang";
            if (demo.equals(prefs.getString("bmTalkgroups", ""))) {
                prefs.edit()
                    .putString("bmTalkgroups",
                        "460451:哈市组,46001:中国组,46002:二区组,46020:广州组")
                    .putString("bmStaticTgs", "460451,46001,46002,46020")
                    .putString("bmTg", "460451").apply();
            }
            String aprsComment = prefs.getString("aprsComment", "");
            if (aprsComment == null || aprsComment.isEmpty() || "ARCH Amateur Radio Convergence Hub".equals(aprsComment)) {
                prefs.edit().putString("aprsComment", "ARCH业余无线电融合中枢").apply();
            }
            // Same absent-key rule as above: an existing dstarModule, even an empty one, is kept.
            if (!prefs.contains("dstarModule")) prefs.edit().putString("dstarModule", "A").apply();
            // 统一迁移旧设置。全局身份、全通道独立 ID。
            if (!prefs.getBoolean("unifiedIdentity_v1", false)) {
                String callsign = prefs.getString("callsign", "");
                if (callsign == null || callsign.trim().isEmpty()) {
                    String migrated = RadioSettings.firstNonBlank(
                        prefs.getString("dstarCallsign", ""),
                        prefs.getString("ysfCallsign", ""),
                        prefs.getString("bmCallsign", ""));
                    if (!migrated.isEmpty()) {
                        prefs.edit().putString("callsign", migrated).apply();
                    }
                }
                String id = prefs.getString("dmrid", "");
                if (id == null || id.trim().isEmpty() || "0".equals(id.trim())) {
                    String migrated = RadioSettings.firstNonBlank(
                        prefs.getString("bmId", ""),
                        prefs.getString("dstarId", ""));
                    if (!migrated.isEmpty()) {
                        prefs.edit().putString("dmrid", migrated).apply();
                    }
                }
                String essid = prefs.getString("essid", "");
                if (essid == null || essid.trim().isEmpty()) {
                    String migrated = RadioSettings.firstNonBlank(
                        prefs.getString("bmEssid", ""));
                    if (!migrated.isEmpty()) {
                        prefs.edit().putString("essid", migrated).apply();
                    }
                }
                prefs.edit().putBoolean("unifiedIdentity_v1", true).apply();
            }
            // Same copy-back as the earlier pass. It matters only if that pass did not set
            // independentIdentity_v2.
            if (!prefs.getBoolean("independentIdentity_v2", false)) {
                String callsign = prefs.getString("callsign", "").trim();
                String id = prefs.getString("dmrid", "").trim();
                String essid = prefs.getString("essid", "").trim();
                SharedPreferences.Editor edit = prefs.edit();
                if (prefs.getString("dstarCallsign", "").trim().isEmpty()) {
                    edit.putString("dstarCallsign", callsign);
                }
                if (prefs.getString("ysfCallsign", "").trim().isEmpty()) {
                    edit.putString("ysfCallsign", callsign);
                }
                if (prefs.getString("bmCallsign", "").trim().isEmpty()) {
                    edit.putString("bmCallsign", callsign);
                }
                if (prefs.getString("bmId", "").trim().isEmpty()
                    || "0".equals(prefs.getString("bmId", "").trim())) {
                    edit.putString("bmId", id);
                }
                if (prefs.getString("bmEssid", "").trim().isEmpty()) {
                    edit.putString("bmEssid", essid.isEmpty() ? "1" : essid);
                }
                edit.putBoolean("independentIdentity_v2", true).apply();
            }
            if (!prefs.getBoolean("showModes250_v1", false)) {
                prefs.edit()
                    .putString("showDstar", "0")
                    .putString("showYsf", "0")
                    .putString("modeYsf", "0")
                    .putBoolean("showModes250_v1", true).apply();
            }
            if (!prefs.getBoolean("nxdnDefault46002_v1", false)) {
                String nx = prefs.getString("nxdnServer", "").trim();
                SharedPreferences.Editor edit = prefs.edit();
                if (nx.isEmpty() || "NXDN-46001".equalsIgnoreCase(nx) || "NXDN-46045".equalsIgnoreCase(nx)) {
                    edit.putString("nxdnServer", "NXDN-46002");
                }
                edit.putBoolean("nxdnDefault46002_v1", true).apply();
            }
            if (!prefs.getBoolean("autoConnectModes_v1", false)) {
                prefs.edit()
                    .putString("showDigital", "1").putString("dmrAuto", "1")
                    .putString("autoDigital", "1")
                    .putString("showYsf", "1").putString("modeYsf", "1")
                    .putString("autoYsf", "1")
                    .putBoolean("autoConnectModes_v1", true).apply();
            }
            if (!prefs.getBoolean("ysfAutoLogin_v2", false)) {
                boolean ysfVisible = "1".equals(prefs.getString("showYsf", "1"));
                SharedPreferences.Editor edit = prefs.edit();
                if (ysfVisible) {
                    edit.putString("autoYsf", "1").putString("modeYsf", "1");
                }
                edit.putBoolean("ysfAutoLogin_v2", true).apply();
            }
            if (!prefs.getBoolean("associationAllModes_v1", false)) {
                prefs.edit()
                    .putString("showDigital", "1").putString("modeDigital", "1")
                    .putString("autoDigital", "1").putString("dmrAuto", "1")
                    .putString("showAnalog", "1").putString("modeAnalog", "1")
                    .putString("autoAnalog", "1")
                    .putString("showBm", "1").putString("autoBm", "1")
                    .putString("showDstar", "1").putString("autoDstar", "1")
                    .putString("showYsf", "1").putString("modeYsf", "1")
                    .putString("autoYsf", "1")
                    .putString("showP25", "1").putString("modeP25", "1")
                    .putString("autoP25", "1")
                    .putString("showNxdn", "1").putString("modeNxdn", "1")
                    .putString("autoNxdn", "1")
                    .putString("showNetwork", "1").putString("modeNetwork", "1")
                    .putString("autoNetwork", "1")
                    .putBoolean("associationAllModes_v1", true).apply();
            }
            if (!prefs.getBoolean("netDefaultsV2", false)) {
                prefs.edit()
                    .putString("showNetwork", "1").putString("modeNetwork", "0")
                    .putString("autoNetwork", "1")
                    .putString("showNrl", "0").putString("modeNrl", "0")
                    .putString("autoNrl", "0")
                    .putBoolean("netDefaultsV2", true).apply();
            }
            if (!prefs.getBoolean("powerDefaultsV1", false)) {
                prefs.edit()
                    .putString("autoDigital", "0").putString("autoAnalog", "0")
                    .putString("autoBm", "0").putString("autoDstar", "0")
                    .putString("autoYsf", "0").putString("autoP25", "0")
                    .putString("autoNxdn", "0").putString("autoNrl", "0")
                    .putString("autoNetwork", "1")
                    .putBoolean("powerDefaultsV1", true).apply();
            }
            if (!prefs.getBoolean("sipDefaultsV1", false)) {
                if (!prefs.contains("sipEnabled")) {
                    prefs.edit().putString("sipEnabled", "0").apply();
                }
                prefs.edit().putBoolean("sipDefaultsV1", true).apply();
            }
            // SIP 开关开启时启动 SIP
            if ("1".equals(prefs.getString("sipEnabled", "0"))) {
                // SIP starts only when sipEnabled is exactly "1". The step above makes a missing
                // key read as "0", so SIP stays off by default.
                SipRuntime.get(this).ensureStarted();
            }
        } catch (Throwable ignored) {
        }
        // Registered before the channel and session setup, so PTT broadcasts are handled from the
        // end of onCreate onward.
        registerPttBroadcastReceiver();
        // Android O+ 前台通知需要渠道
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is built and configured through OreoCompat, then registered with
            // NotificationManager. Registering a channel ID that already exists does not create a
            // second channel.
            NotificationChannel ch = OreoCompat.ChannelHelper.createChannel();
            OreoCompat.ChannelHelper.configureChannel(ch);
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
        // PTT 广播接收器已在上方运行。MediaSession 依开关开/关。
        syncMediaSession();
    }

    /**
     * Runs on each start request: migration, exit check, optional receiver reload, session sync,
     * then foreground promotion. START_STICKY lets the system recreate the service after killing
     * it, and such a restart may pass a null intent, which the action check handles.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 幂等迁移，与 onCreate 相同。
        SharedPreferences p = getSharedPreferences("arch", MODE_PRIVATE);
        // Same migration steps as in onCreate. They cover starts that reach this method without a
        // fresh onCreate.
        String demoTalkgroups = "91:Worldwide,460:China,46001:National,46045:Heilongjiang";
        if (demoTalkgroups.equals(p.getString("bmTalkgroups", ""))) {
            p.edit()
                .putString("bmTalkgroups", "460451:哈市组,46001:中国组,46002:二区组,46020:广州组")
                .putString("bmStaticTgs", "460451,46001,46002,46020")
                .putString("bmTg", "460451").apply();
        }
        String comment = p.getString("aprsComment", "");
        if (comment == null || comment.isEmpty() || "ARCH Amateur Radio Convergence Hub".equals(comment)) {
            p.edit().putString("aprsComment", "ARCH业余无线电融合中枢").apply();
        }
        if (!p.contains("dstarModule")) {
            p.edit().putString("dstarModule", "A").apply();
        }
        // 统一迁移旧设置。全局身份、全通道独立 ID。
        if (!p.getBoolean("unifiedIdentity_v1", false)) {
            // A stored null or blank callsign is replaced only when one of the three per-mode
            // callsigns yields a non-empty value.
            String callsign = p.getString("callsign", "");
            if (callsign == null || callsign.trim().isEmpty()) {
                String migrated = RadioSettings.firstNonBlank(
                    p.getString("dstarCallsign", ""),
                    p.getString("ysfCallsign", ""),
                    p.getString("bmCallsign", ""));
                if (!migrated.isEmpty()) {
                    p.edit().putString("callsign", migrated).apply();
                }
            }
            String id = p.getString("dmrid", "");
            if (id == null || id.trim().isEmpty() || "0".equals(id.trim())) {
                String migrated = RadioSettings.firstNonBlank(
                    p.getString("bmId", ""),
                    p.getString("dstarId", ""));
                if (!migrated.isEmpty()) {
                    p.edit().putString("dmrid", migrated).apply();
                }
            }
            String essid = p.getString("essid", "");
            if (essid == null || essid.trim().isEmpty()) {
                String migrated = RadioSettings.firstNonBlank(
                    p.getString("bmEssid", ""));
                if (!migrated.isEmpty()) {
                    p.edit().putString("essid", migrated).apply();
                }
            }
            p.edit().putBoolean("unifiedIdentity_v1", true).apply();
        }
        // Runs only if independentIdentity_v2 is still false; on every later start this whole
        // block is skipped.
        if (!p.getBoolean("independentIdentity_v2", false)) {
            String callsign = p.getString("callsign", "").trim();
            String id = p.getString("dmrid", "").trim();
            String essid = p.getString("essid", "").trim();
            SharedPreferences.Editor edit = p.edit();
            if (p.getString("dstarCallsign", "").trim().isEmpty()) {
                edit.putString("dstarCallsign", callsign);
            }
            if (p.getString("ysfCallsign", "").trim().isEmpty()) {
                edit.putString("ysfCallsign", callsign);
            }
            if (p.getString("bmCallsign", "").trim().isEmpty()) {
                edit.putString("bmCallsign", callsign);
            }
            if (p.getString("bmId", "").trim().isEmpty()
                || "0".equals(p.getString("bmId", "").trim())) {
                edit.putString("bmId", id);
            }
            if (p.getString("bmEssid", "").trim().isEmpty()) {
                edit.putString("bmEssid", essid.isEmpty() ? "1" : essid);
            }
            edit.putBoolean("independentIdentity_v2", true).apply();
        }
        if (!p.getBoolean("showModes250_v1", false)) {
            p.edit()
                .putString("showDstar", "0")
                .putString("showYsf", "0")
                .putString("modeYsf", "0")
                .putBoolean("showModes250_v1", true).apply();
        }
        // The flag is written even when the server name was left alone, so a user who later picks
        // NXDN-46001 keeps it.
        if (!p.getBoolean("nxdnDefault46002_v1", false)) {
            String nx = p.getString("nxdnServer", "").trim();
            SharedPreferences.Editor edit = p.edit();
            if (nx.isEmpty() || "NXDN-46001".equalsIgnoreCase(nx) || "NXDN-46045".equalsIgnoreCase(nx)) {
                edit.putString("nxdnServer", "NXDN-46002");
            }
            edit.putBoolean("nxdnDefault46002_v1", true).apply();
        }
        if (!p.getBoolean("autoConnectModes_v1", false)) {
            p.edit()
                .putString("showDigital", "1").putString("dmrAuto", "1")
                .putString("autoDigital", "1")
                .putString("showYsf", "1").putString("modeYsf", "1")
                .putString("autoYsf", "1")
                .putBoolean("autoConnectModes_v1", true).apply();
        }
        if (!p.getBoolean("ysfAutoLogin_v2", false)) {
            boolean ysfVisible = "1".equals(p.getString("showYsf", "1"));
            SharedPreferences.Editor edit = p.edit();
            if (ysfVisible) {
                edit.putString("autoYsf", "1").putString("modeYsf", "1");
            }
            edit.putBoolean("ysfAutoLogin_v2", true).apply();
        }
        if (!p.getBoolean("associationAllModes_v1", false)) {
            p.edit()
                .putString("showDigital", "1").putString("modeDigital", "1")
                .putString("autoDigital", "1").putString("dmrAuto", "1")
                .putString("showAnalog", "1").putString("modeAnalog", "1")
                .putString("autoAnalog", "1")
                .putString("showBm", "1").putString("autoBm", "1")
                .putString("showDstar", "1").putString("autoDstar", "1")
                .putString("showYsf", "1").putString("modeYsf", "1")
                .putString("autoYsf", "1")
                .putString("showP25", "1").putString("modeP25", "1")
                .putString("autoP25", "1")
                .putString("showNxdn", "1").putString("modeNxdn", "1")
                .putString("autoNxdn", "1")
                .putString("showNetwork", "1").putString("modeNetwork", "1")
                .putString("autoNetwork", "1")
                .putBoolean("associationAllModes_v1", true).apply();
        }
        if (!p.getBoolean("netDefaultsV2", false)) {
            p.edit()
                .putString("showNetwork", "1").putString("modeNetwork", "0")
                .putString("autoNetwork", "1")
                .putString("showNrl", "0").putString("modeNrl", "0")
                .putString("autoNrl", "0")
                .putBoolean("netDefaultsV2", true).apply();
        }
        // On an install already migrated by onCreate this block is skipped, so user changes to the
        // auto keys survive each start.
        if (!p.getBoolean("powerDefaultsV1", false)) {
            p.edit()
                .putString("autoDigital", "0").putString("autoAnalog", "0")
                .putString("autoBm", "0").putString("autoDstar", "0")
                .putString("autoYsf", "0").putString("autoP25", "0")
                .putString("autoNxdn", "0").putString("autoNrl", "0")
                .putString("autoNetwork", "1")
                .putBoolean("powerDefaultsV1", true).apply();
        }
        if (!p.getBoolean("sipDefaultsV1", false)) {
            if (!p.contains("sipEnabled")) {
                p.edit().putString("sipEnabled", "0").apply();
            }
            p.edit().putBoolean("sipDefaultsV1", true).apply();
        }
        // stopSelf together with START_NOT_STICKY keeps the system from restarting the service
        // after the user has exited.
        if ("1".equals(p.getString("userExited", "0"))) {  // 用户已退出 → 停止服务
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        // 收到 RELOAD_PTT 时重新注册 PTT 广播接收器。
        String action = intent == null ? null : intent.getAction();
        // Re-registration happens only for this action; other starts keep the existing receiver.
        if (ACTION_RELOAD_PTT.equals(action)) {
            registerPttBroadcastReceiver();
        }
        // Called on every start, so any start Intent applies a change to extPttEnabled.
        syncMediaSession();
        // The notification is rebuilt on each start and handed to whichever startForeground path
        // succeeds.
        Notification n = build();
        try {
            int type;
            if (Build.VERSION.SDK_INT >= 29) {
                // Example: API 29 gives dataSync|mediaPlayback, and API 30 and above also add
                // microphone. Below 29 the type is NONE and the untyped startForeground is used.
                type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
                if (Build.VERSION.SDK_INT >= 30) {
                    type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;  // 后台录音麦克风 FGS 类型
                }
            } else {
                type = ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE;
            }
            if (Build.VERSION.SDK_INT >= 29) {
                ForegroundCompat.ServiceCompatHelper.startForegroundTyped(this, n, type);
            } else {
                startForeground(ID, n);
            }
        } catch (Throwable e) {
            // The typed start failed, so API 30+ retries with the microphone type only and older
            // APIs retry untyped. If that also throws, one last untyped attempt runs; its failure
            // is only logged, and the service then stays out of the foreground.
            Log.w("ARCH", "带类型 startForeground 失败，尝试仅麦克风类型: " + e);
            try {
                if (Build.VERSION.SDK_INT >= 30) {
                    ForegroundCompat.ServiceCompatHelper.startForegroundMicrophone(this, n);
                } else {
                    startForeground(ID, n);
                }
            } catch (Throwable microphoneError) {
                Log.w("ARCH", "仅麦克风 startForeground 失败，降级: " + microphoneError);
                try {
                    // Untyped start with ID 1001, tried whatever the API level.
                    startForeground(ID, n);
                } catch (Throwable untypedError) {
                    Log.w("ARCH", "startForeground 失败: " + untypedError);
                }
            }
        }
        return Service.START_STICKY;   // 被系统回收后尽量重启
    }

    /**
     * Called from onStartCommand on each start. On API 26+ the builder comes from OreoCompat;
     * older releases use the plain constructor.
     */
    private Notification build() {
        // 轻量常驻通知；本服务只保活逻辑，无 UI
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? OreoCompat.ChannelHelper.newBuilder(this) : new Notification.Builder(this);
        // setOngoing(true) makes this an ongoing notification that the user cannot swipe away.
        b.setContentTitle("ARCH 正在后台运行")
            .setContentText("连接与 PTT 保持中")
            .setSmallIcon(R.drawable.ic_launcher2)
            .setOngoing(true);
        return b.build();
    }

    /**
     * （重新）注册 PTT 广播接收器：先注销并释放旧的接收器。
     */
    private void registerPttBroadcastReceiver() {
        // The old receiver is unregistered and then released. An unregister error, such as for a
        // receiver that was never registered, is swallowed, so release still runs.
        try {
            if (pttBroadcastReceiver != null) {
                try {
                    unregisterReceiver(pttBroadcastReceiver);
                } catch (Throwable ignored) {
                }
                pttBroadcastReceiver.release();
                pttBroadcastReceiver = null;
            }
        } catch (Throwable ignored) {
        }
        try {
            // A new receiver is created on every call, so each reload gets a fresh instance built
            // with this service.
            pttBroadcastReceiver = new ArchPttBroadcastReceiver(this);
            IntentFilter f = ArchPttBroadcast.buildFilter(this);
            // On API 33+ registration goes through an OreoCompat helper; below that the
            // two-argument registerReceiver is used.
            if (Build.VERSION.SDK_INT >= 33) OreoCompat.ChannelHelper.registerReceiver(this, pttBroadcastReceiver, f);
            else registerReceiver(pttBroadcastReceiver, f);
            Log.i("ARCH", "PTT broadcast receiver ready: " + f.countActions() + " actions");
        } catch (Throwable e) {
            // Registration failures are only logged, and this method does not retry. Registration
            // is tried again on the next ACTION_RELOAD_PTT start.
            Log.w("ARCH", "PTT broadcast receiver failed: " + e);
        }
    }

    /**
     * 应用内 PTT 中继：先交给硬件 PTT 处理，未处理时发送本应用内的显式广播。
     */
    private void sendPtt(String keyAction) {
        // Only the overlay down action counts as pressed; any other action, including null, is
        // treated as a release.
        boolean down = "cn.pelredex.dmr.OVERLAY_PTT_DOWN".equals(keyAction);
        try {
            // A true result means the hardware path took the event, so no broadcast is sent. A
            // false result or a throw falls through to the broadcast.
            if (MainActivity.dispatchHardwarePtt(down)) return;
        } catch (Throwable ignored) {
        }
        // setPackage limits delivery to receivers inside this app. This includes the receiver
        // registered above, when its filter matches the action.
        sendBroadcast(new Intent(keyAction).setPackage(getPackageName()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs as a started service.
        return null;
    }

    @Override
    public void onDestroy() {
        try {
            // Unregister and release sit in separate try blocks, so a failed unregister still lets
            // the receiver be released.
            if (pttBroadcastReceiver != null) unregisterReceiver(pttBroadcastReceiver);
        } catch (Throwable ignored) {
        }
        try {
            if (pttBroadcastReceiver != null) pttBroadcastReceiver.release();
        } catch (Throwable ignored) {
        }
        pttBroadcastReceiver = null;
        // The same teardown order as syncMediaSession uses: deactivate, release, then clear the
        // field.
        if (mediaSession != null) {
            try {
                mediaSession.setActive(false);
                mediaSession.release();
            } catch (Throwable ignored) {
            }
            mediaSession = null;
        }
        // super.onDestroy() runs last, after the receiver and the session are released.
        super.onDestroy();
    }
}
