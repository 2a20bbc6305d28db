/*
 * Shows a floating, draggable PTT button over other apps while the service runs in the foreground,
 * and sends press and release broadcasts that only this app's package receives. Each start command
 * first runs a chain of upgrades on the "arch" preference store. It then stops, hides the button
 * or rebuilds it, depending on the exit flag, the intent action and the overlay permission. The
 * touch listener shares the press and drag fields below with the window layout, and the button
 * label names the PTT target mode read from the same preferences.
 */
package cn.pelredex.nrl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelredex.nrl.ForegroundCompat.ServiceCompatHelper;
import cn.pelredex.nrl.OreoCompat.ChannelHelper;

/**
 * Started service with no binding; the button, its window parameters and the touch state exist
 * only between addButton and removeButton.
 */
public class ArchOverlayPttService extends Service {
    public static final String ACTION_START = "cn.pelredex.dmr.OVERLAY_PTT_START";
    public static final String ACTION_STOP = "cn.pelredex.dmr.OVERLAY_PTT_STOP";
    public static final String ACTION_HIDE = "cn.pelredex.dmr.OVERLAY_PTT_HIDE";
    public static final String ACTION_SHOW = "cn.pelredex.dmr.OVERLAY_PTT_SHOW";
    /**
     * ACTION_DOWN and ACTION_UP are not handled here; send broadcasts them to this package when
     * the button is pressed or released.
     */
    public static final String ACTION_DOWN = "cn.pelredex.dmr.OVERLAY_PTT_DOWN";
    public static final String ACTION_UP = "cn.pelredex.dmr.OVERLAY_PTT_UP";
    private static final String CHANNEL = "arch-overlay-ptt";
    /**
     * Fixed id for the foreground notification when startForeground is called directly on API
     * levels below 34.
     */
    private static final int NOTIFY_ID = 1002;
    /**
     * Set in addButton and cleared in onDestroy; removeButton checks it for null so it can run
     * before any button exists.
     */
    private WindowManager wm;
    private TextView btn;
    private WindowManager.LayoutParams lp;
    /**
     * Touch state is written on ACTION_DOWN and read by later MOVE and UP events of the same
     * gesture; downMs is recorded but nothing here reads it.
     */
    private long downMs = 0L;
    private int downRawX = 0, downRawY = 0, startX = 0, startY = 0;
    private boolean dragging = false;

