/*
 * Holds the fixed tables of PTT broadcast actions, builds the IntentFilter that registers them,
 * and sorts an incoming action into down, up or toggle. buildFilter adds every built-in pair and
 * single action. It then runs a chain of one-time migrations on the "arch" preferences and finally
 * adds the actions named in the user's extBroadcastMap lines, with one set removing duplicates
 * throughout. customTypeOf, typeOf and inferType each classify from a different source and return
 * null when they cannot decide, so a caller can try them in turn. typeLabel turns the resulting
 * code into display text.
 */
package cn.pelredex.nrl;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/** Built-in PTT broadcast actions and helpers for classifying them. */
public final class ArchPttBroadcast {
    /**
     * Type codes returned by the classifiers; they are the same letters customTypeOf accepts as
     * the TYPE prefix of an extBroadcastMap line.
     */
    public static final String TYPE_DOWN = "D";
    public static final String TYPE_TOGGLE = "T";
    public static final String TYPE_UP = "U";

    /**
     * Only static members are used, so no instance is ever created.
     */
    private ArchPttBroadcast() {}

    /** Built-in down/up action pairs. */
    private static final String[][] PAIRS = {
            {"com.dream.sk1_down", "com.dream.sk1_up"},
            {"com.zello.ptt.down", "com.zello.ptt.up"},
            {"com.runbo.ptt.key.down", "com.runbo.ptt.key.up"},
            {"com.runbo.poc.key.down", "com.runbo.poc.key.up"},
            {"com.android.action.tdcptt.down", "com.android.action.tdcptt.up"},
            {"com.agold.hy.ptt.down", "com.agold.hy.ptt.up"},
            {"com.sdream.ls.PTT.down", "com.sdream.ls.PTT.up"},
            {"unipro.hotkey.ptt.down", "unipro.hotkey.ptt.up"},
            {"unipro.hotkey.p2.down", "unipro.hotkey.p2.up"},
            {"unipro.hotkey.p3.down", "unipro.hotkey.p3.up"},
            {"com.sonim.intent.action.PTT_KEY_DOWN", "com.sonim.intent.action.PTT_KEY_UP"},
            {"android.intent.action.side_key.keydown.PTT", "android.intent.action.side_key.keyup.PTT"},
            {"android.intent.action.PTT_KEYDOWN", "android.intent.action.PTT_KEYUP"},
            {"android.intent.action.PTT.down", "android.intent.action.PTT.up"},
            {"com.android.intent.ptt.down", "com.android.intent.ptt.up"},
            {"com.ptt1.action.PTT.down", "com.ptt1.action.PTT.up"},
            {"com.ptt2.action.PTT.down", "com.ptt2.action.PTT.up"},
            {"com.dfl.a9.camdown", "com.dfl.a9.camup"},
            {"android.intent.action.DOWN_PTT_KEY", "android.intent.action.UP_PTT_KEY"},
            {"tangwei.intent.action.ACTION_ONEKEY_HANDPHONE_DOWN", "tangwei.intent.action.ACTION_ONEKEY_HANDPHONE_UP"},
            {"ACTION_ONEKEY_HANDPHONE_DOWN", "ACTION_ONEKEY_HANDPHONE_UP"},
            {"android.intent.action.PPT.down", "android.intent.action.PPT.up"},
            {"com.yl.ptt.keydown", "com.yl.ptt.keyup"},
            {"com.android.cusKey.f3.down", "com.android.cusKey.f3.up"},
            {"com.corget.ptt.down", "com.corget.ptt.up"},
            {"com.ntdj.ptt_down", "com.ntdj.ptt_up"},
            {"lte.trunk.action.KEYEVENT_PTT_DOWN", "lte.trunk.action.KEYEVENT_PTT_UP"},
            {"android.intent.action.side_key.keydown.CAMERA", "android.intent.action.side_key.keyup.CAMERA"},
            {"android.intent.action.PTT_DOWN", "android.intent.action.PTT_UP"},
            {"com.chivin.action.MEDIA_PTT_DOWN", "com.chivin.action.MEDIA_PTT_UP"},
            {"com.android.ctyon.PTT.KEY_DOWN", "com.android.ctyon.PTT.KEY_UP"},
    };

