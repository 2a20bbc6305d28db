/*
 * Wraps the app's private "arch" SharedPreferences with typed getters and setters for radio
 * identity, per-mode visibility and auto-connect flags, server choices, audio gain limits and
 * small newline-separated logs. The constructor first runs a chain of one-time migrations, each
 * guarded by a boolean marker key. They run in a fixed order, and later blocks can overwrite
 * values written by earlier ones on the same start. Nearly all values are stored as strings: flags
 * are true only for "1", and numbers go through getIntPref, which falls back to a default on bad
 * input. Per-mode identity getters read a mode-specific key and fall back to the global callsign
 * or DMR ID.
 */
package cn.pelredex.nrl;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public final class RadioSettings {
  /**
   * Public, so callers can read or write keys directly; every getter here reads this same
   * instance, so a value written elsewhere is seen on the next call.
   */
  public final SharedPreferences prefs;

  public RadioSettings(Context context) {
    prefs = context.getSharedPreferences("arch", Context.MODE_PRIVATE);
    // Rewrites the talkgroup list only while it still equals this exact older default text, so an
    // edited list is left alone. The same edit also sets the static talkgroups and selects 460451
    // as the current talkgroup.
    if ("91:Worldwide,460:China,46001:National,46045:Heilongjiang".equals(prefs.getString("bmTalkgroups", ""))) {
      PrefsWriter.PrefsEditHelper.editWith(prefs, "bmTalkgroups", "460451:哈市组,46001:中国组,46002:二区组,46020:广州组", "bmStaticTgs", "460451,46001,46002,46020").putString("bmTg", "460451").apply();
    }
    final String aprs = prefs.getString("aprsComment", "");
    // An empty comment or the exact English default text is replaced; any other user text is kept.
    if (aprs == null || aprs.isEmpty() || "ARCH Amateur Radio Convergence Hub".equals(aprs)) {
      PrefsWriter.PrefsEditHelper.putString(prefs, "aprsComment", "ARCH业余无线电融合中枢");
    }
    // contains() is used so that an explicitly stored value, even a blank one, is not replaced;
    // getDstarModule maps blank to "A" anyway.
    if (!prefs.contains("dstarModule")) {
      PrefsWriter.PrefsEditHelper.putString(prefs, "dstarModule", "A");
    }
    // Copies per-mode identity values into empty global keys, once.
    if (!prefs.getBoolean("unifiedIdentity_v1", false)) {
      final String callsign = prefs.getString("callsign", "");
      if (callsign == null || callsign.trim().isEmpty()) {
        // Argument order sets priority: D-STAR, then YSF, then BM. For example, blank, " bg2abc ",
        // "X" stores "bg2abc": the value is trimmed but not upper-cased here.
        final String unified = firstNonBlank(prefs.getString("dstarCallsign", ""), prefs.getString("ysfCallsign", ""), prefs.getString("bmCallsign", ""));
        if (!unified.isEmpty()) {
          PrefsWriter.PrefsEditHelper.putString(prefs, "callsign", unified);
        }
      }
      final String dmrId = prefs.getString("dmrid", "");
      // A stored "0" counts as unset, the same as blank.
      if (dmrId == null || dmrId.trim().isEmpty() || "0".equals(dmrId.trim())) {
        final String id = firstNonBlank(prefs.getString("bmId", ""), prefs.getString("dstarId", ""));
        if (!id.isEmpty()) {
          PrefsWriter.PrefsEditHelper.putString(prefs, "dmrid", id);
        }
      }
      final String essid = prefs.getString("essid", "");
      if (essid == null || essid.trim().isEmpty()) {
        final String bmEssid = firstNonBlank(prefs.getString("bmEssid", ""));
        if (!bmEssid.isEmpty()) {
          PrefsWriter.PrefsEditHelper.putString(prefs, "essid", bmEssid);
        }
      }
      // The block is marked done even when nothing could be filled, so it is never retried.
      prefs.edit().putBoolean("unifiedIdentity_v1", true).apply();
    }

    // 只执行一次：把全局呼号/ID/ESSID 填入仍为空的 D-STAR/YSF/BM 字段，
    // 之后各模式独立填写。
    if (!prefs.getBoolean("independentIdentity_v2", false)) {
      // Runs right after the block above, and apply() updates the in-memory values at once, so
      // these global values may have just been copied from per-mode keys.
      final String sharedCallsign = prefs.getString("callsign", "").trim();
      final String sharedDmrId = prefs.getString("dmrid", "").trim();
      final String sharedEssid = prefs.getString("essid", "").trim();
      final SharedPreferences.Editor editorIdentity = prefs.edit();
      // Each per-mode key is filled only if blank, so an existing per-mode value wins over the
      // global one.
      if (PrefsWriter.PrefsEditHelper.isBlank(prefs, "dstarCallsign", "")) {
        editorIdentity.putString("dstarCallsign", sharedCallsign);
      }
      if (PrefsWriter.PrefsEditHelper.isBlank(prefs, "ysfCallsign", "")) {
        editorIdentity.putString("ysfCallsign", sharedCallsign);
      }
      if (PrefsWriter.PrefsEditHelper.isBlank(prefs, "bmCallsign", "")) {
        editorIdentity.putString("bmCallsign", sharedCallsign);
      }
      if (PrefsWriter.PrefsEditHelper.isBlank(prefs, "bmId", "") || "0".equals(prefs.getString("bmId", "").trim())) {
        editorIdentity.putString("bmId", sharedDmrId);
      }
      if (PrefsWriter.PrefsEditHelper.isBlank(prefs, "bmEssid", "")) {
        // When the global ESSID is also empty, "1" is stored, which matches getEssid's default of
        // 1.
        editorIdentity.putString("bmEssid", sharedEssid.isEmpty() ? "1" : sharedEssid);
      }
      editorIdentity.putBoolean("independentIdentity_v2", true).apply();
    }

    // 只执行一次：默认隐藏 D-STAR 与 YSF，之后保留用户的手动设置。
    if (!prefs.getBoolean("showModes250_v1", false)) {
      // Hides D-STAR and YSF and turns YSF mode off, passing the marker key with true to
      // putAndMark. On a fresh install, the blocks at 92 and 107 turn these back on during the
      // same constructor run.
      final SharedPreferences.Editor editor = PrefsWriter.PrefsEditHelper.editWith(prefs, "showDstar", "0", "showYsf", "0");
      PrefsWriter.PrefsEditHelper.putAndMark(editor, "modeYsf", "0", "showModes250_v1", true);
    }

    // 只执行一次：NXDN 服务器为空或为 46001/46045 时改为默认 46002；其他分区保持原样。
    if (!prefs.getBoolean("nxdnDefault46002_v1", false)) {
      final String current = prefs.getString("nxdnServer", "").trim();
      final SharedPreferences.Editor editor = prefs.edit();
      // The comparison ignores case and surrounding spaces, so " nxdn-46001 " is replaced too; any
      // other server stays.
      if (current.isEmpty() || "NXDN-46001".equalsIgnoreCase(current) || "NXDN-46045".equalsIgnoreCase(current)) {
        editor.putString("nxdnServer", "NXDN-46002");
      }
      editor.putBoolean("nxdnDefault46002_v1", true).apply();
    }

    // 只执行一次：默认开启 DMR / YSF 自动连接。
    if (!prefs.getBoolean("autoConnectModes_v1", false)) {
      PrefsWriter.PrefsEditHelper.putAndMark(PrefsWriter.PrefsEditHelper.editWith(prefs, "showDigital", "1", "dmrAuto", "1")
          .putString("autoDigital", "1")
          .putString("showYsf", "1").putString("modeYsf", "1"), "autoYsf", "1", "autoConnectModes_v1", true);
    }

    // 只执行一次：YSF 可见时开启其自动登录。
    if (!prefs.getBoolean("ysfAutoLogin_v2", false)) {
      // A missing showYsf counts as visible here because the default is "1".
      final boolean showYsf = "1".equals(prefs.getString("showYsf", "1"));
      final SharedPreferences.Editor editor = prefs.edit();
      if (showYsf) editor.putString("autoYsf", "1").putString("modeYsf", "1");
      editor.putBoolean("ysfAutoLogin_v2", true).apply();
    }

    // 只执行一次：所有模式都设为显示、加入关联并自动连接。
    if (!prefs.getBoolean("associationAllModes_v1", false)) {
      // Sets the show and auto flags of every mode to "1", and mode flags for most. The blocks
      // after it then switch NRL off and reset the auto flags on the same start.
      PrefsWriter.PrefsEditHelper.putAndMark(PrefsWriter.PrefsEditHelper.editWith(prefs, "showDigital", "1", "modeDigital", "1")
          .putString("autoDigital", "1").putString("dmrAuto", "1")
          .putString("showAnalog", "1").putString("modeAnalog", "1").putString("autoAnalog", "1")
          .putString("showBm", "1").putString("autoBm", "1")
          .putString("showDstar", "1").putString("autoDstar", "1")
          .putString("showYsf", "1").putString("modeYsf", "1").putString("autoYsf", "1")
          .putString("showP25", "1").putString("modeP25", "1").putString("autoP25", "1")
          .putString("showNxdn", "1").putString("modeNxdn", "1").putString("autoNxdn", "1")
          .putString("showNetwork", "1").putString("modeNetwork", "1"),
          "autoNetwork", "1", "associationAllModes_v1", true);
    }

    // 只执行一次：网络默认显示并自动连接，NRL 默认关闭。
    if (!prefs.getBoolean("netDefaultsV2", false)) {
      // modeNetwork becomes "0" here even though the block above set it to "1". NRL's show, mode
      // and auto flags are all turned off.
      PrefsWriter.PrefsEditHelper.putAndMark(PrefsWriter.PrefsEditHelper.editWith(prefs, "showNetwork", "1", "modeNetwork", "0")
          .putString("autoNetwork", "1")
          .putString("showNrl", "0").putString("modeNrl", "0"),
          "autoNrl", "0", "netDefaultsV2", true);
    }

    if (!prefs.getBoolean("powerDefaultsV1", false)) {
      // Sets every per-mode auto-connect flag to "0" and keeps autoNetwork at "1". As the last of
      // these blocks, it decides the final auto flags on a fresh install and undoes the "1" values
      // written above.
      PrefsWriter.PrefsEditHelper.putAndMark(PrefsWriter.PrefsEditHelper.editWith(prefs, "autoDigital", "0", "autoAnalog", "0")
          .putString("autoBm", "0").putString("autoDstar", "0")
          .putString("autoYsf", "0").putString("autoP25", "0")
          .putString("autoNxdn", "0").putString("autoNrl", "0"),
          "autoNetwork", "1", "powerDefaultsV1", true);
    }

    if (!prefs.getBoolean("sipDefaultsV1", false)) {
      // sipEnabled is written only when the key is absent, so an earlier user choice survives.
      if (!prefs.contains("sipEnabled")) PrefsWriter.PrefsEditHelper.putString(prefs, "sipEnabled", "0");
      prefs.edit().putBoolean("sipDefaultsV1", true).apply();
    }

  }

  /**
   * Returns the first argument that is non-null and not whitespace, trimmed. For example, (null, "
   * ", " AB1 ") gives "AB1". With no arguments, or all of them blank, it returns "" and never
   * null.
   */
  public static String firstNonBlank(String... values) {
    for (String value : values) {
      if (value != null && !value.trim().isEmpty()) return value.trim();
    }
    return "";
  }

  /**
   * The default comes first and the key second. The stored string is trimmed and parsed. On a
   * parse failure, or when the stored value is not a string (getString then throws
   * ClassCastException), def is returned. For example, " 45 " gives 45 and "4.5" gives def.
   */
  public int getIntPref(int def, String key) {
    try {
      return Integer.parseInt(prefs.getString(key, String.valueOf(def)).trim());
    } catch (Exception ignored) {
      return def;
    }
  }

  public boolean isMultiListen() {
    return "1".equals(prefs.getString("multiListen", "0"));
  }

  public String getNetRoom() {
    return prefs.getString("netRoom", "room1");
  }

  // NRL 使用独立呼号/ID；nrlUseGlobal 为 1 时回退为全局值。
  public String getNrlCallsign() {
    // A missing nrlUseGlobal counts as "1", so by default the global callsign is returned.
    final String shared = prefs.getString("nrlUseGlobal", "1");
    if ("1".equals(shared)) return getCallsign();
    // When NRL has its own identity but nrlCallsign is absent, the global callsign is the default.
    // Either way the result is trimmed and upper-cased.
    return prefs.getString("nrlCallsign", getCallsign()).trim().toUpperCase(java.util.Locale.US);
  }

  public int getNrlDmrId() {
    final String shared = prefs.getString("nrlUseGlobal", "1");
    if ("1".equals(shared)) return getDmrId();
    // Any parse failure falls back to the global DMR ID instead of zero.
    try {
      return Integer.parseInt(prefs.getString("nrlDmrId", String.valueOf(getDmrId())).trim());
    } catch (Throwable ignored) {
      return getDmrId();
    }
  }

  public int getNrlGroup() {
    final int group = getIntPref(1004, "nrlGroup");
    // A zero or negative stored group becomes 1004, like an unparseable one.
    return group > 0 ? group : 1004;
  }

  public String getNrlServerName() {
    return prefs.getString("nrlServerName", NrlDirectory.DEFAULT_SERVER.name).trim();
  }

  public int getNxdnId() {
    final int value = getIntPref(0, "nxdnId");
    // Only 1 to 65535 is accepted. For example, 70000 or -5 returns 0, the same value as a missing
    // or unparseable ID.
    return value > 0 && value <= 65535 ? value : 0;
  }

  /**
   * Uses the mode-specific key named by key first (trimmed and upper-cased), then the global
   * callsign. When both are blank the result is "".
   */
  public String getCallsignFor(String key) {
    final String local = prefs.getString(key, "").trim();
    if (!local.isEmpty()) return local.toUpperCase(java.util.Locale.US);
    final String shared = getCallsign();
    if (!shared.isEmpty()) return shared;
    final String fallback = getCallsign();
    return fallback != null ? fallback.trim().toUpperCase(java.util.Locale.US) : "";
  }



  public boolean isOverlayPtt(){ return "1".equals(prefs.getString("overlayPtt", "0")); }

  public String getPassword(){
    return prefs.getString("password", "");
  }

  public boolean isPttBusyLock(){ return "1".equals(prefs.getString("pttBusyLock", "1")); }

  public int getPttTimeout(){
    int v = getIntPref(300, "pttTimeout");
    // Clamped to 30 to 600, with a default of 300. For example, 10 gives 30, 900 gives 600 and
    // "abc" gives 300.
    if (v < 30) v = 30;
    else if (v > 600) v = 600;
    return v;
  }

  public boolean isRadioFavorite(String callsign){
    // radioFavorites is a newline-separated list. Each stored line is trimmed, then compared
    // exactly and case-sensitively. An empty callsign is never a favorite.
    if (callsign.isEmpty()) return false;
    final String[] parts = prefs.getString("radioFavorites", "").split("\n");
    for (String s : parts) if (callsign.equals(s.trim())) return true;
    return false;
  }

  // 从最近列表中移除指定条目。
  public void removeRadioRecent(String callsign){
    if (callsign == null || callsign.isEmpty()) return;
    // Rebuilds the list without any line equal to callsign and without blank lines, keeping the
    // order. For example, "A\nB\n\nA" minus "A" stores "B".
    final StringBuilder sb = new StringBuilder();
    for (String s : prefs.getString("radioRecent", "").split("\n")) {
      String t = s == null ? "" : s.trim();
      if (!t.isEmpty() && !callsign.equals(t)) {
        if (sb.length() > 0) sb.append('\n');
        sb.append(t);
      }
    }
    putPref("radioRecent", sb.toString());
  }

  /**
   * Receive gain is clamped to -30 to 30 and is 0 when missing or unparseable.
   */
  public int getRxDb(){ int v = getIntPref(0, "rxDb"); if (v < -30) v = -30; else if (v > 30) v = 30; return v; }

  public void saveIdentity(String callsign, int id, int essid, String dmrPass, String bmPass, int nxdnId) {
    // The callsign is trimmed and upper-cased; a null one is stored as "". A negative ID becomes
    // 0.
    final String cs = callsign == null ? "" : callsign.trim().toUpperCase(Locale.US);
    final int safeId = Math.max(0, id);
    // The ESSID is clamped to 0 to 99 and stored as two digits: 7 gives "07", 150 gives "99" and
    // -3 gives "00".
    final String safeEssid = String.format(Locale.US, "%02d", Math.max(0, Math.min(99, essid)));
    // One editor writes the same callsign, ID and ESSID to the global and BM keys, and the
    // callsign to every per-mode callsign key, so they are applied together. Null passwords become
    // "".
    final SharedPreferences.Editor editor = prefs.edit()
        .putString("callsign", cs).putString("dmrid", String.valueOf(safeId)).putString("essid", safeEssid).putString("password", dmrPass == null ? "" : dmrPass)
        .putString("bmCallsign", cs).putString("bmId", String.valueOf(safeId)).putString("bmEssid", safeEssid).putString("bmPassword", bmPass == null ? "" : bmPass)
        .putString("dstarCallsign", cs).putString("ysfCallsign", cs)
        .putString("p25Callsign", cs).putString("nxdnCallsign", cs);
    // An out-of-range NXDN ID removes the key instead of being stored, so getNxdnId then returns
    // 0.
    if (nxdnId > 0 && nxdnId <= 65535) editor.putString("nxdnId", String.valueOf(nxdnId));
    else editor.remove("nxdnId");
    editor.apply();
  }

  public void putPref(String key, String value){ PrefsWriter.PrefsEditHelper.putString(prefs, key, value); }

  /**
   * In every show and auto flag getter only the exact string "1" is true. The second argument is
   * the value assumed for a missing key, and it differs per flag: NRL defaults off, most modes
   * default on.
   */
  public boolean isShowAnalog() {
    return "1".equals(prefs.getString("showAnalog", "1"));
  }

  public boolean isShowBm() {
    return "1".equals(prefs.getString("showBm", "1"));
  }

  public boolean isShowDigital() {
    return "1".equals(prefs.getString("showDigital", "1"));
  }

  public boolean isShowDstar() {
    return "1".equals(prefs.getString("showDstar", "1"));
  }

  public boolean isShowNetRadio() {
    return "1".equals(prefs.getString("showNetRadio", "0"));
  }

  public boolean isShowNetwork() {
    return "1".equals(prefs.getString("showNetwork", "1"));
  }

  public boolean isShowNotify() {
    return "1".equals(prefs.getString("showNotify", "1"));
  }

  public boolean isShowNrl() {
    return "1".equals(prefs.getString("showNrl", "0"));
  }

  // AGC 默认关闭。
  public boolean isAgc() {
    return "1".equals(prefs.getString("agc", "0"));
  }

  public boolean isShowNxdn() {
    return "1".equals(prefs.getString("showNxdn", "1"));
  }

  public boolean isAprsEnabled() { return "1".equals(prefs.getString("aprsEnabled", "0")); }

  public boolean isShowP25() {
    return "1".equals(prefs.getString("showP25", "1"));
  }

  public boolean isAutoDigital() {
    return "1".equals(prefs.getString("autoDigital", "1"));
  }

  public boolean isShowYsf() {
    return "1".equals(prefs.getString("showYsf", "1"));
  }

  public boolean isAutoDstar() {
    return "1".equals(prefs.getString("autoDstar", "1"));
  }

  public boolean isSipEnabled(){ return "1".equals(prefs.getString("sipEnabled", "0")); }

  public boolean isSipConfigured(){
    // True only when SIP is enabled and both the server and the number are non-blank.
    return isSipEnabled() && !PrefsWriter.PrefsEditHelper.isBlank(prefs, "sipServer", "") && !PrefsWriter.PrefsEditHelper.isBlank(prefs, "sipNumber", "");
  }

  public boolean isAutoNrl() {
    return "1".equals(prefs.getString("autoNrl", "0"));
  }

  public String getBmServerKey(){
    return prefs.getString("bmServerKey", "4602");
  }

  public int getTg(){
    return getIntPref(10, "tg");
  }

  public String getBmServerName(){
    // The default is element 1 of the registry entry for the current server key and is used only
    // when bmServerName is absent. findServer is still called on every read.
    return prefs.getString("bmServerName", ServerRegistry.findServer(getBmServerKey())[1]);
  }

  /**
   * Transmit gain uses the same -30 to 30 clamp as getRxDb.
   */
  public int getTxDb(){ int v = getIntPref(0, "txDb"); if (v < -30) v = -30; else if (v > 30) v = 30; return v; }

  public int getBmTg(){
    return getIntPref(460451, "bmTg");
  }

  public String getYsfCallsign() {
    final String legacy = getCallsign();
    // A stored YSF callsign wins and is trimmed and upper-cased; a missing or blank one falls back
    // to the global callsign.
    final String local = prefs.getString("ysfCallsign", legacy);
    return local == null || local.trim().isEmpty() ? getCallsign() : local.trim().toUpperCase(Locale.US);
  }

  public String getCallsign(){
    return prefs.getString("callsign", "").trim().toUpperCase(java.util.Locale.US);
  }

  public boolean isDarkTheme(){
    return "dark".equals(prefs.getString("theme", "light"));
  }

  public int getDmr46020Id(){
    return getIntPref(0, "dmr46020Id");
  }

  public int getDmr860Id(){
    return getIntPref(0, "dmr860Id");
  }

  public int getDmrId(){
    return getIntPref(0, "dmrid");
  }

  public int getDmrEssid(){
    final String key = getBmServerKey();
    final int value;
    // For server keys "860" and "46020" this reads a server-specific ESSID, clamped to 0 to 99
    // with a default of 0. Any other key uses getEssid, whose default is 1.
    if ("860".equals(key)) value = getIntPref(0, "dmr860Essid");
    else if ("46020".equals(key)) value = getIntPref(0, "dmr46020Essid");
    else return getEssid();
    return Math.max(0, Math.min(99, value));
  }

  public int getServerDmrId(){
    final String key = getBmServerKey();
    // Uses the same server-key switch as getDmrEssid; other keys use the global dmrid, default 0.
    if ("860".equals(key)) return getIntPref(0, "dmr860Id");
    if ("46020".equals(key)) return getIntPref(0, "dmr46020Id");
    return getDmrId();
  }

  public String getServerPassword(){
    final String key = getBmServerKey();
    // The password is server-specific for "860" and "46020" and the BM password otherwise; it is
    // "" when unset.
    if ("860".equals(key)) return prefs.getString("dmr860Password", "");
    if ("46020".equals(key)) return prefs.getString("dmr46020Password", "");
    return prefs.getString("bmPassword", "");
  }

  public String getDstarCallsign() {
    final String legacy = getCallsign();
    final String local = prefs.getString("dstarCallsign", legacy);
    return local == null || local.trim().isEmpty() ? getCallsign() : local.trim().toUpperCase(Locale.US);
  }

  public String getDstarModule(){
    final String value = prefs.getString("dstarModule", "A").trim().toUpperCase(java.util.Locale.US);
    // Only the first character is kept after trimming and upper-casing: " bc" gives "B" and blank
    // gives "A".
    return value.isEmpty() ? "A" : value.substring(0, 1);
  }

  public String getDstarServer(){
    return prefs.getString("dstarServer", "XLXHLJ");
  }

  public int getEssid(){
    // Clamped to 0 to 99, with a default of 1.
    int v = getIntPref(1, "essid");
    if (v < 0) v = 0;
    if (v > 99) v = 99;
    return v;
  }

  public int getExtBroadcastCount() {
    final String raw = prefs.getString("extBroadcastMap", "");
    if (raw == null || raw.trim().isEmpty()) return 0;
    int count = 0;
    for (String line : raw.split("\n")) {
      final String value = line == null ? "" : line.trim();
      final int split = value.indexOf('|');
      // Counts lines shaped like "key|value", where '|' is neither first nor last. "a|b" counts,
      // but "|b" and "a|" do not, and lines without '|' are ignored.
      if (split > 0 && split < value.length() - 1) count++;
    }
    return count;
  }

  // 记录外部按键广播（动作|来源|时间），最多保留 20 条。
  public void logExtBroadcast(String action, String source) {
    // Any exception is swallowed, so a logging failure never reaches the caller.
    try {
      final String cleanAction = action == null ? "" : action.trim();
      if (cleanAction.length() == 0) return;
      // The stamp holds only hours, minutes and seconds in the device's default time zone.
      final String stamp = new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).format(new java.util.Date());
      final String line = cleanAction + "|" + source + "|" + stamp;
      final String old = prefs.getString("extBroadcastLog", "");
      final java.util.ArrayList<String> parts = new java.util.ArrayList<String>();
      // The existing log is re-read and its blank lines are dropped before the new line is
      // appended.
      if (old != null) for (String s : old.split("\n")) {
        if (s != null && s.trim().length() > 0) parts.add(s.trim());
      }
      // After appending, the oldest entries are dropped from the front until 20 remain, so a full
      // log of 20 loses its first line.
      parts.add(line);
      while (parts.size() > 20) parts.remove(0);
      final StringBuilder sb = new StringBuilder();
      for (String s : parts) {
        if (sb.length() > 0) sb.append('\n');
        sb.append(s);
      }
      putPref("extBroadcastLog", sb.toString());
    } catch (Throwable ignored) {}
  }

  public String getLastExtBroadcast() {
    final String old = prefs.getString("extBroadcastLog", "");
    if (old == null || old.trim().isEmpty()) return "";
    // Returns the last line of the trimmed log, which is the newest entry written by
    // logExtBroadcast.
    final String[] parts = old.trim().split("\n");
    return parts.length == 0 ? "" : parts[parts.length - 1];
  }

  // 记录外部按键事件（键码|DOWN/UP|来源|时间），最多保留 12 条，
  // 并单独保存最近一次的来源、键码与时间戳。
  public void logExtKey(int keyCode, String source, int action) {
    try {
      final String stamp = new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).format(new java.util.Date());
      // action is compared only with KeyEvent.ACTION_DOWN, so any other value, not just ACTION_UP,
      // is logged as "UP".
      final String line = keyCode + "|" + (action == android.view.KeyEvent.ACTION_DOWN ? "DOWN" : "UP") + "|" + source + "|" + stamp;
      final String old = prefs.getString("extKeyLog", "");
      final java.util.ArrayList<String> parts = new java.util.ArrayList<String>();
      if (old != null) for (String s : old.split("\n")) if (s != null && s.trim().length() > 0) parts.add(s.trim());
      // As in logExtBroadcast, the oldest lines are dropped until only the newest 12 remain.
      parts.add(line);
      while (parts.size() > 12) parts.remove(0);
      final StringBuilder sb = new StringBuilder();
      for (String s : parts) { if (sb.length() > 0) sb.append('\n'); sb.append(s); }
      putPref("extKeyLog", sb.toString());
      // The latest source, key code and wall-clock time in milliseconds are stored under their own
      // keys next to the log.
      putPref("extKeyLogSource", source);
      putPref("extKeyLogCode", String.valueOf(keyCode));
      putPref("extKeyLogAt", String.valueOf(System.currentTimeMillis()));
    } catch (Throwable ignored) {}
  }

  // 外部 PTT 默认关闭。
  public boolean isExtPttEnabled() {
    return "1".equals(prefs.getString("extPttEnabled", "0"));
  }

}