    @Override public android.os.IBinder onBind(Intent intent) { return null; }
    /**
     * On API 26 and up the channel must exist before notification() builds with it, so it is
     * registered once per service instance here.
     */
    @Override public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = ChannelHelper.createOverlayChannel();
            ChannelHelper.configureChannel(ch);
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
    }

    /**
     * Preference upgrades run before the exit and permission checks, so they are applied even when
     * the service stops straight away.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        android.content.SharedPreferences p = getSharedPreferences("arch", MODE_PRIVATE);
        // Replaces the talkgroup list only when it still equals the exact old default string; any
        // edited list is left untouched, and bmTg is pointed at the first new group.
        if ("91:Worldwide,460:China,46001:National,46045:Heilongjiang".equals(p.getString("bmTalkgroups", ""))) {PrefsWriter.PrefsEditHelper.editWith(p, "bmTalkgroups", "460451:哈市组,46001:中国组,46002:二区组,46020:广州组", "bmStaticTgs", "460451,46001,46002,46020").putString("bmTg", "460451").apply();}
        String apc = p.getString("aprsComment", "");
        // An empty comment or the old English default is replaced; a custom comment is kept.
        if (apc == null || apc.isEmpty() || "ARCH Amateur Radio Convergence Hub".equals(apc)) { PrefsWriter.PrefsEditHelper.putString(p, "aprsComment", "ARCH业余无线电融合中枢"); }
        if (!p.contains("dstarModule")) { PrefsWriter.PrefsEditHelper.putString(p, "dstarModule", "A"); }
        // 一次性迁移：统一呼号/DMR ID/ESSID 为空时从各协议字段补齐。
        if (!p.getBoolean("unifiedIdentity_v1", false)) {
            String call = p.getString("callsign", "");
            if (call == null || call.trim().isEmpty()) {
                // firstNonBlank gets the protocol fields in this order, so a D-Star callsign wins
                // over YSF, and YSF over BM.
                String best = RadioSettings.firstNonBlank(p.getString("dstarCallsign", ""), p.getString("ysfCallsign", ""), p.getString("bmCallsign", ""));
                if (!best.isEmpty()) PrefsWriter.PrefsEditHelper.putString(p, "callsign", best);
            }
            String did = p.getString("dmrid", "");
            // "0" counts as unset, so an id stored as 0 is filled from bmId or dstarId.
            if (did == null || did.trim().isEmpty() || "0".equals(did.trim())) {
                String best = RadioSettings.firstNonBlank(p.getString("bmId", ""), p.getString("dstarId", ""));
                if (!best.isEmpty()) PrefsWriter.PrefsEditHelper.putString(p, "dmrid", best);
            }
            String ess = p.getString("essid", "");
            if (ess == null || ess.trim().isEmpty()) {
                String best = RadioSettings.firstNonBlank(p.getString("bmEssid", ""));
                if (!best.isEmpty()) PrefsWriter.PrefsEditHelper.putString(p, "essid", best);
            }
            p.edit().putBoolean("unifiedIdentity_v1", true).apply();
        }
        // 一次性迁移把旧统一身份写入各协议中为空的字段。
        if (!p.getBoolean("independentIdentity_v2", false)) {
            // Reads the unified values that may have just been filled by the block above, which is
            // why that block must come first.
            String call = p.getString("callsign", "").trim();
            String did = p.getString("dmrid", "").trim();
            String ess = p.getString("essid", "").trim();
            SharedPreferences.Editor ed = p.edit();
            if (PrefsWriter.PrefsEditHelper.isBlank(p, "dstarCallsign", "")) ed.putString("dstarCallsign", call);
            if (PrefsWriter.PrefsEditHelper.isBlank(p, "ysfCallsign", "")) ed.putString("ysfCallsign", call);
            if (PrefsWriter.PrefsEditHelper.isBlank(p, "bmCallsign", "")) ed.putString("bmCallsign", call);
            // A bmId of "0" is treated like a blank one and overwritten with the unified DMR id.
            if (PrefsWriter.PrefsEditHelper.isBlank(p, "bmId", "") || "0".equals(p.getString("bmId", "").trim())) ed.putString("bmId", did);
            // With no unified ESSID, an empty bmEssid gets "1" rather than an empty string.
            if (PrefsWriter.PrefsEditHelper.isBlank(p, "bmEssid", "")) ed.putString("bmEssid", ess.isEmpty() ? "1" : ess);
            ed.putBoolean("independentIdentity_v2", true).apply();
        }
        // YSF/DStar 默认关闭。
        if (!p.getBoolean("showModes250_v1", false)) { PrefsWriter.PrefsEditHelper.putAndMark(PrefsWriter.PrefsEditHelper.editWith(p, "showDstar", "0", "showYsf", "0"), "modeYsf", "0", "showModes250_v1", true); }
        // Only an empty server or one of the two listed server names moves to NXDN-46002; the
        // comparison ignores case, so "nxdn-46001" also switches.
        if (!p.getBoolean("nxdnDefault46002_v1", false)) { String ns=p.getString("nxdnServer","").trim(); SharedPreferences.Editor e=p.edit(); if (ns.isEmpty() || "NXDN-46001".equalsIgnoreCase(ns) || "NXDN-46045".equalsIgnoreCase(ns)) e.putString("nxdnServer","NXDN-46002"); e.putBoolean("nxdnDefault46002_v1", true).apply(); }
        // The flagged blocks run in this order on a fresh store, so later blocks overwrite keys
        // set by earlier ones. For example, showYsf is set to 0 above and back to 1 here.
        if (!p.getBoolean("autoConnectModes_v1", false)) { PrefsWriter.PrefsEditHelper.putAndMark(PrefsWriter.PrefsEditHelper.editWith(p, "showDigital", "1", "dmrAuto", "1").putString("autoDigital", "1").putString("showYsf", "1").putString("modeYsf", "1"), "autoYsf", "1", "autoConnectModes_v1", true); }
        // Turns on YSF auto-login only when showYsf reads "1"; a missing key defaults to "1", so
        // an unset store is treated as visible.
        if (!p.getBoolean("ysfAutoLogin_v2", false)) { boolean vis="1".equals(p.getString("showYsf","1")); SharedPreferences.Editor e=p.edit(); if(vis) e.putString("autoYsf","1").putString("modeYsf","1"); e.putBoolean("ysfAutoLogin_v2", true).apply(); }
        if (!p.getBoolean("associationAllModes_v1", false)) { PrefsWriter.PrefsEditHelper.putAndMark(PrefsWriter.PrefsEditHelper.editWith(p, "showDigital", "1", "modeDigital", "1").putString("autoDigital", "1").putString("dmrAuto", "1").putString("showAnalog", "1").putString("modeAnalog", "1").putString("autoAnalog", "1").putString("showBm", "1").putString("autoBm", "1").putString("showDstar", "1").putString("autoDstar", "1").putString("showYsf", "1").putString("modeYsf", "1").putString("autoYsf", "1").putString("showP25", "1").putString("modeP25", "1").putString("autoP25", "1").putString("showNxdn", "1").putString("modeNxdn", "1").putString("autoNxdn", "1").putString("showNetwork", "1").putString("modeNetwork", "1"), "autoNetwork", "1", "associationAllModes_v1", true); }
        if (!p.getBoolean("netDefaultsV2", false)) { PrefsWriter.PrefsEditHelper.putAndMark(PrefsWriter.PrefsEditHelper.editWith(p, "showNetwork", "1", "modeNetwork", "0").putString("autoNetwork", "1").putString("showNrl", "0").putString("modeNrl", "0"), "autoNrl", "0", "netDefaultsV2", true); }
        // Runs after the block that enables every mode, so on a first run the listed auto keys end
        // at "0" while autoNetwork stays "1".
        if (!p.getBoolean("powerDefaultsV1", false)) { PrefsWriter.PrefsEditHelper.putAndMark(PrefsWriter.PrefsEditHelper.editWith(p, "autoDigital","0","autoAnalog","0").putString("autoBm","0").putString("autoDstar","0").putString("autoYsf","0").putString("autoP25","0").putString("autoNxdn","0").putString("autoNrl","0"), "autoNetwork", "1", "powerDefaultsV1", true); }
        // Writes sipEnabled only when the key is absent, so an existing user choice survives; the
        // flag is set either way.
        if (!p.getBoolean("sipDefaultsV1", false)) {
            if (!p.contains("sipEnabled")) PrefsWriter.PrefsEditHelper.putString(p, "sipEnabled", "0");
            p.edit().putBoolean("sipDefaultsV1", true).apply();
        }

        // A stored userExited of "1" ends the service on every start, even when the intent asks to
        // show the button.
        if ("1".equals(p.getString("userExited", "0"))) { stopSelf(); return START_NOT_STICKY; }
        // A sticky restart delivers a null intent, which becomes "". An intent without an action
        // becomes the text "null". Neither matches a constant, so both fall through to showing the
        // button.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (ACTION_STOP.equals(action)) { stopSelf(); return START_NOT_STICKY; }
        // Without the overlay permission, addView would fail, so the service stops before going
        // foreground.
        if (!Settings.canDrawOverlays(this)) { stopSelf(); return START_NOT_STICKY; }
        try {
            // API 34 and up goes through the helper for the special-use foreground type; older
            // releases call startForeground with NOTIFY_ID.
            if (Build.VERSION.SDK_INT >= 34) ServiceCompatHelper.startForegroundSpecialUse(this, notification());
            else startForeground(NOTIFY_ID, notification());
        } catch (Throwable err) {
            // 前台服务启动失败时悬浮按钮仍继续显示。
            Log.w("ARCH", "overlay foreground failed: " + err);
        }
        // Only ACTION_HIDE hides the button; ACTION_SHOW, ACTION_START and any other action show
        // it.
        boolean hide = ACTION_HIDE.equals(action);
        // addButton returns early while btn exists, so removing first forces a rebuild. The new
        // button gets a fresh mode label and goes back to the default position.
        removeButton();
        if (!hide) addButton();
        // START_STICKY lets the system restart the service after it is killed; that restart
        // arrives with a null intent and shows the button.
        return START_STICKY;
    }
    /**
     * Converts dp to pixels and truncates. At density 2.75, dp(96) is 264 px and dp(8) is 22 px.
     */
    private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density); }
    private Notification notification() {
        // 给通知加关闭入口，便于用户明确停止 PTT。
        PendingIntent stop = PendingIntent.getService(this, 2, new Intent(this, ArchOverlayPttService.class).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE);
        // On API 26 and up the builder comes from the helper so it carries the overlay channel;
        // older releases use the plain builder.
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? ChannelHelper.newOverlayBuilder(this) : new Notification.Builder(this);
        // Ongoing, so the user cannot swipe it away; the close action fires the ACTION_STOP
        // pending intent with request code 2.
        return b.setContentTitle("ARCH 悬浮 PTT").setContentText("点击悬浮按钮即可发射所选模式").setSmallIcon(R.drawable.ic_notification).setOngoing(true).addAction(android.R.drawable.ic_menu_close_clear_cancel, "关闭", stop).build();
    }
    private void addButton() {
        // Keeps a single overlay view; a second call while one is attached changes nothing.
        if (btn != null) return;
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // API 26 and up rejects TYPE_PHONE for app overlays, so it uses TYPE_APPLICATION_OVERLAY.
        int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable, so keys and input still reach the app underneath; only touches on the 96
        // dp square reach the button.
        lp = new WindowManager.LayoutParams(dp(96), dp(96), type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        // With TOP|START gravity, x and y are offsets from the top-left corner, which is what the
        // drag code adds its deltas to.
        lp.gravity = Gravity.TOP | Gravity.START; lp.x = dp(20); lp.y = dp(240);
        btn = new TextView(this); btn.setText("PTT"); btn.setTextSize(22); btn.setTextColor(Color.WHITE); btn.setGravity(Gravity.CENTER); btn.setTypeface(Typeface.DEFAULT_BOLD); setButtonColor(false);
        // 短按发射；拖动超过阈值时结束发射并移动位置。
        btn.setOnTouchListener((v, ev) -> {
            // Press records the finger's screen position and the window's origin, starts
            // transmitting and switches the button to its active look.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) { dragging=false; downMs=System.currentTimeMillis(); downRawX=(int)ev.getRawX(); downRawY=(int)ev.getRawY(); startX=lp.x; startY=lp.y; send(ACTION_DOWN); setButtonColor(true); return true; }
            // Raw screen coordinates are used because the view moves under the finger. After a
            // move of more than dp(8) on either axis, transmit is released once and the window
            // follows startX+dx, startY+dy. For example, with 22 px as the threshold, a 30 px move
            // to the right starts a drag, and a start x of 55 gives a new x of 85.
            if (ev.getAction() == MotionEvent.ACTION_MOVE) { int dx=(int)ev.getRawX()-downRawX, dy=(int)ev.getRawY()-downRawY; if (!dragging && (Math.abs(dx) > dp(8) || Math.abs(dy) > dp(8))) { dragging=true; send(ACTION_UP); setButtonColor(false); } if (dragging) { lp.x=startX+dx; lp.y=startY+dy; try { wm.updateViewLayout(btn,lp); } catch (Throwable ignored) {} } return true; }
            // A drag has already sent ACTION_UP, so only an undragged press sends it here; CANCEL
            // is handled like UP, so transmit is not left on.
            if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) { if (!dragging) { send(ACTION_UP); v.performClick(); } setButtonColor(false); return true; }
            // Returning true for the three handled actions keeps the gesture's events coming to
            // this listener.
            return false;
        });
        // If the overlay type fails, it retries once with TYPE_PHONE on the same params. If both
        // fail, it shows a permissions hint and stops the service.
        try { wm.addView(btn, lp); } catch (Throwable err) { Log.w("ARCH", "APPLICATION_OVERLAY failed: " + err); try { lp.type = WindowManager.LayoutParams.TYPE_PHONE; wm.addView(btn, lp); } catch (Throwable phoneErr) { Log.w("ARCH", "TYPE_PHONE overlay failed: " + phoneErr); Toast.makeText(this, "悬浮窗显示失败，请检查 HyperOS 的悬浮窗、后台弹出界面和后台运行权限", Toast.LENGTH_LONG).show(); stopSelf(); } }
    }
    /**
     * Any error from removeView is ignored and btn is cleared anyway, so a later addButton always
     * builds a new view.
     */
    private void removeButton() { try { if (wm != null && btn != null) wm.removeView(btn); } catch (Throwable ignored) {} btn = null; }
    /**
     * setPackage limits delivery to receivers inside this app.
     */
    private void send(String action) { sendBroadcast(new Intent(action).setPackage(getPackageName())); }
    /**
     * Runs the same preference upgrades as onStartCommand before reading pttTargetMode, so the
     * label matches the upgraded store. It is called through setButtonColor on every release and
     * drag.
     */
    private String shortMode() {
        android.content.SharedPreferences p=getSharedPreferences("arch",MODE_PRIVATE);
        // Flagged upgrade blocks do nothing once their flag is set; this check and the two below
        // compare values each time instead.
        if ("91:Worldwide,460:China,46001:National,46045:Heilongjiang".equals(p.getString("bmTalkgroups", ""))) {PrefsWriter.PrefsEditHelper.editWith(p, "bmTalkgroups", "460451:哈市组,46001:中国组,46002:二区组,46020:广州组", "bmStaticTgs", "460451,46001,46002,46020").putString("bmTg", "460451").apply();}
        String apc = p.getString("aprsComment", "");
        if (apc == null || apc.isEmpty() || "ARCH Amateur Radio Convergence Hub".equals(apc)) { PrefsWriter.PrefsEditHelper.putString(p, "aprsComment", "ARCH业余无线电融合中枢"); }
        if (!p.contains("dstarModule")) { PrefsWriter.PrefsEditHelper.putString(p, "dstarModule", "A"); }
        // 一次性迁移：统一呼号/DMR ID/ESSID 为空时从各协议字段补齐。
        if (!p.getBoolean("unifiedIdentity_v1", false)) {
            String call = p.getString("callsign", "");
            if (call == null || call.trim().isEmpty()) {
                String best = RadioSettings.firstNonBlank(p.getString("dstarCallsign", ""), p.getString("ysfCallsign", ""), p.getString("bmCallsign", ""));
                if (!best.isEmpty()) PrefsWriter.PrefsEditHelper.putString(p, "callsign", best);
            }
            String did = p.getString("dmrid", "");
            if (did == null || did.trim().isEmpty() || "0".equals(did.trim())) {
                String best = RadioSettings.firstNonBlank(p.getString("bmId", ""), p.getString("dstarId", ""));
                if (!best.isEmpty()) PrefsWriter.PrefsEditHelper.putString(p, "dmrid", best);
            }
            String ess = p.getString("essid", "");
            if (ess == null || ess.trim().isEmpty()) {
                String best = RadioSettings.firstNonBlank(p.getString("bmEssid", ""));
                if (!best.isEmpty()) PrefsWriter.PrefsEditHelper.putString(p, "essid", best);
            }
            p.edit().putBoolean("unifiedIdentity_v1", true).apply();
        }
        // 一次性迁移把旧统一身份写入各协议中为空的字段。
        if (!p.getBoolean("independentIdentity_v2", false)) {
            String call = p.getString("callsign", "").trim();
            String did = p.getString("dmrid", "").trim();
            String ess = p.getString("essid", "").trim();
            SharedPreferences.Editor ed = p.edit();
            if (PrefsWriter.PrefsEditHelper.isBlank(p, "dstarCallsign", "")) ed.putString("dstarCallsign", call);
            if (PrefsWriter.PrefsEditHelper.isBlank(p, "ysfCallsign", "")) ed.putString("ysfCallsign", call);
            if (PrefsWriter.PrefsEditHelper.isBlank(p, "bmCallsign", "")) ed.putString("bmCallsign", call);
            if (PrefsWriter.PrefsEditHelper.isBlank(p, "bmId", "") || "0".equals(p.getString("bmId", "").trim())) ed.putString("bmId", did);
            if (PrefsWriter.PrefsEditHelper.isBlank(p, "bmEssid", "")) ed.putString("bmEssid", ess.isEmpty() ? "1" : ess);
            ed.putBoolean("independentIdentity_v2", true).apply();
        }
        // YSF/DStar 默认关闭。
        if (!p.getBoolean("showModes250_v1", false)) { PrefsWriter.PrefsEditHelper.putAndMark(PrefsWriter.PrefsEditHelper.editWith(p, "showDstar", "0", "showYsf", "0"), "modeYsf", "0", "showModes250_v1", true); }
        if (!p.getBoolean("nxdnDefault46002_v1", false)) { String ns=p.getString("nxdnServer","").trim(); SharedPreferences.Editor e=p.edit(); if (ns.isEmpty() || "NXDN-46001".equalsIgnoreCase(ns) || "NXDN-46045".equalsIgnoreCase(ns)) e.putString("nxdnServer","NXDN-46002"); e.putBoolean("nxdnDefault46002_v1", true).apply(); }
        if (!p.getBoolean("autoConnectModes_v1", false)) { PrefsWriter.PrefsEditHelper.putAndMark(PrefsWriter.PrefsEditHelper.editWith(p, "showDigital", "1", "dmrAuto", "1").putString("autoDigital", "1").putString("showYsf", "1").putString("modeYsf", "1"), "autoYsf", "1", "autoConnectModes_v1", true); }
        if (!p.getBoolean("ysfAutoLogin_v2", false)) { boolean vis="1".equals(p.getString("showYsf","1")); SharedPreferences.Editor e=p.edit(); if(vis) e.putString("autoYsf","1").putString("modeYsf","1"); e.putBoolean("ysfAutoLogin_v2", true).apply(); }
        if (!p.getBoolean("associationAllModes_v1", false)) { PrefsWriter.PrefsEditHelper.putAndMark(PrefsWriter.PrefsEditHelper.editWith(p, "showDigital", "1", "modeDigital", "1").putString("autoDigital", "1").putString("dmrAuto", "1").putString("showAnalog", "1").putString("modeAnalog", "1").putString("autoAnalog", "1").putString("showBm", "1").putString("autoBm", "1").putString("showDstar", "1").putString("autoDstar", "1").putString("showYsf", "1").putString("modeYsf", "1").putString("autoYsf", "1").putString("showP25", "1").putString("modeP25", "1").putString("autoP25", "1").putString("showNxdn", "1").putString("modeNxdn", "1").putString("autoNxdn", "1").putString("showNetwork", "1").putString("modeNetwork", "1"), "autoNetwork", "1", "associationAllModes_v1", true); }
        if (!p.getBoolean("netDefaultsV2", false)) { PrefsWriter.PrefsEditHelper.putAndMark(PrefsWriter.PrefsEditHelper.editWith(p, "showNetwork", "1", "modeNetwork", "0").putString("autoNetwork", "1").putString("showNrl", "0").putString("modeNrl", "0"), "autoNrl", "0", "netDefaultsV2", true); }
        if (!p.getBoolean("powerDefaultsV1", false)) { PrefsWriter.PrefsEditHelper.putAndMark(PrefsWriter.PrefsEditHelper.editWith(p, "autoDigital","0","autoAnalog","0").putString("autoBm","0").putString("autoDstar","0").putString("autoYsf","0").putString("autoP25","0").putString("autoNxdn","0").putString("autoNrl","0"), "autoNetwork", "1", "powerDefaultsV1", true); }
        if (!p.getBoolean("sipDefaultsV1", false)) {
            if (!p.contains("sipEnabled")) PrefsWriter.PrefsEditHelper.putString(p, "sipEnabled", "0");
            p.edit().putBoolean("sipDefaultsV1", true).apply();
        }
        // Maps auto, bm, analog and network to their labels; any other value, including an unknown
        // one, shows the digital-relay label.
        String m=p.getString("pttTargetMode", "auto"); return "auto".equals(m)?"自动":"bm".equals(m)?"BM":"analog".equals(m)?"模拟互联":"network".equals(m)?"网络对讲":"数字中继";
    }
    /**
     * Builds a new oval background on each call. Active shows the transmit text; idle shows "PTT"
     * over the current mode label. It does nothing before the button exists.
     */
    private void setButtonColor(boolean active) { if (btn==null) return; GradientDrawable d=new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(active ? 0xFFDC2626 : 0xFF2563EB); d.setStroke(dp(2), active ? 0xFFFFD0D0 : 0x99FFFFFF); btn.setBackground(d); btn.setElevation(dp(8)); btn.setText(active ? "发射" : "PTT\n" + shortMode()); }
    /**
     * Removes the overlay before leaving the foreground; stopForeground(true) also removes the
     * notification.
     */
    @Override public void onDestroy() { removeButton(); wm=null; try { stopForeground(true); } catch (Throwable ignored) {} super.onDestroy(); }
}