    /** Single stateless toggle actions that do not distinguish down/up. */
    private static final String[] SINGLES = {
            "android.intent.action.FUN_KEY",
            "com.android.action.OPEN_THIRDPARTY_PTT_APPLICATION",
            "com.android.action.OPEN_THIRDPARTY_PTT_APPLICATION_P2",
            "com.android.action.OPEN_PTT_APPLICATION",
            "com.zello.ptt.toggle",
            "com.android.action.PTT_LONGPRESS",
            "android.intent.action.ppt",
            "key.intent.action.onkeyevent",
            "com.meigsmart.meigkeyaccessibility.onkeyevent",
            "android.intent.action.GLOBAL_BUTTON",
            "com.android.action.ptt",
            "android.intent.action.ptt",
            "android.intent.action.PTT",
            "com.kodiak.intent.action.PTT_BUTTON",
            "com.pockey.keyeventt",
    };

    /** Total number of built-in actions. */
    public static int builtInCount() {
        // Counts table slots only: each pair adds two and each single adds one. Custom actions
        // from extBroadcastMap are not included, and unlike buildFilter nothing is removed as a
        // duplicate.
        return PAIRS.length * 2 + SINGLES.length;
    }

    /**
     * Besides building the filter, this writes to the preferences: each migration block below
     * checks its own boolean flag and sets it when done, so a block runs on the first call that
     * finds its flag missing and is skipped afterwards. If anything in the try block throws,
     * including a null context, the built-in actions already added are still returned, only with
     * the priority set.
     */
    public static IntentFilter buildFilter(Context context) {
        IntentFilter f = new IntentFilter();
        // Shared with addAction so an action that appears in both tables or again in
        // extBroadcastMap goes into the filter once; insertion order is kept.
        Set<String> seen = new LinkedHashSet<String>();
        for (String[] p : PAIRS) {
            // Rows shorter than two entries are skipped here, so only complete down/up pairs are
            // registered.
            if (p.length >= 2) { addAction(f, seen, p[0]); addAction(f, seen, p[1]); }
        }
        for (String s : SINGLES) addAction(f, seen, s);
        // One-time preference migrations, each guarded by its own flag; any failure still returns the filter.
        try {
            // All migrations and the custom-action lookup below read and write this one private
            // preferences file.
            SharedPreferences p = context.getSharedPreferences("arch", Context.MODE_PRIVATE);
            // Replace the old default talkgroup list only when it is unchanged.
            if ("91:Worldwide,460:China,46001:National,46045:Heilongjiang".equals(
                    p.getString("bmTalkgroups", ""))) {
                // The talkgroup list, the static talkgroup IDs and the selected talkgroup are
                // rewritten together so they stay consistent with each other. A list the user has
                // edited fails the equals check above and is left untouched.
                p.edit().putString("bmTalkgroups", "460451:\u54c8\u5e02\u7ec4,46001:\u4e2d\u56fd\u7ec4,46002:\u4e8c\u533a\u7ec4,46020:\u5e7f\u5dde\u7ec4")
                 .putString("bmStaticTgs", "460451,46001,46002,46020")
                 .putString("bmTg", "460451").apply();
            }
            // Replace an empty or English default APRS comment.
            String apc = p.getString("aprsComment",""); if (apc==null||apc.isEmpty()||"ARCH Amateur Radio Convergence Hub".equals(apc)) p.edit().putString("aprsComment","ARCH\u4e1a\u4f59\u65e0\u7ebf\u7535\u878d\u5408\u4e2d\u67a2").apply();
            // The default is written only when the key is absent; an existing value, even an empty
            // one, is kept.
            if (!p.contains("dstarModule")) p.edit().putString("dstarModule","A").apply();
            // Fill empty shared callsign/DMR ID/ESSID from the per-mode values.
            if (!p.getBoolean("unifiedIdentity_v1", false)) {
                // Blank means null, empty or whitespace only; only then is a per-mode callsign
                // copied into the shared one.
                String csLoginName = p.getString("callsign", "");
                if (csLoginName == null || csLoginName.trim().isEmpty()) {
                    // The per-mode callsigns are passed in D-STAR, YSF, BM order; the shared
                    // callsign is written only when the result is not empty.
                    String callsign = RadioSettings.firstNonBlank(p.getString("dstarCallsign",""),p.getString("ysfCallsign",""),p.getString("bmCallsign",""));
                    if (!callsign.isEmpty()) p.edit().putString("callsign", callsign).apply();
                }
                String dmrId = p.getString("dmrid", "");
                // A DMR ID of "0" counts as unset, just like a blank one. For example, a stored "
                // 0 " trims to "0" and is replaced from bmId or dstarId.
                if (dmrId == null || dmrId.trim().isEmpty() || "0".equals(dmrId.trim())) {
                    String di = RadioSettings.firstNonBlank(p.getString("bmId",""),p.getString("dstarId",""));
                    if (!di.isEmpty()) p.edit().putString("dmrid", di).apply();
                }
                String essid = p.getString("essid", "");
                if (essid == null || essid.trim().isEmpty()) {
                    String es = RadioSettings.firstNonBlank(p.getString("bmEssid",""));
                    if (!es.isEmpty()) p.edit().putString("essid", es).apply();
                }
                // The flag is set even when nothing was copied, so this step never runs again.
                p.edit().putBoolean("unifiedIdentity_v1", true).apply();
            }
            // Copy the shared identity into per-mode fields that are still empty (or "0" for the BM ID).
            if (!p.getBoolean("independentIdentity_v2", false)) {
                // These reads see the values the v1 step above may have just applied, because
                // apply updates the in-memory preferences at once. For that reason this block must
                // stay after the v1 block.
                String callsign = p.getString("callsign","").trim();
                String dmrId = p.getString("dmrid","").trim();
                String essid = p.getString("essid","").trim();
                // One editor collects all per-mode writes and the flag, so they land in a single
                // apply.
                SharedPreferences.Editor ed = p.edit();
                if (p.getString("dstarCallsign","").trim().isEmpty()) ed.putString("dstarCallsign", callsign);
                if (p.getString("ysfCallsign","").trim().isEmpty()) ed.putString("ysfCallsign", callsign);
                if (p.getString("bmCallsign","").trim().isEmpty()) ed.putString("bmCallsign", callsign);
                // As in the v1 step, a BM ID of "0" counts as empty and is overwritten with the
                // shared DMR ID.
                if (p.getString("bmId","").trim().isEmpty() || "0".equals(p.getString("bmId","").trim())) ed.putString("bmId", dmrId);
                // When the shared ESSID is also blank, the BM ESSID falls back to "1".
                if (p.getString("bmEssid","").trim().isEmpty()) ed.putString("bmEssid", essid.isEmpty() ? "1" : essid);
                ed.putBoolean("independentIdentity_v2", true).apply();
            }
            // On a first run, later blocks in this chain set showDstar and showYsf back to "1", so
            // the final values depend on the order of the blocks, not on this one alone.
            if (!p.getBoolean("showModes250_v1", false)) {
                p.edit().putString("showDstar","0").putString("showYsf","0").putString("modeYsf","0")
                 .putBoolean("showModes250_v1", true).apply();
            }
            // Reset an empty or old default NXDN server to NXDN-46002.
            if (!p.getBoolean("nxdnDefault46002_v1", false)) {
                String server = p.getString("nxdnServer", "").trim();
                SharedPreferences.Editor ed = p.edit();
                // The comparison ignores case, so "nxdn-46045" is also reset; any other server
                // name the user chose is kept.
                if (server.isEmpty() || "NXDN-46001".equalsIgnoreCase(server) || "NXDN-46045".equalsIgnoreCase(server)) {
                    ed.putString("nxdnServer","NXDN-46002");
                }
                ed.putBoolean("nxdnDefault46002_v1", true).apply();
            }
            // The ysfAutoLogin_v2 block below reads the showYsf value written here.
            if (!p.getBoolean("autoConnectModes_v1", false)) {
                p.edit().putString("showDigital","1").putString("dmrAuto","1").putString("autoDigital","1")
                 .putString("showYsf","1").putString("modeYsf","1").putString("autoYsf","1")
                 .putBoolean("autoConnectModes_v1", true).apply();
            }
            // Turn YSF auto-connect and mode on once when YSF is shown.
            if (!p.getBoolean("ysfAutoLogin_v2", false)) {
                // A missing showYsf counts as shown because of the "1" default.
                boolean ysfShown = "1".equals(p.getString("showYsf","1"));
                SharedPreferences.Editor ed = p.edit();
                if (ysfShown) ed.putString("autoYsf","1").putString("modeYsf","1");
                ed.putBoolean("ysfAutoLogin_v2", true).apply();
            }
            // Enable display, mode and auto-connect for all modes once.
            if (!p.getBoolean("associationAllModes_v1", false)) {
                // Every mode's show flag is turned on, and its auto flag too. Every mode except BM
                // and D-STAR also gets its mode flag set.
                p.edit().putString("showDigital","1").putString("modeDigital","1").putString("autoDigital","1").putString("dmrAuto","1")
                 .putString("showAnalog","1").putString("modeAnalog","1").putString("autoAnalog","1")
                 .putString("showBm","1").putString("autoBm","1")
                 .putString("showDstar","1").putString("autoDstar","1")
                 .putString("showYsf","1").putString("modeYsf","1").putString("autoYsf","1")
                 .putString("showP25","1").putString("modeP25","1").putString("autoP25","1")
                 .putString("showNxdn","1").putString("modeNxdn","1").putString("autoNxdn","1")
                 .putString("showNetwork","1").putString("modeNetwork","1").putString("autoNetwork","1")
                 .putBoolean("associationAllModes_v1", true).apply();
            }
            // Network and NRL defaults.
            if (!p.getBoolean("netDefaultsV2", false)) {
                // The network is shown and auto-connected but its mode is left off, while NRL is
                // turned fully off.
                p.edit().putString("showNetwork","1").putString("modeNetwork","0").putString("autoNetwork","1")
                 .putString("showNrl","0").putString("modeNrl","0").putString("autoNrl","0")
                 .putBoolean("netDefaultsV2", true).apply();
            }
            // Turn auto-connect off for all modes except the network.
            if (!p.getBoolean("powerDefaultsV1", false)) {
                // This is the last block to touch the auto flags on a first run. For example,
                // autoYsf goes to "1" in autoConnectModes_v1, stays "1" through ysfAutoLogin_v2
                // and associationAllModes_v1, and ends as "0" here. autoNetwork ends as "1".
                p.edit().putString("autoDigital","0").putString("autoAnalog","0").putString("autoBm","0")
                 .putString("autoDstar","0").putString("autoYsf","0").putString("autoP25","0")
                 .putString("autoNxdn","0").putString("autoNrl","0").putString("autoNetwork","1")
                 .putBoolean("powerDefaultsV1", true).apply();
            }
            // SIP defaults to disabled when not yet set.
            if (!p.getBoolean("sipDefaultsV1", false)) {
                // Any existing sipEnabled value is kept; the flag is set in a separate apply
                // whether or not a default was written.
                if (!p.contains("sipEnabled")) p.edit().putString("sipEnabled", "0").apply();
                p.edit().putBoolean("sipDefaultsV1", true).apply();
            }
            // Also register custom actions from lines of the form TYPE|action.
            String custom = p.getString("extBroadcastMap", "");
            // A line counts only if, after trimming, it contains a '|' that is neither its first
            // nor its last character. For example, "D|com.x.down" registers "com.x.down", while
            // "|x" and "D|" are skipped. The TYPE part is not checked here, so "Q|com.x" is
            // registered even though customTypeOf returns null for it.
            if (custom != null) for (String ln : custom.split("\n")) {
                String t = ln == null ? "" : ln.trim(); int sp = t.indexOf('|');
                if (sp > 0 && sp < t.length() - 1) addAction(f, seen, t.substring(sp + 1));
            }
        } catch (Throwable ignored) {}
        // The priority is set after all actions are added and applies even when the preference
        // block failed.
        f.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        return f;
    }

    /**
     * Rejects null, blank, and any action containing a space or newline. Trimming comes before the
     * duplicate check, so " a " and "a" count as one action. The set's add call both tests for a
     * duplicate and records the action.
     */
    private static void addAction(IntentFilter f, Set<String> a, String act) {
        String s = act == null ? "" : act.trim();
        if (s.isEmpty() || s.indexOf(' ') >= 0 || s.indexOf('\n') >= 0 || !a.add(s)) return;
        try { f.addAction(s); } catch (Throwable ignored) {}
    }

    /**
     * Looks up the type mapped for an action in lines of the form TYPE|action.
     * Returns "D" down / "U" up / "T" toggle, or null when the action has no valid mapping.
     */
    public static String customTypeOf(String action, String map) {
        // A null action or null map means no mapping.
        if (action == null || map == null) return null;
        // Lines are scanned in order and the first valid match wins. The TYPE is trimmed and
        // upper-cased, so "d | com.x.down" maps "com.x.down" to "D". The action must match
        // exactly, including case.
        for (String ln : map.split("\n")) {
            String t = ln == null ? "" : ln.trim();
            int sp = t.indexOf('|');
            // This is the same bounds rule buildFilter uses, so an action is looked up here only
            // if its line could also have been registered.
            if (sp <= 0 || sp >= t.length() - 1) continue;
            String ty = t.substring(0, sp).trim().toUpperCase();
            // A line whose TYPE is not D, U or T is skipped and the search continues, so a later
            // valid line for the same action can still match.
            if (action.equals(t.substring(sp + 1).trim())
                    && ("D".equals(ty) || "U".equals(ty) || "T".equals(ty))) return ty;
        }
        return null;
    }

    /** Infer down/up type from action suffix: .down/_down is D; .up/_up is U. */
    public static String inferType(String action) {
        // Never returns "T". Lower-casing with Locale.US makes the suffix test case-insensitive
        // and independent of the device language. Down suffixes are tested first. For example,
        // "com.x.PTT_DOWN" ends with "_down" and gives "D", while "com.x.camup" has no separator
        // before "up" and gives null.
        if (action == null) return null;
        String a = action.toLowerCase(Locale.US);
        if (a.endsWith(".down") || a.endsWith("_down") || a.endsWith(".keydown") || a.endsWith(".key_down")
                || a.endsWith("ptt.key.down")) return "D";
        if (a.endsWith(".up") || a.endsWith("_up") || a.endsWith(".keyup") || a.endsWith(".key_up")
                || a.endsWith("ptt.key.up")) return "U";
        return null;
    }

    /** Look up built-in action type: D down / U up / T toggle; null means unknown. */
    public static String typeOf(String action) {
        // Matching is exact and case-sensitive, and only the built-in tables are searched, not
        // extBroadcastMap. Pairs are checked before singles, and a down match is returned before
        // its up.
        if (action == null) return null;
        for (String[] p : PAIRS) {
            if (action.equals(p[0])) return "D";
            if (action.equals(p[1])) return "U";
        }
        for (String s : SINGLES) if (action.equals(s)) return "T";
        return null;
    }

    /** Display label for a type: down, up, or toggle for anything else. */
    public static String typeLabel(String type) {
        // Anything other than "D" or "U", including null and "T", gets the toggle label.
        if ("D".equals(type)) return "\u6309\u4e0b (down)";
        if ("U".equals(type)) return "\u677e\u5f00 (up)";
        return "\u5355\u6b21/\u5207\u6362 (toggle)";
    }

}
