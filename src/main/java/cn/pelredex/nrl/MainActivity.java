package cn.pelredex.nrl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;
import com.z3.dmr.net.vocoder.Md380Vocoder;
import java.io.ByteArrayOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import android.app.Dialog;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import cn.pelredex.dmr.ViewUpdateRunnable;
import java.util.ArrayList;
import android.widget.Spinner;
import cn.pelredex.dmr.MainActivityRunnable;
import cn.pelredex.dmr.NrlClient;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.KeyEvent;
import android.media.AudioManager;

/**
 * The launcher screen, built in code: a card per mode with its state and hint lines, the talker
 * panels, the voice-room and NRL lines, the PTT button, the log and a nine-entry menu. Other classes
 * reach its state through the static accessors below, which take the activity first.
 */
public final class MainActivity extends Activity implements FmoListener {

  // ---- Live instance and theme (process-wide) ----

  /** The activity on screen, for callers that have no reference to it. */
  private static volatile MainActivity current;
  private static volatile boolean darkTheme;
  private static volatile boolean highContrast;
  private static volatile boolean scanlineTheme;

  private static final String[] MENU = {"身份", "设置", "音频", "NRL", "外部PTT", "APRS", "SIP电话", "检查更新", "退出"};
  private static final int LOG_LINES = 200;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private RadioSettings settings;
  private ContactsCache contacts;
  private boolean compact;

  private LinearLayout content;
  private TextView summaryView;
  private final Map<String, View> cards = new LinkedHashMap<>();
  private final Map<String, TextView> stateViews = new LinkedHashMap<>();
  private final Map<String, TextView> hintViews = new LinkedHashMap<>();
  private TextView nrlServerView;
  private TextView nrlGroupView;
  private TextView[] talkerStates = new TextView[3];
  private TextView[] talkerCallers = new TextView[3];
  private TextView rxLabel;
  private TextView rxText;
  private TextView statusLabel;
  private TextView roomLabel;
  private TextView messageView;
  private TextView logView;
  private FrameLayout pttButton;

  // ---- Lifecycle ----

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    current = this;
    if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
      Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), Thread.getDefaultUncaughtExceptionHandler()));
    }
    settings = new RadioSettings(this);
    settings.putPref("userExited", "0");
    // The cached server lists are in place before any picker is built; the refresh runs after.
    ServerDownloadTask.loadCached(this);
    contacts = new ContactsCache(this);
    loadTheme(settings);
    compact = getResources().getConfiguration().smallestScreenWidthDp < 360;
    ActivityWindowHelper.showOverLockScreen(this);
    getWindow().setBackgroundDrawable(new GridBackgroundDrawable(this));
    setContentView(buildScreen());
    refreshStatusSummary(this);
    new Thread(new ContactsLoadTask(contacts, null, 0), "arch-contacts").start();
    NxdnCsvUpdater.downloading = true;
    final Context app = getApplicationContext();
    new Thread(() -> {
      for (int mode = 0; mode <= 5; mode++) new ServerDownloadTask(app, null, mode).run();
    }, "server-lists").start();
    onCreateAudio(this);
    onCreateServices(this);
    onCreateSip(this);
    onCreateNrl(this);
    onCreateVoice(this);
    onCreateDigital(this);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    onIdentityResult(this, requestCode, resultCode);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    onPermissionResult(this, requestCode, grantResults);
  }

  @Override
  protected void onResume() {
    super.onResume();
    current = this;
    ArchAppState.visible = true;
  }

  @Override
  protected void onPause() {
    ArchAppState.visible = false;
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    stopStation(this);
    onDestroyVoice(this);
    disconnectAll(this);
    onDestroySip(this);
    onDestroyServices(this);
    onDestroyAudio(this);
    if (current == this) current = null;
    super.onDestroy();
  }

  // ---- The screen ----

  private View buildScreen() {
    final ScrollView scroll = new ScrollView(this);
    content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    final int pad = dpToPx(this, 12);
    content.setPadding(pad, pad, pad, pad);
    scroll.addView(content);

    final TextView title = text(BuildConfig.APP_DISPLAY_TITLE + "  " + BuildConfig.DISPLAY_VERSION_LABEL, 20, accentColor());
    title.setTypeface(Typeface.DEFAULT_BOLD);
    content.addView(title);

    final LinearLayout menu = new LinearLayout(this);
    for (int i = 0; i < MENU.length; i++) {
      final Button item = new Button(this);
      item.setText(MENU[i]);
      item.setAllCaps(false);
      item.setOnClickListener(new MenuClickListener(this, i));
      menu.addView(item);
    }
    final HorizontalScrollView menuScroll = new HorizontalScrollView(this);
    menuScroll.addView(menu);
    content.addView(menuScroll);

    summaryView = text("", 13, getHintColor());
    content.addView(summaryView);

    addCard("Digital", "数字中继", null);
    addCard("Bm", "BrandMeister", null);
    addCard("Analog", "模拟互联", null);
    addCard("Dstar", "D-STAR", null);
    addCard("Ysf", "YSF", null);
    addCard("P25", "P25", null);
    addCard("Nxdn", "NXDN", null);
    final LinearLayout network = addCard("Network", "网络对讲", null);
    statusLabel = text("状态: 未连接", 13, getHintColor());
    network.addView(statusLabel);
    final LinearLayout nrl = addCard("Nrl", "NRL", "NRL 未连接");
    nrlServerView = text("NRL: " + settings.getNrlServerName(), 13, getHintColor());
    nrlGroupView = text(nrlGroupLabel(this), 13, getHintColor());
    roomLabel = text(getEmptyLabel(this), 13, getHintColor());
    nrl.addView(nrlServerView);
    nrl.addView(nrlGroupView);
    nrl.addView(roomLabel);
    applyCardVisibility();

    final LinearLayout talkers = panel("通话");
    for (int i = 0; i < 3; i++) {
      talkerStates[i] = text("空闲", 15, getIdleColor());
      talkerCallers[i] = text("等待呼叫", 13, getHintColor());
      talkers.addView(talkerStates[i]);
      talkers.addView(talkerCallers[i]);
    }
    final LinearLayout rx = panel("D-STAR 接收");
    rxLabel = text("空闲", 15, getIdleColor());
    rxText = text("等待呼叫", 13, getHintColor());
    rx.addView(rxLabel);
    rx.addView(rxText);

    pttButton = new FrameLayout(this);
    final GradientDrawable pttBackground = new GradientDrawable();
    pttBackground.setCornerRadius(dpToPx(this, 14));
    pttBackground.setColor(accentColor());
    pttButton.setBackground(pttBackground);
    final MicIconView icon = new MicIconView(this, this);
    pttButton.addView(icon, new FrameLayout.LayoutParams(dpToPx(this, 48), dpToPx(this, 72), Gravity.CENTER));
    final TextView pttLabel = text("PTT", 16, Color.WHITE);
    pttButton.addView(pttLabel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    final LinearLayout.LayoutParams pttParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(this, 110));
    pttParams.topMargin = dpToPx(this, 8);
    content.addView(pttButton, pttParams);

    final LinearLayout receivers = panel("在线接收机");
    for (ReceiverPreset preset : ServerRegistry.PRESETS) {
      final TextView row = text(preset.title + "  " + preset.subtitle, 14, getIdleColor());
      row.setPadding(0, dpToPx(this, 6), 0, dpToPx(this, 6));
      row.setOnClickListener(new MainClickDispatcher(this, preset, 1));
      receivers.addView(row);
    }

    messageView = text("", 13, getHintColor());
    content.addView(messageView);
    logView = text("", 12, getHintColor());
    panel("日志").addView(logView);
    return scroll;
  }

  /** A framed card: a title line, then the state and hint lines of the given mode key. */
  private LinearLayout addCard(String key, String title, String hint) {
    final LinearLayout card = panel(title);
    final TextView state = text("空闲", 15, getIdleColor());
    final TextView hintView = text(hint == null ? "等待呼叫" : hint, 13, getHintColor());
    card.addView(state);
    card.addView(hintView);
    stateViews.put(key, state);
    hintViews.put(key, hintView);
    card.setOnClickListener(new ClickDispatcher(this, cards.size(), 0));
    cards.put(key, (View) card.getParent());
    return card;
  }

  /** A titled card inside a CrosshairView frame, added to the screen. */
  private LinearLayout panel(String title) {
    final FrameLayout frame = new FrameLayout(this);
    final LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setBackground(createBackground(this));
    final int pad = dpToPx(this, 10);
    box.setPadding(pad, pad, pad, pad);
    final TextView head = text(title, 16, accentColor());
    head.setTypeface(Typeface.DEFAULT_BOLD);
    box.addView(head);
    frame.addView(box);
    frame.addView(new CrosshairView(this, this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dpToPx(this, 8);
    content.addView(frame, params);
    return box;
  }

  private TextView text(CharSequence value, int sp, int color) {
    final TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    return view;
  }

  /** Shows the cards whose show* setting is on. */
  private void applyCardVisibility() {
    final boolean[] shown = {settings.isShowDigital(), settings.isShowBm(), settings.isShowAnalog(), settings.isShowDstar(),
        settings.isShowYsf(), settings.isShowP25(), settings.isShowNxdn(), settings.isShowNetwork(), settings.isShowNrl()};
    int i = 0;
    for (View card : cards.values()) card.setVisibility(shown[i++] ? View.VISIBLE : View.GONE);
  }

  // ---- Theme and drawing ----

  public static boolean isDarkTheme() { return darkTheme; }
  public static boolean isHighContrast() { return highContrast; }
  public static boolean isScanlineTheme(MainActivity activity) { return scanlineTheme; }
  public static boolean isCompact(MainActivity activity) { return activity.compact; }

  public static int backgroundColor() { return darkTheme ? 0xFF0B1118 : 0xFFF2F5F8; }
  public static int accentColor() { return scanlineTheme ? 0xFF00E5FF : darkTheme ? 0xFF36C2FF : 0xFF0A6FD6; }
  public static int gridLineColor() { return darkTheme ? 0xFF9FB4C8 : 0xFF5A6B7C; }
  public static int getIdleColor() { return darkTheme ? 0xFFE6EDF3 : 0xFF1B2733; }
  public static int getHintColor() { return darkTheme ? 0xFF8FA3B5 : 0xFF5F6F7F; }
  public static int getConnectingColor() { return darkTheme ? 0xFFFFC24D : 0xFFB26A00; }
  public static int getActiveColor() { return darkTheme ? 0xFF4CE08A : 0xFF1E8E3E; }

  public static int withAlpha(MainActivity activity, int color, int alpha) {
    return (color & 0x00FFFFFF) | (Math.max(0, Math.min(255, alpha)) << 24);
  }

  public static int lerpColor(MainActivity activity, int from, int to, float t) {
    final float f = Math.max(0f, Math.min(1f, t));
    int result = 0;
    for (int shift = 0; shift < 32; shift += 8) {
      final int a = (from >>> shift) & 0xFF;
      final int b = (to >>> shift) & 0xFF;
      result |= Math.round(a + (b - a) * f) << shift;
    }
    return result;
  }

  public static GradientDrawable createBackground(MainActivity activity) {
    final GradientDrawable background = new GradientDrawable();
    background.setCornerRadius(dpToPx(activity, 14));
    background.setColor(darkTheme ? 0xCC121C26 : 0xEEFFFFFF);
    background.setStroke(Math.max(1, dpToPx(activity, 1)), withAlpha(activity, accentColor(), highContrast ? 200 : 90));
    return background;
  }

  public static int dpToPx(MainActivity activity, int dp) {
    return Math.round(dp * activity.getResources().getDisplayMetrics().density);
  }

  // ---- Owned objects and posting ----

  public static Handler getUiHandler(MainActivity activity) { return activity.handler; }
  public static RadioSettings getSettings(MainActivity activity) { return activity.settings; }

  public static void runOnUi(MainActivity activity, Runnable task) { activity.runOnUiThread(task); }
  public static void postToUi(MainActivity activity, Runnable task) { activity.handler.post(task); }

  // ---- Cards ----

  public static TextView getPrimaryStateView(MainActivity activity) { return activity.stateViews.get("Digital"); }
  public static TextView getPrimaryHintView(MainActivity activity) { return activity.hintViews.get("Digital"); }
  public static TextView getSecondaryStateView(MainActivity activity) { return activity.stateViews.get("Bm"); }
  public static TextView getSecondaryHintView(MainActivity activity) { return activity.hintViews.get("Bm"); }
  public static TextView getTertiaryStateView(MainActivity activity) { return activity.stateViews.get("Analog"); }
  public static TextView getTertiaryHintView(MainActivity activity) { return activity.hintViews.get("Analog"); }
  public static TextView getLoginStateView(MainActivity activity) { return activity.stateViews.get("Dstar"); }
  public static TextView getLoginHintView(MainActivity activity) { return activity.hintViews.get("Dstar"); }
  public static TextView getNrlStatusView(MainActivity activity) { return activity.stateViews.get("Nrl"); }
  public static TextView getNrlHintView(MainActivity activity) { return activity.hintViews.get("Nrl"); }
  public static TextView getNrlServerView(MainActivity activity) { return activity.nrlServerView; }
  public static TextView getNrlGroupView(MainActivity activity) { return activity.nrlGroupView; }
  public static TextView getStatusLabel(MainActivity activity) { return activity.statusLabel; }
  public static TextView getRoomLabel(MainActivity activity) { return activity.roomLabel; }
  public static CharSequence getEmptyLabel(MainActivity activity) { return "当前房间: 无"; }

  public static CharSequence nrlGroupLabel(MainActivity activity) {
    final String name = activity.settings.prefs.getString("nrlGroupName", "").trim();
    final int group = activity.settings.getNrlGroup();
    return "群组: " + (name.isEmpty() ? String.valueOf(group) : name + " · " + group);
  }

  // Talker panels 1..3 and the D-STAR receive panel.
  public static TextView getFirstStateLabel(MainActivity activity) { return activity.talkerStates[0]; }
  public static TextView getFirstCallLabel(MainActivity activity) { return activity.talkerCallers[0]; }
  public static TextView getSecondStateLabel(MainActivity activity) { return activity.talkerStates[1]; }
  public static TextView getSecondCallLabel(MainActivity activity) { return activity.talkerCallers[1]; }
  public static TextView getThirdStateLabel(MainActivity activity) { return activity.talkerStates[2]; }
  public static TextView getThirdCallLabel(MainActivity activity) { return activity.talkerCallers[2]; }
  public static TextView getRxLabel(MainActivity activity) { return activity.rxLabel; }
  public static TextView getRxCallLabel(MainActivity activity) { return activity.rxText; }

  // A card's state line is rewritten right after these; the summary is recomputed after.
  public static void beginPrimaryStatusUpdate(MainActivity activity) { activity.cards.get("Digital").invalidate(); }
  public static void beginSecondaryStatusUpdate(MainActivity activity) { activity.cards.get("Bm").invalidate(); }
  public static void beginTertiaryStatusUpdate(MainActivity activity) { activity.cards.get("Analog").invalidate(); }
  public static void beginLoginStatusUpdate(MainActivity activity) { activity.cards.get("Dstar").invalidate(); }

  /** One line over the cards: how many shown modes are connected, connecting or idle. */
  public static void refreshStatusSummary(MainActivity activity) {
    int down = 0, connecting = 0, shown = 0;
    for (Map.Entry<String, TextView> entry : activity.stateViews.entrySet()) {
      if (activity.cards.get(entry.getKey()).getVisibility() != View.VISIBLE) continue;
      shown++;
      final String state = entry.getValue().getText().toString();
      if (state.equals("连接中")) connecting++;
      else if (state.equals("未连接")) down++;
    }
    activity.summaryView.setText("模式 " + shown + " · 连接中 " + connecting + " · 未连接 " + down);
  }

  // ---- Status, log and toast output (any thread) ----

  public static void showStatusMessage(MainActivity activity, String text) {
    activity.handler.post(() -> activity.messageView.setText(text));
  }

  public static void showToast(MainActivity activity, String text) {
    activity.handler.post(() -> Toast.makeText(activity, text, Toast.LENGTH_SHORT).show());
  }

  public static void appendLog(MainActivity activity, String line) {
    final String stamped = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + line;
    activity.handler.post(() -> {
      final CharSequence old = activity.logView.getText();
      final StringBuilder text = new StringBuilder(stamped);
      int lines = 1;
      for (int start = 0; start < old.length() && lines < LOG_LINES; lines++) {
        final int end = indexOf(old, '\n', start);
        text.append('\n').append(old, start, end);
        start = end + 1;
      }
      activity.logView.setText(text);
    });
  }

  private static int indexOf(CharSequence text, char c, int from) {
    for (int i = from; i < text.length(); i++) if (text.charAt(i) == c) return i;
    return text.length();
  }

  /** A receiver preset row: opens the web receiver in the browser. */
  public static void onPanelClick(MainActivity activity, ReceiverPreset preset, View v) {
    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(preset.url)));
  }

  // ---- JSON list results (DispatchRunnable kind 0, MainActivityPayloadTask mode 0, SendTask default) ----

  /** Picker n: 0 BM masters, 1 D-STAR reflectors, 2 NXDN reflectors: its title, the pref key its mode reads and the mode. */
  private static final String[][] PICKERS = {{"BM 服务器", "bmServerKey", "Bm"}, {"D-STAR 反射器", "dstarServer", "Dstar"}, {"NXDN 反射器", "nxdnServer", "Nxdn"}};

  /** Opens picker n over the rows the app holds ({"id","name"}, the current one checked); the button waits for the list. */
  public static void pickServer(MainActivity a, int n, Button button) {
    if (button != null) button.setEnabled(false);
    final String[][] rows = n == 0 ? ServerRegistry.servers : n == 1 ? ReflectorList.servers : NxdnConfig.servers;
    final String current = n == 0 ? a.settings.getBmServerKey() : n == 1 ? a.settings.getDstarServer() : a.settings.prefs.getString("nxdnServer", "NXDN-46002");
    final JSONArray list = new JSONArray();
    int checked = -1;
    for (String[] row : rows) {
      if (row[0].equalsIgnoreCase(current)) checked = list.length();
      list.put(new JSONObject(Map.of("id", row[0], "name", n == 1 ? ReflectorList.getReflectorName(row[0]) : row[1])));
    }
    a.handler.post(new DispatchRunnable(a, list, PICKERS[n][0], checked, java.util.Arrays.asList(MODE_KEYS).indexOf(PICKERS[n][2]), PICKERS[n][1], button, 0));
  }

  /** A fetched list (strings, or objects with a "name") offered for choosing; the button that asked works again. */
  public static void handleListResult(MainActivity activity, JSONArray list, String title, int checked, int value, String key, Button button) {
    if (button != null) button.setEnabled(true);
    final String[] names = new String[list.length()];
    for (int i = 0; i < names.length; i++) {
      final JSONObject item = list.optJSONObject(i);
      names[i] = item != null ? item.optString("name") : list.optString(i);
    }
    new AlertDialog.Builder(activity).setTitle(title).setSingleChoiceItems(names, checked, (dialog, which) -> {
      dialog.dismiss();
      final JSONObject item = list.optJSONObject(which);
      final String id = item != null ? item.optString("id") : list.optString(which);
      // The choice is saved under the key the mode reads and fills the form's field beside the button (its tag).
      activity.handler.post(new MainActivityPayloadTask(activity, list, which, value, () -> {
        activity.settings.putPref(key, id);
        if (button != null && button.getTag() instanceof EditText) ((EditText) button.getTag()).setText(id);
        showStatusMessage(activity, title + ": " + names[which]);
      }));
    }).setNegativeButton("取消", null).show();
  }

  /** Applies a list choice (then saves it); the mode of card value links again to it when it is linked. */
  public static void applyJsonList(MainActivity activity, JSONArray list, int index, int value, Runnable then) {
    if (then != null) then.run();
    if (isLinked(activity, MODE_KEYS[value])) connectMode(activity, MODE_KEYS[value], true);
  }

  /** The result text of a background operation. */
  public static void handleCallbackResult(int code, MainActivity activity, String result) {
    showStatusMessage(activity, code == 0 ? result : result + " (" + code + ")");
  }

  // ---- Menu ----

  /** Exit: remembered so that boot and the keep-alive service do not bring the app back. */
  public static void onExitMenuClick(MainActivity activity, View v) {
    activity.settings.putPref("userExited", "1");
    activity.finish();
  }

  // ==== AUDIO ====
  // The audio engine (8 kHz speaker and microphone, streamed capture and queued playback at a mode's
  // rate), the 16 kHz pipeline, PTT, the level meter and spectrum, and the audio settings dialog.
  private AudioPlayer audioPlayer;
  private AudioPipeline audioPipeline;
  private SignalMeterView levelMeter;
  private WaveformView spectrumView;
  private volatile boolean transmitting;
  private volatile int activeMode = -1;
  private volatile long activeModeAt;
  /** Without multi-listen, a mode keeps the speaker until it has been silent this long. */
  private static final long MODE_HOLD_MS = 2000L;

  /** From onCreate: the microphone permission, the level meter and spectrum over the PTT button, and its touch handling. */
  static void onCreateAudio(MainActivity a) {
    if (Build.VERSION.SDK_INT >= 23 && a.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      a.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 4);
    }
    a.levelMeter = new SignalMeterView(a, a);
    a.spectrumView = new WaveformView(a);
    final int at = a.content.indexOfChild(a.pttButton);
    final LinearLayout.LayoutParams meter = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(a, 24));
    meter.topMargin = dpToPx(a, 8);
    a.content.addView(a.levelMeter, at, meter);
    a.content.addView(a.spectrumView, at + 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(a, 64)));
    a.spectrumView.setActive(true);
    a.pttButton.setOnTouchListener(new TouchForwarder());
  }

  /** From onDestroy: transmit ends and the microphone and speakers are released. */
  static void onDestroyAudio(MainActivity a) {
    setTransmitting(a, false);
    if (a.audioPlayer != null) new RunnableTask(5, a.audioPlayer).run();
    if (a.audioPipeline != null) {
      a.audioPipeline.stopRecording();
      a.audioPipeline.stopPlayback();
    }
  }

  public static synchronized AudioPlayer getAudioPlayer(MainActivity a) {
    if (a.audioPlayer == null) {
      a.audioPlayer = new AudioPlayer(a.settings);
      a.audioPlayer.applyState();
    }
    return a.audioPlayer;
  }

  public static synchronized AudioPipeline getAudioPipeline(MainActivity a) {
    if (a.audioPipeline == null) {
      a.audioPipeline = new AudioPipeline(a);
      pipelineLevels(a.audioPipeline, getAudioPlayer(a));
    }
    return a.audioPipeline;
  }

  /** The engine's gains and AGC switch on the 16 kHz pipeline (its playback keeps its 2.5x lift). */
  private static void pipelineLevels(AudioPipeline pipeline, AudioPlayer player) {
    pipeline.micGain = player.micGain;
    pipeline.playbackGain = 2.5f * player.playbackGain;
    pipeline.agcEnabled = player.agcEnabled;
  }

  /** AudioSettingsTask after the engine took new settings: the current screen's pipeline follows. */
  public static void onPlayerCallback(AudioPlayer player) {
    final MainActivity a = current;
    if (a != null && a.audioPipeline != null) pipelineLevels(a.audioPipeline, player);
  }

  /** RunnableTask kind 5: the engine stops and forgets its AGC state; the next use restarts it. */
  public static void resetAudioEngine(AudioPlayer engine) {
    engine.stop();
    engine.resetState();
  }

  // ---- PTT and the transmit path ----

  /** The PTT button: press transmits, release or cancel stops. */
  public static boolean handleTouch(View v, MotionEvent event) {
    final MainActivity a = (MainActivity) v.getContext();
    final int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) setTransmitting(a, true);
    else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) setTransmitting(a, false);
    return true;
  }

  /**
   * PTT from the screen, keys, broadcasts or the overlay: the engine's 8 kHz microphone runs while pressed.
   * With the busy lock on, a press while a far station is received does not transmit, and the screen says why.
   */
  public static void setTransmitting(MainActivity a, boolean down) {
    if (a.transmitting == down) return;
    final String far = down && a.settings.isPttBusyLock() ? farTalker(a) : null;
    if (far != null) {
      ArchAppState.hwTx = false;
      TxLock.state = 0;
      showStatusMessage(a, "忙时锁定: " + far + " 正在发射，暂不能发射");
      return;
    }
    a.transmitting = down;
    digitalPtt(a, down);
    voicePtt(a, down);
    if (down) {
      getAudioPlayer(a).startMic(new MainActivityCallbacks(a, 4));
    } else {
      ArchAppState.hwTx = false;
      if (a.audioPlayer != null) {
        a.audioPlayer.stopMicrophone();
        a.audioPlayer.stopStream();
      }
      if (a.audioPipeline != null) a.audioPipeline.stopRecording();
    }
    a.handler.post(new ScreenStateTask(a, down, 3));
  }

  public static boolean isTransmitting(MainActivity a) { return a.transmitting; }

  /** The far station being received: the voice room's talker, or a D-STAR or talker panel's caller; null when none. */
  private static String farTalker(MainActivity a) {
    if (a.voiceRemoteTalker != null) return a.voiceRemoteTalker;
    if ("接收中".contentEquals(a.rxLabel.getText())) return a.rxText.getText().toString();
    for (int i = 0; i < a.talkerStates.length; i++) {
      if ("接收中".contentEquals(a.talkerStates[i].getText())) return a.talkerCallers[i].getText().toString();
    }
    return null;
  }

  /** 20 ms microphone frames at 8 kHz (engine, kind 4) go to the connected modes' senders while PTT is down. */
  public static void handleCapturedAudio(MainActivity a, short[] pcm) {
    if (a.transmitting && pcm != null) {
      sendDigitalAudio(a, pcm);
      sendNrlAudio(a, pcm);
      sendVoiceAudio(a, pcm);
    }
  }

  /** The 16 kHz pipeline's frames (RadioTask 10) and the engine's stream (kind 3), brought to 8 kHz. */
  public static void handleAudioFrame(MainActivity a, short[] pcm) { handleCapturedAudio(a, to8k(pcm)); }

  /** A 20 ms frame averaged down to 160 samples. */
  private static short[] to8k(short[] pcm) {
    final int factor = Math.max(1, pcm.length / 160);
    final short[] out = new short[pcm.length / factor];
    for (int i = 0; i < out.length; i++) {
      int sum = 0;
      for (int k = 0; k < factor; k++) sum += pcm[i * factor + k];
      out[i] = (short) (sum / factor);
    }
    return out;
  }

  /** RunnableTask 4 (a theme redraw): the PTT button in its colour for the current transmit state. */
  public static void refreshView(View v) { updateIndicatorState((MainActivity) v.getContext(), isTransmitting((MainActivity) v.getContext())); }

  // ---- Received audio ----

  /** Received voice is played unless we transmit or the user exited the app. */
  public static boolean isReceiveAudioEnabled(MainActivity a) {
    return !"1".equals(a.settings.prefs.getString("userExited", "0"));
  }

  private static boolean canPlay(MainActivity a) { return isReceiveAudioEnabled(a) && !a.transmitting; }

  /** 8 kHz voice (kind 5) starts the speaker; 16 kHz (kind 7) goes to the pipeline; 20 ms frames at another rate (kind 9) are queued. */
  public static void handleDecodedAudio(MainActivity a, short[] pcm) { if (canPlay(a)) getAudioPlayer(a).playWithStart(pcm); }
  public static void handleReceivedAudio(MainActivity a, short[] pcm) { if (canPlay(a)) getAudioPipeline(a).play(pcm); }
  public static void handlePlaybackAudio(MainActivity a, short[] pcm) { if (canPlay(a)) getAudioPlayer(a).enqueue(pcm, pcm.length * 50); }
  /** Other PCM is heard only while the speaker already runs. */
  public static void handleMonitorAudio(MainActivity a, short[] pcm) { if (canPlay(a)) getAudioPlayer(a).play(pcm); }

  /** A FrameListener frame goes to the UI thread, then to the 8 kHz speaker (mode 0) or the monitor. */
  public static void postPcmFrame(int mode, MainActivity a, short[] pcm) { a.handler.post(new ShortArrayTask(mode, a, pcm)); }

  /** A mode takes the speaker when it is free, or keeps it while it keeps receiving. */
  public static void markModeActive(MainActivity a, int mode) {
    final long now = System.currentTimeMillis();
    if (a.activeMode == mode || now - a.activeModeAt > MODE_HOLD_MS) {
      a.activeMode = mode;
      a.activeModeAt = now;
    }
  }

  /** With multi-listen every mode plays; without it only the mode holding the speaker. */
  public static boolean isModeActive(MainActivity a, int mode) { return a.settings.isMultiListen() || a.activeMode == mode; }

  // ---- The audio settings dialog (menu entry 2) ----

  public static String formatLevel(MainActivity a, int db) { return (db > 0 ? "+" : "") + db + " dB"; }

  /** AGC on or off (saved by the wrapping CheckedStateTask): the engine resets and applies it, the sliders follow. */
  public static void onBrowseCheckedChanged(MainActivity a, AgcSliderRefreshTask task, CompoundButton button, boolean checked) {
    applyAudio(a, 1);
    task.run();
  }

  public static void onWrappedCheckedChanged(CheckedStateTask task, CompoundButton.OnCheckedChangeListener inner, CompoundButton button, boolean checked) {
    task.run();
    inner.onCheckedChanged(button, checked);
  }

  /** Posts the engine's settings update (mode 0 apply, 1 reset and apply), then the pipeline's. */
  private static void applyAudio(MainActivity a, int mode) {
    final AudioPlayer player = getAudioPlayer(a);
    a.handler.post(new AudioSettingsTask(player, mode));
    a.handler.post(new AudioSettingsTask(player, 2));
  }

  /** Menu entry 2: AGC switch, microphone gain (txDb) and volume (rxDb), -30..30 dB, saved and applied as they change. */
  public static void onAudioMenuClick(MainActivity a, View v) {
    final LinearLayout box = new LinearLayout(a);
    box.setOrientation(LinearLayout.VERTICAL);
    final int pad = dpToPx(a, 16);
    box.setPadding(pad, pad, pad, 0);
    final Switch agc = new Switch(a);
    agc.setText("自动增益 (AGC)");
    agc.setChecked(a.settings.isAgc());
    final TextView gainLabel = a.text("", 14, getIdleColor());
    final TextView volumeLabel = a.text("", 14, getIdleColor());
    final SeekBar gain = dbSlider(a, "txDb", a.settings.getTxDb(), gainLabel);
    final SeekBar volume = dbSlider(a, "rxDb", a.settings.getRxDb(), volumeLabel);
    box.addView(agc);
    box.addView(a.text("麦克风增益", 14, getHintColor()));
    box.addView(gainLabel);
    box.addView(gain);
    box.addView(a.text("音量", 14, getHintColor()));
    box.addView(volumeLabel);
    box.addView(volume);
    final AgcSliderRefreshTask refresh = new AgcSliderRefreshTask(a, gain, volume, gainLabel, volumeLabel, 0);
    agc.setOnCheckedChangeListener(new CheckedChangeListener(new CheckedStateTask(a.settings, "agc", agc), new CheckedChangeListener(a, refresh)));
    refresh.run();
    new AlertDialog.Builder(a).setTitle("音频设置").setView(box).setPositiveButton("确定", null).show();
  }

  private static SeekBar dbSlider(MainActivity a, String key, int db, TextView label) {
    final SeekBar bar = new SeekBar(a);
    bar.setMax(60);
    bar.setProgress(db + 30);
    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        a.settings.putPref(key, String.valueOf(progress - 30));
        label.setText(formatLevel(a, progress - 30));
        applyAudio(a, 0);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });
    return bar;
  }

  // ==== DIGITAL ====
  // ---- Digital modes: DMR (Digital, BM over HBP), D-STAR, NXDN, FMO, APRS ----

  private volatile HbpClient digitalClient;
  private volatile HbpClient bmClient;
  private final String[] hbpMessages = {"", ""};
  private VoiceListener digitalVoice;
  private VoiceListener bmVoice;
  private RadioActions digitalActions;
  private RadioActions bmActions;
  private RadioActions dstarActions;
  private RadioActions nxdnActions;
  private volatile DStarSession dstarSession;
  private volatile NxdnSession nxdnSession;
  private volatile FmoClient fmoClient;
  private AprsClient aprsClient;
  private TextView fmoStatus;
  private TextView fmoRooms;
  private LinearLayout fmoStations;
  private LinearLayout appStations;
  private volatile boolean digitalTx;
  private final short[] txPcm = new short[480];
  private int txLen;

  /** Called from onCreate: the modes' talker records, the FMO panel, auto-connect and APRS. */
  public static void onCreateDigital(MainActivity a) {
    a.digitalActions = new RadioActions(a, 0);
    a.bmActions = new RadioActions(a, 1);
    a.dstarActions = new RadioActions(a, 0);
    a.nxdnActions = new RadioActions(a, 0);
    final LinearLayout fmo = a.panel("FMO 在线");
    a.fmoStatus = a.text("FMO 未连接", 13, getHintColor());
    a.fmoRooms = a.text("", 13, getHintColor());
    a.fmoStations = new LinearLayout(a);
    a.fmoStations.setOrientation(LinearLayout.VERTICAL);
    a.appStations = new LinearLayout(a);
    a.appStations.setOrientation(LinearLayout.VERTICAL);
    fmo.addView(a.fmoStatus);
    fmo.addView(a.fmoRooms);
    fmo.addView(a.fmoStations);
    fmo.addView(a.appStations);
    for (String key : new String[]{"Digital", "Bm", "Dstar", "Nxdn"}) {
      if ("1".equals(a.settings.prefs.getString("auto" + key, "0"))) connectMode(a, key, true);
    }
    startAprs(a);
  }

  /** Ends every digital link and APRS (exit, or another mode taking over). */
  public static void disconnectDigital(MainActivity a) {
    for (String key : new String[]{"Digital", "Bm", "Dstar", "Nxdn"}) connectMode(a, key, false);
    stopAprs(a);
  }

  /** Connects (on) or disconnects the mode of card key: Digital, Bm, Dstar or Nxdn. Network work runs off the UI thread. */
  public static void connectMode(MainActivity a, String key, boolean on) {
    new Thread(() -> {
      try {
        if (key.equals("Digital") || key.equals("Bm")) connectHbp(a, key.equals("Bm"), on);
        else if (key.equals("Dstar")) connectDstar(a, on);
        else if (key.equals("Nxdn")) connectNxdn(a, on);
      } catch (Exception e) {
        showModeState(a, key, 3, "网络错误: " + e.getMessage());
      }
    }, "digital-connect").start();
  }

  private static int peerId(int dmrId, int essid) {
    return dmrId <= 9999999 ? dmrId * 100 + essid : dmrId;
  }

  private static void connectHbp(MainActivity a, boolean bm, boolean on) {
    final RadioSettings s = a.settings;
    final HbpClient old = bm ? a.bmClient : a.digitalClient;
    if (old != null) old.shutdown();
    if (!bm) connectFmo(a, on);
    if (!on) return;
    final int dmrId = bm ? s.getServerDmrId() : s.getDmrId();
    if (dmrId <= 0) {
      showModeState(a, bm ? "Bm" : "Digital", 3, "请先设置身份 (DMR ID)");
      return;
    }
    final String[] row = ServerRegistry.findServer(bm ? s.getBmServerKey() : "ARCH");
    final String statics = s.prefs.getString("bmStaticTgs", "").trim();
    final HbpClient client = bm
        ? new HbpClient(row[2], Integer.parseInt(row[3]), peerId(dmrId, s.getDmrEssid()), dmrId, s.getBmTg(), 9, 2, 1,
            s.getCallsignFor("bmCallsign"), s.getServerPassword(), statics.isEmpty() ? "" : "TS2=" + statics + ";", false, new HbpEventListener(a, true))
        : new HbpClient(row[2], Integer.parseInt(row[3]), peerId(dmrId, s.getEssid()), dmrId, s.getTg(), 9, 2, 1,
            s.getCallsign(), s.getPassword(), "", false, new HbpEventListener(a, false));
    if (bm) {
      a.bmClient = client;
      a.bmVoice = new MainActivityCallback(a, client, 1);
    } else {
      a.digitalClient = client;
      a.digitalVoice = new MainActivityCallback(a, client, 1);
    }
    client.connect();
  }

  private static void connectFmo(MainActivity a, boolean on) {
    final FmoClient old = a.fmoClient;
    a.fmoClient = null;
    if (old != null) old.disconnect();
    final String call = a.settings.getCallsign();
    if (!on || call.isEmpty() || a.settings.getDmrId() <= 0) return;
    final FmoClient client = new FmoClient(a.getFilesDir(), call, a.settings.getDmrId(), a);
    a.fmoClient = client;
    client.connectThread = new Thread(new FmoWorker(client, 0), "fmo-connect");
    client.connectThread.start();
  }

  /** D-STAR: through the reflector's DMR port with the vocoder when the row names one, else DCS. */
  private static void connectDstar(MainActivity a, boolean on) throws Exception {
    final DStarSession old = a.dstarSession;
    a.dstarSession = null;
    if (old != null) old.stopSession();
    if (!on) return;
    final RadioSettings s = a.settings;
    String[] row = ReflectorList.servers[0];
    for (String[] r : ReflectorList.servers) if (r[0].equalsIgnoreCase(s.getDstarServer())) row = r;
    final String module = s.getDstarModule();
    final DStarSession d = new DStarSession(a);
    d.listener = a.dstarActions;
    d.module = module;
    d.myCall = DStarSession.formatCallsign(s.getDstarCallsign(), module);
    d.localCall = d.myCall;
    d.yourCall = row[0];
    d.remoteCall = DStarSession.formatCallsign(row[0], module);
    a.dstarSession = d;
    showModeState(a, "Dstar", 0, "连接 " + row[0] + " " + module);
    if (row.length > 5 && !row[5].isEmpty()) {
      final VocoderSession v = new VocoderSession(a);
      v.listener = a.dstarActions;
      v.module = module;
      d.session = v;
      v.start(row[3], Integer.parseInt(row[5]), peerId(s.getDmrId(), s.getEssid()), s.getDmrId(), s.getDstarCallsign(), s.getPassword());
    } else {
      d.address = InetAddress.getByName(row[3]);
      d.socket = new DatagramSocket();
      d.startThreads();
    }
  }

  private static void connectNxdn(MainActivity a, boolean on) {
    final NxdnSession old = a.nxdnSession;
    a.nxdnSession = null;
    if (old != null) old.stop();
    if (!on) return;
    final String id = a.settings.prefs.getString("nxdnServer", "NXDN-46002");
    for (String[] row : NxdnConfig.servers) {
      if (row[0].equalsIgnoreCase(id)) {
        final NxdnSession n = new NxdnSession(a.nxdnActions, row[2], Integer.parseInt(row[3]),
            a.settings.getCallsignFor("nxdnCallsign"), Integer.parseInt(id.replaceAll("\\D", "")));
        a.nxdnSession = n;
        n.start();
        return;
      }
    }
    showModeState(a, "Nxdn", 3, "无此 NXDN 服务器: " + id);
  }

  /** A card's state line in RadioActions' numbering (0 connecting, 1 connected, 2/3 down) and its hint. */
  public static void showModeState(MainActivity a, String key, int state, String hint) {
    final int index = java.util.Arrays.asList(MODE_KEYS).indexOf(key);
    a.handler.post(new ActionRunnable(a, index, state == 1 ? "空闲" : state == 0 ? "连接中" : "未连接", 0));
    a.handler.post(new ActionRunnable(a, index, hint, 1));
  }

  // ---- HBP events (HbpEventListener: bm=false the Digital card, true the BM card) ----

  /** A 27-byte AMBE burst: decoded to 480 samples and handed to the link's VoiceListener. */
  public static void onHbpAmbeFrame(MainActivity a, boolean bm, byte[] frame) {
    final VoiceListener out = bm ? a.bmVoice : a.digitalVoice;
    if (out != null) out.onVoiceData(VocoderSession.sharedVocoder(a).decode(frame, 9));
  }

  public static void onHbpLog(MainActivity a, boolean bm, String msg) {
    appendLog(a, (bm ? "BM: " : "DMR: ") + msg);
  }

  public static void onHbpStateChange(MainActivity a, int state, boolean bm, String msg) {
    a.hbpMessages[bm ? 1 : 0] = msg;
    appendLog(a, (bm ? "BM " : "数字中继 ") + msg);
    final HbpClient client = bm ? a.bmClient : a.digitalClient;
    if (client != null) a.handler.post(new SendTask(a, client, state));
  }

  /** The card of an HBP client; its state 0 idle, 1 logging in, 2 connected, 3 failed maps onto UiTask's. */
  public static void handleClientState(MainActivity a, HbpClient client, int state) {
    // States are posted from several threads, so the client's state when this runs is the one shown.
    state = client.state;
    final boolean bm = client == a.bmClient;
    if (!bm && client != a.digitalClient) return;
    new UiTask(state == 2 ? 1 : state == 1 ? 0 : state == 0 ? 2 : 3, bm ? 3 : 2, bm ? a.bmActions : a.digitalActions).run();
    if (state != 2) new ActionRunnable(a, bm ? 1 : 0, a.hbpMessages[bm ? 1 : 0], 1).run();
  }

  /** A stream starts: the caller on talker panel 1 (Digital) or 2 (BM). */
  public static void onHbpCallStart(MainActivity a, boolean bm, int src, int tg) {
    runOnUi(a, new RadioTask(bm ? a.bmActions : a.digitalActions, callsignFor(a, src) + " → TG " + tg, bm ? 6 : 5));
  }

  /** A stream ends: logged, and the talker panel goes back to idle. */
  public static void onHbpCallEnd(MainActivity a, boolean bm, int src, int tg, int seconds) {
    if (bm) a.bmActions.finishCall(src, seconds);
    else a.digitalActions.sendMessage(tg, callsignFor(a, src));
  }

  /** Decoded HBP voice, played as source 1 (Digital) or 2 (BM). */
  public static void onHbpVoice(MainActivity a, HbpClient client, short[] pcm) {
    final int source = client == a.bmClient ? 2 : 1;
    if (!isReceiveAudioEnabled(a) || pcm.length == 0) return;
    markModeActive(a, source);
    final AudioPlayer player = getAudioPlayer(a);
    if (isModeActive(a, source) && player != null && !isTransmitting(a)) player.playWithStart(pcm);
  }

  // ---- Transmit: PTT and 8 kHz microphone PCM to the connected digital links ----

  private static List<HbpClient> hbpTargets(MainActivity a, String mode) {
    final List<HbpClient> list = new java.util.ArrayList<>();
    final DStarSession d = a.dstarSession;
    for (HbpClient c : new HbpClient[]{mode.equals("bm") ? null : a.digitalClient, mode.equals("bm") || mode.equals("auto") ? a.bmClient : null,
        mode.equals("bm") || d == null || d.session == null ? null : d.session.client}) {
      if (c != null && c.isConnected()) list.add(c);
    }
    return list;
  }

  private static String pttMode(MainActivity a) {
    return a.settings.prefs.getString("pttTargetMode", "auto");
  }

  /** PTT press or release for the digital links that pttTargetMode names (analog/network are other modes'). */
  public static void digitalPtt(MainActivity a, boolean down) {
    final String mode = pttMode(a);
    if (mode.equals("analog") || mode.equals("network")) return;
    final DStarSession d = mode.equals("bm") ? null : a.dstarSession;
    final FmoClient f = mode.equals("bm") ? null : a.fmoClient;
    synchronized (a.txPcm) {
      a.digitalTx = down;
      a.txLen = 0;
      for (HbpClient c : hbpTargets(a, mode)) {
        if (down) c.startTransmit();
        else c.endTransmit();
      }
      if (d != null && d.session == null && d.canSend()) {
        if (down) {
          d.seq = 0;
          d.closing = true;
        } else {
          d.sendVoice(true, d.vocoder.encode(new short[160]));
          d.closing = false;
          d.txCount++;
        }
      }
      if (f != null && down) {
        f.streamBase = System.currentTimeMillis() & 0xFFFFFFFFL;
        f.frameCount = 0;
        f.pcmBuffer.reset();
      }
    }
  }

  /** Microphone PCM while the PTT is down: 60 ms bursts to HBP, 20 ms frames to DCS, 40 ms Opus frames to FMO. */
  public static void sendDigitalAudio(MainActivity a, short[] pcm) {
    if (!a.digitalTx) return;
    final String mode = pttMode(a);
    final FmoClient f = mode.equals("bm") ? null : a.fmoClient;
    if (f != null && f.running) {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      for (short v : pcm) {
        bytes.write(v);
        bytes.write(v >> 8);
      }
      try {
        f.pcmBuffer.write(bytes.toByteArray());
        f.sendPendingAudio();
      } catch (Exception e) {
        appendLog(a, "FMO 发送失败: " + e.getMessage());
      }
    }
    synchronized (a.txPcm) {
      for (short v : pcm) {
        a.txPcm[a.txLen++] = v;
        if (a.txLen < 480) continue;
        a.txLen = 0;
        final byte[] burst = VocoderSession.sharedVocoder(a).encode(a.txPcm, 9);
        for (HbpClient c : hbpTargets(a, mode)) c.sendVoiceFrame(burst);
        final DStarSession d = mode.equals("bm") ? null : a.dstarSession;
        if (d == null || d.session != null || !d.canSend()) continue;
        for (int i = 0; i < 3; i++) {
          d.sendVoice(false, java.util.Arrays.copyOfRange(burst, i * 9, i * 9 + 9));
          d.txCount++;
        }
      }
    }
  }

  // ---- FMO (MainActivity is the FmoClient's FmoListener; called on its threads) ----

  @Override
  public void onFmoState(int state, String summary) {
    appendLog(this, summary);
    handler.post(() -> fmoStatus.setText(summary));
  }

  /** 20 ms of HQ voice (48 kHz FMO, or the voice room's rate) averaged down to 160 samples at 8 kHz and played. */
  @Override
  public void onHqVoice(int streamId, String src, short[] pcm) {
    dstarActions.playAudio(src.trim(), to8k(pcm));
  }

  @Override
  public void onFmoOnline(List items) {
    handler.post(new ActivityListTask(this, items, 0));
  }

  @Override
  public void onFmoAppOnline(List items) {
    handler.post(new ActivityListTask(this, items, 1));
  }

  @Override
  public void onFmoVoice(int streamId, String src, short[] pcm) {
    dstarActions.playAudio(src, pcm);
  }

  @Override
  public void onRooms(String summary) {
    handler.post(() -> fmoRooms.setText("房间: " + summary));
  }

  @Override
  public void onFmoLog(String msg) {
    appendLog(this, msg);
  }

  /** The online FMO stations (FmoStation rows). */
  public static void showItems(MainActivity a, List items) {
    a.fmoStations.removeAllViews();
    for (Object item : items) {
      final FmoStation station = (FmoStation) item;
      a.fmoStations.addView(a.text(station.name + " · " + String.format(Locale.US, "%.3f", station.frequency) + " MHz", 13, getIdleColor()));
    }
  }

  /** The online app stations (TimedMessage rows: callsign, last seen, DMR id); a tap calls the station. */
  public static void updateItems(MainActivity a, List items) {
    a.appStations.removeAllViews();
    for (Object item : items) {
      final TimedMessage station = (TimedMessage) item;
      final TextView row = a.text(station.name + " · " + station.kind, 14, accentColor());
      row.setOnClickListener(new MainClickDispatcher(a, station, 3));
      a.appStations.addView(row);
    }
  }

  /** Calls an app station by its DMR id through the Digital link (private-call header and terminator). */
  public static void onTimedMessageClick(MainActivity a, TimedMessage station, View v) {
    final HbpClient client = a.digitalClient;
    if (client == null || !client.isConnected()) {
      showToast(a, "数字中继未连接");
      return;
    }
    client.sendHeader(station.kind);
    showToast(a, "已呼叫 " + station.name + " (" + station.kind + ")");
  }

  // ---- APRS ----

  private static final int REQUEST_LOCATION = 5;

  public static void startAprs(MainActivity a) {
    askLocation(a);
    if (a.aprsClient == null) a.aprsClient = new AprsClient(a, a.settings, new MainActivityCallbacks(a, 8));
    a.aprsClient.start();
  }

  public static void stopAprs(MainActivity a) {
    if (a.aprsClient != null) a.aprsClient.stop();
  }

  /** APRS positions need the location: asked for while APRS is on. */
  private static void askLocation(MainActivity a) {
    if (Build.VERSION.SDK_INT >= 23 && a.settings.isAprsEnabled() && a.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      a.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
    }
  }

  /** Once the location is granted APRS starts again with it; a request made while the microphone's was open is made again after it. */
  public static void onPermissionResult(MainActivity a, int requestCode, int[] results) {
    if (requestCode == 4) askLocation(a);
    else if (requestCode == REQUEST_LOCATION && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
      stopAprs(a);
      startAprs(a);
    }
  }

  /** APRS settings (menu entry 6): callsign with its passcode shown, SSID, server, comment, symbol and beacon interval. */
  public static void showAprsDialog(MainActivity a) {
    final SharedPreferences p = a.settings.prefs;
    final LinearLayout form = new LinearLayout(a);
    form.setOrientation(LinearLayout.VERTICAL);
    final EditText call = formField(a, form, "呼号", p.getString("aprsCallsign", a.settings.getCallsign()));
    final EditText pass = formField(a, form, "验证码", AprsClient.computePasscode(call.getText().toString()));
    pass.setEnabled(false);
    call.addTextChangedListener(new FilteringTextWatcher(2, pass));
    final EditText ssid = formField(a, form, "SSID (0-15)", p.getString("aprsSsid", "9"));
    ssid.setInputType(InputType.TYPE_CLASS_NUMBER);
    final EditText server = formField(a, form, "服务器", p.getString("aprsServer", "asia.aprs2.net"));
    final EditText comment = formField(a, form, "注释", p.getString("aprsComment", ""));
    final EditText symbol = formField(a, form, "图标 (如 > 或 /k)", p.getString("aprsSymbol", ">"));
    final EditText interval = formField(a, form, "间隔 (秒, 30-3600)", p.getString("aprsInterval", "60"));
    interval.setInputType(InputType.TYPE_CLASS_NUMBER);
    final DialogInterface.OnClickListener save = (d, which) -> {
      a.settings.putPref("aprsSymbol", symbol.getText().toString().trim());
      a.settings.putPref("aprsInterval", interval.getText().toString().trim());
      new cn.pelredex.dmr.DialogClickListener(a, call, ssid, server, comment, 2).onClick(d, which);
    };
    new AlertDialog.Builder(a).setTitle("APRS 设置").setView(form)
        .setPositiveButton("保存并启用", save).setNegativeButton("停用", save).show();
  }

  /** A line of text added to a form: the dialogs', the identity and NRL registration screens'. */
  static TextView formLabel(LinearLayout form, CharSequence text, int sp) {
    final TextView view = new TextView(form.getContext());
    view.setText(text);
    view.setTextSize(sp);
    form.addView(view);
    return view;
  }

  /** A labelled text field added to a form. */
  static EditText formField(Context a, LinearLayout form, String label, String value) {
    formLabel(form, label, 13).setTextColor(getHintColor());
    final EditText field = new EditText(a);
    field.setText(value);
    form.addView(field);
    return field;
  }

  /** The APRS form's buttons: saves the fields, then enables (positive) or disables APRS-IS. */
  public static void onAprsFormClick(MainActivity a, EditText call, EditText ssid, EditText server, EditText comment,
      DialogInterface dialog, int which) {
    final boolean enable = which == DialogInterface.BUTTON_POSITIVE;
    a.settings.putPref("aprsCallsign", call.getText().toString().trim().toUpperCase(Locale.US));
    a.settings.putPref("aprsSsid", ssid.getText().toString().trim());
    a.settings.putPref("aprsServer", server.getText().toString().trim());
    a.settings.putPref("aprsComment", comment.getText().toString().trim());
    a.settings.putPref("aprsEnabled", enable ? "1" : "0");
    stopAprs(a);
    if (enable) startAprs(a);
    showToast(a, enable ? "APRS 已启用" : "APRS 已停用");
  }

  // ==== MAINSCREEN ====
  // ---- Main screen: link, talker and voice-call records (RadioActions, on session threads) ----

  private static final String[] MODE_KEYS = {"Digital", "Bm", "Analog", "Dstar", "Ysf", "P25", "Nxdn", "Network", "Nrl"};
  private static final String[] MODE_TITLES = {"数字中继", "BrandMeister", "模拟互联", "D-STAR", "YSF", "P25", "NXDN", "网络对讲", "NRL"};
  /** logMessage sources: 4 the D-STAR receive panel, 5 to 7 the talker panels (RadioTask 5 to 7). */
  private static final String[] SOURCE_NAMES = {"", "", "", "", "D-STAR", "数字中继", "BM", "NXDN"};
  private static final String[] THEME_LABELS = {"浅色", "深色", "深色 · 扫描线", "深色 · 高对比度"};
  /** D-STAR voice ends after this much silence; a talker panel without news clears after SLOT_MS. */
  private static final long VOICE_END_MS = 1500L, SLOT_MS = 8000L;

  private volatile boolean linkConnected, linkConnecting;
  private volatile String talker = "", lastTalker = "", altTalker = "", channelTalker = "", lastChannelTalker = "";
  private volatile long talkStart, lastTalkerTime, altTalkStart, channelTalkStart, lastChannelTalkTime;
  private volatile String voiceCaller = "", lastSource = "";
  private volatile long voiceStart, voiceLastPacket;
  private volatile Runnable voiceEndTask;
  /** Per logMessage source: the caller shown and since when; guarded by slotLock like the slots. */
  private final String[] heard = new String[8];
  private final long[] heardAt = new long[8];
  private final Object slotLock = new Object();
  private final long[] slotDeadlines = new long[3];
  private final boolean[] slotFlags = new boolean[3];
  private final Object[] slotValues = new Object[3];
  private ArrayList<String[]> stations;
  private final TextView[] optionRows = new TextView[7];

  public static void setConnected(MainActivity a, boolean on) { a.linkConnected = on; }
  public static void setConnecting(MainActivity a, boolean on) { a.linkConnecting = on; }
  public static boolean isOnline(MainActivity a) { return a.linkConnected; }
  /** The NXDN talker's gate (RadioActions.updateTalkgroup): its reflector answers. */
  public static boolean isRadioOnline(MainActivity a) { final NxdnSession n = a.nxdnSession; return n != null && n.linked; }
  /** The D-STAR link's retries (RadioActions.setState) follow its auto-connect switch. */
  public static boolean isAutoReconnect(MainActivity a) { return "1".equals(a.settings.prefs.getString("autoDstar", "0")); }
  public static String getTalker(MainActivity a) { return a.talker; }
  public static void setTalker(MainActivity a, String s) { a.talker = s; }
  public static long getTalkStart(MainActivity a) { return a.talkStart; }
  public static void setTalkStart(MainActivity a, long t) { a.talkStart = t; }
  public static String getLastTalker(MainActivity a) { return a.lastTalker; }
  public static void setLastTalker(MainActivity a, String s) { a.lastTalker = s; }
  public static long getLastTalkerTime(MainActivity a) { return a.lastTalkerTime; }
  public static void setLastTalkerTime(MainActivity a, long t) { a.lastTalkerTime = t; }
  public static String getAltTalker(MainActivity a) { return a.altTalker; }
  public static void setAltTalker(MainActivity a, String s) { a.altTalker = s; }
  public static long getAltTalkStart(MainActivity a) { return a.altTalkStart; }
  public static void setAltTalkStart(MainActivity a, long t) { a.altTalkStart = t; }
  public static String getChannelTalker(MainActivity a) { return a.channelTalker; }
  public static void setChannelTalker(MainActivity a, String s) { a.channelTalker = s; }
  public static void setChannelTalkStart(MainActivity a, long t) { a.channelTalkStart = t; }
  public static void setLastChannelTalker(MainActivity a, String s) { a.lastChannelTalker = s; }
  public static void setLastChannelTalkTime(MainActivity a, long t) { a.lastChannelTalkTime = t; }
  public static long getVoiceStart(MainActivity a) { return a.voiceStart; }
  public static void setVoiceStart(MainActivity a, long t) { a.voiceStart = t; }
  public static void setVoiceCaller(MainActivity a, String s) { a.voiceCaller = s; }
  public static void setVoiceLastPacket(MainActivity a, long t) { a.voiceLastPacket = t; }
  public static Runnable getVoiceEndTask(MainActivity a) { return a.voiceEndTask; }
  public static void clearVoiceEndTask(MainActivity a) { a.voiceEndTask = null; }
  /** The D-STAR call on the receive panel (null: none). */
  public static void setCurrentCall(MainActivity a, String caller) { a.voiceCaller = caller == null ? "" : caller; }
  public static String getLastSource(MainActivity a) { return a.lastSource; }
  public static void setLastSource(MainActivity a, String s) { a.lastSource = s; }
  public static Object getSlotLock(MainActivity a) { return a.slotLock; }
  public static long[] getSlotDeadlines(MainActivity a) { return a.slotDeadlines; }
  public static boolean[] getSlotFlags(MainActivity a) { return a.slotFlags; }
  public static Object[] getSlotValues(MainActivity a) { return a.slotValues; }

  /** Each D-STAR packet moves the end of the call; it ends (task 6) after VOICE_END_MS of silence. */
  public static void scheduleVoiceEnd(MainActivity a) {
    final Runnable old = a.voiceEndTask;
    if (old != null) a.handler.removeCallbacks(old);
    final Runnable end = new MainActivityTask(a, 6);
    a.voiceEndTask = end;
    a.handler.postDelayed(end, VOICE_END_MS);
  }

  /** MainActivityTask 6: the D-STAR call is logged with its length and the receive panel goes idle. */
  public static void endVoiceCall(MainActivity a) {
    a.voiceEndTask = null;
    final long start = a.voiceStart;
    if (start == 0L) return;
    addCall(a, 4, a.voiceCaller, (int) Math.max(1, (a.voiceLastPacket - start) / 1000L), "");
    a.voiceStart = 0L;
    a.voiceCaller = "";
    showIdleState(a);
  }

  /** MainActivityTask 3: the D-STAR receive panel, and the D-STAR card while its link is up, back to idle. */
  public static void showIdleState(MainActivity a) {
    a.lastSource = "";
    setLine(a.rxLabel, "空闲", getIdleColor());
    setLine(a.rxText, "等待呼叫", getHintColor());
    if (a.linkConnected) {
      setLine(getLoginStateView(a), "空闲", getIdleColor());
      setLine(getLoginHintView(a), "等待呼叫", getHintColor());
    }
  }

  /** MainActivityTask 4: a new D-STAR source also shows on the D-STAR card. */
  public static void refreshRx(MainActivity a) {
    setLine(getLoginStateView(a), "接收中", getActiveColor());
    setLine(getLoginHintView(a), a.lastSource, getIdleColor());
    refreshStatusSummary(a);
  }

  private static void setLine(TextView view, String text, int color) {
    if (view == null) return;
    view.setText(text);
    view.setTextColor(color);
  }

  private static int stateColor(String text) {
    return "接收中".equals(text) ? getActiveColor() : "连接中".equals(text) ? getConnectingColor() : getIdleColor();
  }

  // ---- Call log and names ----

  /** A caller on a panel (RadioTask 5 to 9): logged once per caller; panels 5 to 7 clear by themselves (SlotTimeoutTask). */
  public static void logMessage(int source, MainActivity a, String text) {
    final boolean fresh;
    synchronized (a.slotLock) {
      fresh = !text.equals(a.heard[source]);
      if (fresh) {
        a.heard[source] = text;
        a.heardAt[source] = System.currentTimeMillis();
      }
      if (source >= 5) {
        final int slot = source - 5;
        a.slotDeadlines[slot] = System.currentTimeMillis() + SLOT_MS;
        a.slotValues[slot] = text;
        if (!a.slotFlags[slot]) {
          a.slotFlags[slot] = true;
          a.handler.postDelayed(new SlotTimeoutTask(a, slot), SLOT_MS);
        }
      }
    }
    if (fresh) appendLog(a, SOURCE_NAMES[source] + " 接收: " + text);
  }

  /** NXDN (and Digital) call ends: finishCall's default record. */
  public static void logCall(int seconds, MainActivity a, String caller) { addCall(a, 7, caller, seconds, ""); }

  /** BM call ends: finishCall's mode-1 record. */
  public static void logAltCall(int seconds, MainActivity a, String caller) { addCall(a, 6, caller, seconds, ""); }

  /** Digital call ends on a channel (talkgroup); timed from when its caller was first shown. */
  public static void logChannelCall(int channel, MainActivity a, String caller) { addCall(a, 5, caller, 0, " → " + channel); }

  private static void addCall(MainActivity a, int source, String caller, int seconds, String extra) {
    synchronized (a.slotLock) {
      if (seconds <= 0) seconds = a.heardAt[source] > 0L ? (int) Math.max(1, (System.currentTimeMillis() - a.heardAt[source]) / 1000L) : 1;
      a.heard[source] = null;
      a.heardAt[source] = 0L;
      if (source >= 5) a.slotDeadlines[source - 5] = 0L;
    }
    appendLog(a, SOURCE_NAMES[source] + " 通话结束: " + caller + extra + " · " + seconds + " 秒");
  }

  /** SlotTimeoutTask: a talker panel whose slot expired without a call end goes idle. */
  public static void refreshSlots(MainActivity a) {
    for (int slot = 0; slot < 3; slot++) {
      synchronized (a.slotLock) {
        if (a.slotFlags[slot]) continue;
        a.heard[slot + 5] = null;
      }
      if ("接收中".contentEquals(a.talkerStates[slot].getText())) resetValueAt(slot, a, "");
    }
  }

  /** A radio id as a callsign: NXDN ids (16 bit) from NXDN.csv, DMR ids from the contacts; else the number. */
  public static String callsignFor(MainActivity a, int id) {
    final String nxdn = id <= 0xFFFF ? NxdnCsvUpdater.callsigns.get(id) : null;
    return nxdn != null ? nxdn : altCallsign(a, id);
  }

  /** A DMR id as a callsign from the contacts, else the number. */
  public static String altCallsign(MainActivity a, int id) {
    final Object name;
    synchronized (a.contacts.entries) {
      name = a.contacts.entries.get(id);
    }
    return name != null ? (String) name : String.valueOf(id);
  }

  // ---- Theme ----

  /** Reads the look from the prefs: theme dark/light, themeScanline and themeContrast. */
  public static void loadTheme(RadioSettings s) {
    darkTheme = s.isDarkTheme();
    scanlineTheme = darkTheme && "1".equals(s.prefs.getString("themeScanline", "0"));
    highContrast = darkTheme && "1".equals(s.prefs.getString("themeContrast", "0"));
  }

  private static int[] palette() {
    return new int[] {getIdleColor(), getHintColor(), getConnectingColor(), getActiveColor(), accentColor()};
  }

  /** MainActivityTask 7: the saved look applied to the running screen: text colours, cards and the background. */
  public static void applyTheme(MainActivity a) {
    final int[] from = palette();
    loadTheme(a.settings);
    recolor(a, (View) a.content.getParent(), from, palette());
    a.getWindow().setBackgroundDrawable(new GridBackgroundDrawable(a));
  }

  private static void recolor(MainActivity a, View v, int[] from, int[] to) {
    if (v instanceof TextView && !(v instanceof Button)) {
      final int color = ((TextView) v).getCurrentTextColor();
      for (int i = 0; i < from.length; i++) {
        if (color == from[i]) {
          ((TextView) v).setTextColor(to[i]);
          break;
        }
      }
    }
    if (v == a.pttButton) new RunnableTask(4, v).run();
    else if (v.getBackground() instanceof GradientDrawable) v.setBackground(createBackground(a));
    v.invalidate();
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) recolor(a, ((ViewGroup) v).getChildAt(i), from, to);
    }
  }

  private static int themeIndex(RadioSettings s) {
    if (!s.isDarkTheme()) return 0;
    return "1".equals(s.prefs.getString("themeScanline", "0")) ? 2 : "1".equals(s.prefs.getString("themeContrast", "0")) ? 3 : 1;
  }

  // ---- General settings (menu entry 1): modes, look, listening, voice room ----

  public static void showGeneralSettings(MainActivity a) {
    final LinearLayout box = new LinearLayout(a);
    box.setOrientation(LinearLayout.VERTICAL);
    final int pad = dpToPx(a, 16);
    box.setPadding(pad, pad / 2, pad, pad / 2);
    for (int m = 0; m < MODE_KEYS.length; m++) {
      box.addView(a.text(MODE_TITLES[m], 16, accentColor()));
      switchRow(a, box, "显示卡片", "show", m);
      // D-STAR and BM have no mode switch of their own.
      if (m != 1 && m != 3) switchRow(a, box, "启用（连接）", "mode", m);
      switchRow(a, box, "启动时自动连接", "auto", m);
      if (m == 0) optionRow(a, box, 6, "通话组: " + a.settings.getTg());
    }
    box.addView(a.text("外观与收听", 16, accentColor()));
    optionRow(a, box, 0, "主题: " + THEME_LABELS[themeIndex(a.settings)]);
    switchRow(a, box, "多模式同时收听", "multiListen", -1);
    optionRow(a, box, 1, "语音房间: " + a.settings.getNetRoom());
    optionRow(a, box, 2, "NRL 群组: " + a.settings.getNrlGroup());
    optionRow(a, box, 3, "BM 服务器与通话组");
    optionRow(a, box, 4, "D-STAR 反射器");
    optionRow(a, box, 5, "NXDN 反射器");
    final String[] actions = {"清空日志", "复位通话显示", "显示全部模式", "关闭全部自动连接", "更新联系人"};
    final int[] confirms = {2, 3, 4, 6, 8};
    for (int i = 0; i < actions.length; i++) {
      final Button b = new Button(a);
      b.setText(actions[i]);
      b.setAllCaps(false);
      final int which = confirms[i];
      final String question = actions[i] + "？";
      b.setOnClickListener(new DelegatingClickListener(() -> confirm(a, which, question), 0));
      box.addView(b);
    }
    final Button radio = new Button(a);
    radio.setText("网络电台");
    radio.setAllCaps(false);
    radio.setOnClickListener(new DelegatingClickListener(new MainActivityTask(a, 29), 1));
    box.addView(radio);
    final ScrollView scroll = new ScrollView(a);
    scroll.addView(box);
    final AlertDialog dialog = new AlertDialog.Builder(a).setTitle("设置").setView(scroll).setPositiveButton("完成", null).show();
    a.handler.post(new ButtonFocusRunnable(dialog.getButton(DialogInterface.BUTTON_POSITIVE), 0));
  }

  /** A switch row for pref key prefix+mode: saved by CheckedStateTask, then applied and redrawn. */
  private static void switchRow(MainActivity a, LinearLayout parent, String title, String prefix, int mode) {
    final String key = mode < 0 ? prefix : prefix + MODE_KEYS[mode];
    final LinearLayout row = new LinearLayout(a);
    final LinearLayout texts = new LinearLayout(a);
    texts.setOrientation(LinearLayout.VERTICAL);
    final TextView titleView = a.text(title, 14, getIdleColor());
    final TextView subtitle = a.text("", 12, getHintColor());
    texts.addView(titleView);
    texts.addView(subtitle);
    row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    final Switch toggle = new Switch(a);
    toggle.setTag(key);
    row.addView(toggle);
    final ViewUpdateRunnable redraw = new ViewUpdateRunnable(a, toggle, titleView, subtitle, row, key);
    redraw.run();
    toggle.setOnCheckedChangeListener(new CheckedChangeListener(new CheckedStateTask(a.settings, key, toggle), (button, on) -> {
      if (prefix.equals("show")) a.handler.post(new ModeSwitchTask(a, mode, on));
      else if (prefix.equals("mode")) a.handler.post(new ModeSwitchTask(a, on, mode));
      a.handler.post(redraw);
    }));
    parent.addView(row);
  }

  private static void optionRow(MainActivity a, LinearLayout parent, int index, String label) {
    final TextView row = a.text(label, 14, getIdleColor());
    row.setPadding(0, dpToPx(a, 10), 0, dpToPx(a, 10));
    row.setOnClickListener(new ClickDispatcher(a, index, 2));
    row.setTag("option" + index);
    a.optionRows[index] = row;
    parent.addView(row);
  }

  /** A settings row redrawn from its "1"/"0" pref key (ViewUpdateRunnable). */
  public static void updateSwitchRow(MainActivity a, Switch toggle, TextView title, TextView subtitle, LinearLayout row, String key) {
    final boolean on = "1".equals(a.settings.prefs.getString(key, "0"));
    if (toggle.isChecked() != on) toggle.setChecked(on);
    subtitle.setText(on ? "已开启" : "已关闭");
    subtitle.setTextColor(on ? getActiveColor() : getHintColor());
    title.setTextColor(getIdleColor());
    row.setAlpha(on ? 1f : 0.7f);
  }

  /** A mode's card shown or hidden (the show switch). */
  public static void applyMode(MainActivity a, int mode, boolean enabled) {
    a.settings.putPref("show" + MODE_KEYS[mode], enabled ? "1" : "0");
    refreshCards(a);
  }

  /** A mode switched on connects, switched off disconnects. */
  public static void switchMode(MainActivity a, int mode, boolean enabled) {
    final String key = MODE_KEYS[mode];
    a.settings.putPref("mode" + key, enabled ? "1" : "0");
    if (key.equals("Network")) {
      if (enabled) connectVoice(a);
      else disconnectVoice(a);
    } else if (key.equals("Nrl")) {
      if (enabled) connectNrl(a);
      else disconnectNrl(a);
    } else {
      connectMode(a, key, enabled);
    }
    showStatusMessage(a, MODE_TITLES[mode] + (enabled ? " 已开启" : " 已关闭"));
  }

  /** MainActivityTask 1: the cards follow their show switches; the summary is recounted. */
  public static void refreshCards(MainActivity a) {
    a.applyCardVisibility();
    refreshStatusSummary(a);
  }

  /** Flags of a multi-choice: the show switch of each mode in card order. */
  public static void applyFlags(MainActivity a, boolean[] flags) {
    for (int m = 0; m < flags.length && m < MODE_KEYS.length; m++) a.settings.putPref("show" + MODE_KEYS[m], flags[m] ? "1" : "0");
    refreshCards(a);
  }

  /** Settings rows that open a dialog: 0 the theme, 1 the voice room, 2 the NRL group, 3 and 4 the forms, 5 the NXDN picker, 6 the Digital card's talkgroup. */
  public static void onOptionClick(MainActivity a, int index, View v) {
    if (index == 0) {
      new AlertDialog.Builder(a).setTitle("主题").setSingleChoiceItems(THEME_LABELS, themeIndex(a.settings), new DialogClickHandler(0, a, "2")).show();
    } else if (index == 1) {
      final EditText field = new EditText(a);
      field.setId(android.R.id.edit);
      field.setText(a.settings.getNetRoom());
      new AlertDialog.Builder(a).setTitle("语音房间").setView(field).setPositiveButton("保存", new DialogClickHandler(1, a, "netRoom"))
          .setNeutralButton("默认", new DialogClickHandler(2, a, "netRoom")).show();
    } else if (index == 2) {
      showGroupPicker(a);
    } else if (index == 5) {
      pickServer(a, 2, null);
    } else if (index == 6) {
      final EditText field = new EditText(a);
      field.setId(android.R.id.edit);
      field.setInputType(InputType.TYPE_CLASS_NUMBER);
      field.setText(String.valueOf(a.settings.getTg()));
      new AlertDialog.Builder(a).setTitle("通话组").setView(field).setPositiveButton("保存", new DialogClickHandler(1, a, "tg")).show();
    } else {
      new MainActivityAction(a, "", "", "", index - 3, 1).run();
    }
  }

  /** Mode 0: an item of a list dialog goes to the MainActivityCallbacks of the kind named by text. */
  public static void onListDialogClick(MainActivity a, String kind, DialogInterface dialog, int which) {
    dialog.dismiss();
    new MainActivityCallbacks(a, Integer.parseInt(kind)).onSelected(which);
  }

  /** Mode 1: the input dialog's text saved under the pref key. */
  public static void onInputDialogClick(MainActivity a, String key, DialogInterface dialog, int which) {
    final String value = ((EditText) ((Dialog) dialog).findViewById(android.R.id.edit)).getText().toString().trim();
    if (value.isEmpty()) return;
    a.settings.putPref(key, value);
    if (key.equals("tg")) applyTalkgroup(a);
    updateOptionRows(a);
  }

  /** The Digital card's talkgroup (pref tg): shown on its settings row and attached on the live link. */
  private static void applyTalkgroup(MainActivity a) {
    if (a.optionRows[6] != null) a.optionRows[6].setText("通话组: " + a.settings.getTg());
    final HbpClient client = a.digitalClient;
    if (client != null) client.setTalkgroup(a.settings.getTg(), client.slot);
  }

  /** Mode 2: the pref key back to its default. */
  public static void onConfirmDialogClick(MainActivity a, String key, DialogInterface dialog, int which) {
    a.settings.prefs.edit().remove(key).apply();
    updateOptionRows(a);
  }

  /** Other modes: a yes/no question on a "1"/"0" pref key. */
  public static void onOptionDialogClick(MainActivity a, String key, DialogInterface dialog, int which) {
    a.settings.putPref(key, which == DialogInterface.BUTTON_POSITIVE ? "1" : "0");
  }

  private static void updateOptionRows(MainActivity a) {
    final String[] labels = {"主题: " + THEME_LABELS[themeIndex(a.settings)], "语音房间: " + a.settings.getNetRoom(), "NRL 群组: " + a.settings.getNrlGroup()};
    for (int i = 0; i < labels.length; i++) if (a.optionRows[i] != null) a.optionRows[i].setText(labels[i]);
  }

  // ---- Server forms of BM and D-STAR (dmr.DialogClickListener 0 and 1, MainActivityAction) ----

  /** Per form: title, then label and pref key of the four fields. */
  private static final String[][] FORMS = {
      {"BrandMeister", "服务器", "bmServerKey", "通话组", "bmTg", "静态通话组", "bmStaticTgs", "密码", "bmPassword"},
      {"D-STAR", "呼号", "dstarCallsign", "反射器", "dstarServer", "模块", "dstarModule", "ID", "dstarId"}};

  /** MainActivityAction mode 1: the four-field form number form, filled from the prefs. */
  public static void onEntryEdit(MainActivity a, String first, String second, String third, int form) {
    final String[] f = FORMS[form];
    final LinearLayout box = new LinearLayout(a);
    box.setOrientation(LinearLayout.VERTICAL);
    final EditText[] fields = new EditText[4];
    for (int i = 0; i < 4; i++) fields[i] = formField(a, box, f[1 + 2 * i], a.settings.prefs.getString(f[2 + 2 * i], ""));
    // A 选择 button beside the server field (BM, field 0) or the reflector field (D-STAR, field 1) opens its picker.
    final EditText server = fields[form];
    final LinearLayout row = new LinearLayout(a);
    box.addView(row, box.indexOfChild(server));
    box.removeView(server);
    row.addView(server, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    final Button pick = new Button(a);
    pick.setText("选择");
    pick.setTag(server);
    pick.setOnClickListener(new DelegatingClickListener(() -> pickServer(a, form, pick), 0));
    row.addView(pick);
    final cn.pelredex.dmr.DialogClickListener save = new cn.pelredex.dmr.DialogClickListener(a, fields[0], fields[1], fields[2], fields[3], form);
    new AlertDialog.Builder(a).setTitle(f[0]).setView(box).setPositiveButton("保存", save).setNeutralButton("保存并连接", save)
        .setNegativeButton("取消", null).show();
  }

  private static int number(EditText field) {
    try {
      return Integer.parseInt(field.getText().toString().trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private static String field(EditText e) { return e.getText().toString().trim(); }

  /** The BM form: saved (onEntrySave), or saved and reconnected (onEntryApply). */
  public static void onBmFormClick(MainActivity a, EditText server, EditText tg, EditText statics, EditText password, DialogInterface d, int which) {
    new MainActivityAction(a, field(server), field(statics), field(password), number(tg), which == DialogInterface.BUTTON_NEUTRAL ? 4 : 3).run();
  }

  /** The D-STAR form: saved (onEntryUpdate), or saved and reconnected (onEntryAction). */
  public static void onDStarFormClick(MainActivity a, EditText call, EditText reflector, EditText module, EditText id, DialogInterface d, int which) {
    new MainActivityAction(a, field(call).toUpperCase(Locale.ROOT), field(reflector), field(module).toUpperCase(Locale.ROOT), number(id),
        which == DialogInterface.BUTTON_NEUTRAL ? 0 : 2).run();
  }

  public static void onEntrySave(MainActivity a, String server, String statics, String password, int tg) {
    a.settings.putPref("bmServerKey", server);
    a.settings.putPref("bmStaticTgs", statics);
    a.settings.putPref("bmPassword", password);
    if (tg > 0) a.settings.putPref("bmTg", String.valueOf(tg));
    showStatusMessage(a, "BM 设置已保存");
  }

  public static void onEntryApply(MainActivity a, String server, String statics, String password, int tg) {
    onEntrySave(a, server, statics, password, tg);
    connectMode(a, "Bm", true);
  }

  public static void onEntryUpdate(MainActivity a, String callsign, String reflector, String module, int id) {
    a.settings.putPref("dstarCallsign", callsign);
    a.settings.putPref("dstarServer", reflector);
    if (!module.isEmpty()) a.settings.putPref("dstarModule", module.substring(0, 1));
    if (id > 0) a.settings.putPref("dstarId", String.valueOf(id));
    showStatusMessage(a, "D-STAR 设置已保存");
  }

  public static void onEntryAction(MainActivity a, String callsign, String reflector, String module, int id) {
    onEntryUpdate(a, callsign, reflector, module, id);
    connectMode(a, "Dstar", true);
  }

  // ---- Picks (MainActivityCallbacks / MainActivityCallback) ----

  /** Kind 0: an NRL group by its code. */
  public static void handleSelection(MainActivity a, int code) {
    final ArrayList<GroupItem> items = new ArrayList<>();
    items.add(new GroupItem(code, groupName(a, code), true));
    new RadioActions(a, 0).selectChannel(items);
  }

  /** Kind 1: a mode picked is switched on. */
  public static void handleModeSelection(MainActivity a, int mode) { switchMode(a, mode, true); }

  /** Kind 2: a look from THEME_LABELS. */
  public static void handleOptionSelection(MainActivity a, int option) {
    a.settings.putPref("theme", option == 0 ? "light" : "dark");
    a.settings.putPref("themeScanline", option == 2 ? "1" : "0");
    a.settings.putPref("themeContrast", option == 3 ? "1" : "0");
    applyTheme(a);
    updateOptionRows(a);
  }

  /** Kind 6: a station of the catalogue: remembered as recent and played in the app. */
  public static void handleItemSelection(MainActivity a, int index) { playStation(a, a.stations.get(index)); }

  /** MainActivityCallback mode 0: the picker's groups (index id alone when in range) go to RadioActions. */
  public static void applyGroupSelection(MainActivity a, ArrayList<GroupItem> items, int id) {
    if (id >= 0 && id < items.size()) for (int i = 0; i < items.size(); i++) items.get(i).selected = i == id;
    new RadioActions(a, 0).selectChannel(items);
  }

  /** MainActivityCallback other modes: a channel id saved under the pref key given as payload. */
  public static void applyChannelSelection(int id, MainActivity a, String key) {
    a.settings.putPref(key, String.valueOf(id));
    updateOptionRows(a);
    showStatusMessage(a, key + " = " + id);
  }

  private static String groupName(MainActivity a, int code) {
    final ArrayList groups = getNrlGroupList(a);
    if (groups != null) for (Object o : groups) if (((ChannelInfo) o).code == code) return ((ChannelInfo) o).message;
    return "";
  }

  /** The NRL rooms as checkable rows; OK switches to the first checked one that is not current. */
  private static void showGroupPicker(MainActivity a) {
    final ArrayList groups = getNrlGroupList(a);
    if (groups == null || groups.isEmpty()) {
      showToast(a, "NRL 群组列表为空（未连接）");
      return;
    }
    final ArrayList<GroupItem> items = new ArrayList<>();
    final LinearLayout box = new LinearLayout(a);
    box.setOrientation(LinearLayout.VERTICAL);
    for (Object o : groups) {
      final ChannelInfo info = (ChannelInfo) o;
      final GroupItem item = new GroupItem(info.code, info.message, info.code == a.settings.getNrlGroup());
      items.add(item);
      final TextView row = a.text("", 15, getIdleColor());
      row.setPadding(0, dpToPx(a, 8), 0, dpToPx(a, 8));
      row.setText(groupRow(item));
      row.setOnClickListener(new MainClickDispatcher(a, item, 2));
      box.addView(row);
    }
    final MainActivityCallback picked = new MainActivityCallback(a, items, 0);
    new AlertDialog.Builder(a).setTitle("NRL 群组").setView(box)
        .setPositiveButton("切换", (d, which) -> picked.onSelected(which)).setNegativeButton("取消", null).show();
  }

  /** A group row toggles its check mark. */
  public static void onGroupItemClick(MainActivity a, GroupItem item, View v) {
    item.selected = !item.selected;
    ((TextView) v).setText(groupRow(item));
  }

  private static String groupRow(GroupItem item) {
    return (item.selected ? "☑ " : "☐ ") + (item.label == null ? "" : item.label) + " · " + item.id;
  }

  // ---- Radio station catalogue (RadioTask 13) ----

  /** Default task: the station catalogue is loaded off the UI thread. */
  public static void loadStations(MainActivity a) {
    showStatusMessage(a, "正在加载电台列表…");
    new Thread(new RadioTask(a, new MainActivityCallbacks(a, 6), 13), "arch-radio").start();
  }

  public static void onStationsLoaded(MainActivity a, ArrayList list) {
    a.handler.post(() -> {
      if (list == null) {
        showStatusMessage(a, "电台列表加载失败");
        return;
      }
      // Favourites (marked ★) first, then the recent stations, newest first, then the rest
      final List<String> recent = java.util.Arrays.asList(a.settings.prefs.getString("radioRecent", "").split("\n"));
      a.stations = new ArrayList<String[]>(list);
      a.stations.sort(java.util.Comparator.comparingInt(s -> a.settings.isRadioFavorite(s[0]) ? -1 : recent.contains(s[0]) ? recent.indexOf(s[0]) : recent.size()));
      final String[] labels = new String[list.size()];
      final ArrayList<String> all = new ArrayList<>();
      for (int i = 0; i < labels.length; i++) all.add(labels[i] = (a.settings.isRadioFavorite(a.stations.get(i)[0]) ? "★ " : "") + a.stations.get(i)[0]);
      final ArrayList<String> shown = new ArrayList<>(all);
      final LinearLayout box = new LinearLayout(a);
      box.setOrientation(LinearLayout.VERTICAL);
      final EditText search = new EditText(a);
      search.setHint("搜索");
      final ListView listView = new ListView(a);
      final ArrayAdapter<String> adapter = new ArrayAdapter<>(a, android.R.layout.simple_list_item_1, shown);
      listView.setAdapter(adapter);
      listView.setOnItemClickListener((parent, view, position, id) -> handleItemSelection(a, all.indexOf(shown.get(position))));
      listView.setOnItemLongClickListener((parent, view, position, id) -> { toggleRadioFavorite(a, a.stations.get(all.indexOf(shown.get(position)))[0]); return true; });
      search.addTextChangedListener(new FilteringTextWatcher(0, new ListRefreshTask(search, all, shown, labels, 0, adapter, listView)));
      box.addView(search);
      box.addView(listView);
      new AlertDialog.Builder(a).setTitle("网络电台").setView(box).setNeutralButton("停止播放", (d, which) -> stopStation(a))
          .setNegativeButton("关闭", null).show();
    });
  }

  /** Keeps the items whose label contains the search text; the item at index stays in view. */
  public static void filterList(EditText search, ArrayList items, ArrayList filtered, String[] labels, int index, ArrayAdapter adapter, ListView list) {
    final String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
    filtered.clear();
    for (int i = 0; i < items.size(); i++) if (labels[i].toLowerCase(Locale.ROOT).contains(query)) filtered.add(items.get(i));
    adapter.notifyDataSetChanged();
    if (index < items.size() && filtered.contains(items.get(index))) list.setSelection(filtered.indexOf(items.get(index)));
  }

  // ---- Ten confirmations (ConfirmClickListener): the screen's actions that cannot be undone ----

  private static final String[] CONFIRM_ACTIONS = {"断开全部连接", "重新连接语音房间", "清空日志", "复位通话显示", "显示全部模式",
      "恢复默认外观", "关闭全部自动连接", "停止发射", "更新联系人", "退出"};

  /** Asks before dialog action which runs. */
  public static void confirm(MainActivity a, int which, String question) {
    new AlertDialog.Builder(a).setTitle(CONFIRM_ACTIONS[which]).setMessage(question)
        .setPositiveButton("确定", new ConfirmClickListener(a, which)).setNegativeButton("取消", null).show();
  }

  private static boolean isPositive(int which) { return which == DialogInterface.BUTTON_POSITIVE; }

  public static void onDisconnectAllConfirmed(MainActivity a, DialogInterface d, int which) { if (isPositive(which)) disconnectAll(a); }
  public static void onReconnectVoiceConfirmed(MainActivity a, DialogInterface d, int which) { if (isPositive(which)) connectVoice(a); }
  public static void onClearLogConfirmed(MainActivity a, DialogInterface d, int which) { if (isPositive(which)) a.logView.setText(""); }

  public static void onResetTalkersConfirmed(MainActivity a, DialogInterface d, int which) {
    if (!isPositive(which)) return;
    for (int slot = 0; slot < 3; slot++) resetValueAt(slot, a, "");
    showIdleState(a);
  }

  public static void onShowAllModesConfirmed(MainActivity a, DialogInterface d, int which) {
    if (!isPositive(which)) return;
    final boolean[] all = new boolean[MODE_KEYS.length];
    java.util.Arrays.fill(all, true);
    a.handler.post(new RadioTask(a, all, 4));
  }

  public static void onDefaultLookConfirmed(MainActivity a, DialogInterface d, int which) { if (isPositive(which)) handleOptionSelection(a, 0); }

  public static void onAutoConnectOffConfirmed(MainActivity a, DialogInterface d, int which) {
    if (!isPositive(which)) return;
    for (String key : MODE_KEYS) a.settings.putPref("auto" + key, "0");
  }

  public static void onStopTransmitConfirmed(MainActivity a, DialogInterface d, int which) { if (isPositive(which)) stopTransmit(a); }

  public static void onUpdateContactsConfirmed(MainActivity a, DialogInterface d, int which) {
    if (isPositive(which)) a.contacts.refreshAsync(() -> showStatusMessage(a, "联系人已更新"));
  }

  public static void onExitConfirmed(MainActivity a, DialogInterface d, int which) { if (isPositive(which)) onExitMenuClick(a, null); }

  // ---- Cards and talker panels by index (ActionRunnable), for any thread through a post ----

  /** Mode 0: card index's state line. */
  public static void applyValueAt(int index, MainActivity a, String text) {
    setLine(a.stateViews.get(MODE_KEYS[index]), text, stateColor(text));
    refreshStatusSummary(a);
  }

  /** Mode 1: card index's hint line. */
  public static void showValueAt(int index, MainActivity a, String text) { setLine(a.hintViews.get(MODE_KEYS[index]), text, getHintColor()); }

  /** Mode 2: talker panel index receiving from the caller. */
  public static void setValueAt(int index, MainActivity a, String caller) {
    logMessage(index + 5, a, caller);
    setLine(a.talkerStates[index], "接收中", getActiveColor());
    setLine(a.talkerCallers[index], caller, getIdleColor());
  }

  /** Mode 3: a log line for card index. */
  public static void postValueAt(int index, MainActivity a, String text) { appendLog(a, MODE_TITLES[index] + ": " + text); }

  /** Other modes: talker panel index idle, with text or 等待呼叫. */
  public static void resetValueAt(int index, MainActivity a, String text) {
    setLine(a.talkerStates[index], "空闲", getIdleColor());
    setLine(a.talkerCallers[index], text.isEmpty() ? "等待呼叫" : text, getHintColor());
  }

  // ---- Boolean screen states (ScreenStateTask) ----

  /** Action 0: the voice room's path, UDP when ready, else over the WebSocket, on its card. */
  public static void updateStatusFlag(MainActivity a, boolean udpReady) {
    a.voiceUdp = udpReady;
    updateIndicators(a);
  }

  /** Action 1: the PTT button shown usable or dimmed (it still takes presses for the other modes). */
  public static void updateButtonState(MainActivity a, boolean enabled) { a.pttButton.setAlpha(enabled ? 1f : 0.5f); }

  /** Action 2: the log panel shown or folded away. */
  public static void updatePanelState(MainActivity a, boolean visible) { ((View) a.logView.getParent().getParent()).setVisibility(visible ? View.VISIBLE : View.GONE); }

  /** Action 3: the PTT button red while transmitting. */
  public static void updateIndicatorState(MainActivity a, boolean transmitting) {
    ((GradientDrawable) a.pttButton.getBackground()).setColor(transmitting ? 0xFFE53935 : accentColor());
  }

  /** Other actions: the mode cards take clicks or not. */
  public static void updateControlsState(MainActivity a, boolean enabled) { for (View card : a.cards.values()) card.setEnabled(enabled); }

  // ---- Clicks routed by the listener classes ----

  /** ClickDispatcher mode 0: a mode card click links a mode that is not linked and unlinks a linked one. */
  public static void onItemClick(MainActivity a, int index, View v) {
    switchMode(a, index, !isLinked(a, MODE_KEYS[index]));
  }

  /** A mode's link is up or coming up; the modes without a link of their own follow their mode switch. */
  private static boolean isLinked(MainActivity a, String key) {
    final HbpClient hbp = key.equals("Bm") ? a.bmClient : a.digitalClient;
    final NxdnSession nxdn = a.nxdnSession;
    switch (key) {
      case "Digital": case "Bm": return hbp != null && hbp.running;
      case "Dstar": return a.dstarSession != null;
      case "Nxdn": return nxdn != null && nxdn.running;
      case "Network": return a.voiceTalking;
      case "Nrl": return a.nrlMode;
      default: return "1".equals(a.settings.prefs.getString("mode" + key, "0"));
    }
  }

  /** ClickDispatcher mode 1: a row opens its mode's place in the settings. */
  public static void onEntryClick(MainActivity a, int index, View v) {
    new AlertDialog.Builder(a).setTitle(MODE_TITLES[index]).setItems(new String[] {"连接", "断开"},
        (d, which) -> switchMode(a, index, which == 0)).show();
  }

  /** ClickDispatcher mode 3: one of a popup's actions. */
  public static void onActionClick(int index, Runnable[] actions, View v) { actions[index].run(); }

  /** ActionClickListener: a "1"/"0" pref set, then numbered task index applies it. */
  public static void onActionClick(MainActivity a, boolean enabled, String key, int index, View v) {
    a.settings.putPref(key, enabled ? "1" : "0");
    new MainActivityTask(a, index).run();
  }

  public static void onPrimaryActionClick(Runnable action, View v) { action.run(); }

  /** The secondary action runs after the click has been drawn. */
  public static void onSecondaryActionClick(Runnable action, View v) { v.post(action); }

  /** MainClickDispatcher kind 0: a label's click goes to its button. */
  public static void onButtonClick(MainActivity a, Button target, View v) { target.performClick(); }

  /** ButtonAction rows transmit on their mode: press, release, or a click that toggles. */
  public static void handleButtonPress(MainActivity a, ButtonAction item, View v) {
    a.settings.putPref("pttTargetMode", item.mode);
    overlayPttDown(a);
  }

  public static void handleButtonClick(MainActivity a, ButtonAction item, View v) {
    if (isTransmitting(a)) overlayPttUp(a);
    else handleButtonPress(a, item, v);
  }

  /** ButtonClickListener: the task runs off the UI thread; the alternate click queues it on it. */
  public static void handleDispatchClick(MainActivity a, EffectReleaseTask task, View v) { new Thread(task, "arch-dispatch").start(); }

  /** A dialog button made reachable by the radio's keys. */
  public static void prepareButton(Button button) {
    if (button == null) return;
    button.setFocusable(true);
    button.setFocusableInTouchMode(true);
    button.requestFocus();
  }

  // ==== NRL ====
  // ---- NRL: the NRL2 client, its card, room picker, voice and connect form ----

  /** Radio-link switches run here in order, off the UI thread (stopping playback waits for its worker). */
  private static final ExecutorService NRL_MODE = Executors.newSingleThreadExecutor(task -> {
    final Thread thread = new Thread(task, "nrl-mode");
    thread.setDaemon(true);
    return thread;
  });
  private final NrlClient nrlClient = new NrlClient();
  private RadioActions nrlActions;
  private RadioLink nrlLink;
  private ChannelSelector nrlSelector;
  private volatile boolean nrlMode, nrlConnecting, nrlConnected;
  /** NRL is the mode PTT and voice belong to, once connected from the form or at start. */
  private volatile boolean nrlActive;
  private ArrayList<ChannelInfo> nrlRooms = new ArrayList<>();
  private String nrlTalker = "";
  private final Runnable nrlTalkerEnd = new MainActivityRunnable(this, 22);
  private AlertDialog nrlDialog;

  /** From onCreate, after the screen is built: the NRL client, its voice link, the room picker, auto-connect. */
  static void onCreateNrl(MainActivity a) {
    a.nrlActions = new RadioActions(a, 0);
    a.nrlClient.radio = a.nrlActions;
    a.nrlLink = new RadioLink(getAudioPipeline(a));
    a.nrlSelector = new ChannelSelector(a);
    ((ViewGroup) a.roomLabel.getParent()).addView(a.nrlSelector.view);
    if (a.settings.isAutoNrl()) NrlDirectory.refreshThenRun(a, new MainRunnableTask(a, () -> connectNrl(a), 0));
  }

  public static NrlClient getNrlClient(MainActivity a) { return a.nrlClient; }
  public static RadioLink getRadioLink(MainActivity a) { return a.nrlLink; }
  public static boolean isNrlMode(MainActivity a) { return a.nrlMode; }
  public static boolean isNrlActive(MainActivity a) { return a.nrlActive; }
  public static String getActiveMode(MainActivity a) { return a.nrlActive ? "nrl" : ""; }
  public static void setNrlConnecting(MainActivity a, boolean connecting) { a.nrlConnecting = connecting; }
  public static void setNrlConnected(MainActivity a, boolean connected) { a.nrlConnected = connected; }
  public static void postModeUpdate(MainActivity a, Runnable task) { NRL_MODE.execute(task); }

  /** Connects to the saved NRL server (nrlServerName among the directory's entries) with the NRL identity. */
  private static void connectNrl(MainActivity a) {
    final RadioSettings s = a.settings;
    ServerConfig server = NrlDirectory.DEFAULT_SERVER;
    for (Object item : NrlDirectory.loadServers(a)) {
      if (((ServerConfig) item).name.equals(s.getNrlServerName())) {
        server = (ServerConfig) item;
        break;
      }
    }
    final NrlClient c = a.nrlClient;
    c.callsign = s.getNrlCallsign();
    c.slot = s.getIntPref(1, "nrlSsid");
    c.tg = s.getNrlGroup();
    c.label = server.name;
    a.nrlMode = true;
    a.nrlActive = true;
    c.connect(server.host, server.port);
  }

  private static void disconnectNrl(MainActivity a) {
    a.nrlMode = false;
    a.nrlClient.reset();
    a.nrlClient.updateStatus(2, "已断开 NRL", a.nrlClient.currentGeneration);
  }

  /** Menu entry 3: the NRL connect form, once the public server list has been refreshed. */
  public static void onNrlMenuClick(MainActivity a, View v) {
    NrlDirectory.refreshThenRun(a, new MainRunnableTask(a, () -> showNrlForm(a), 0));
  }

  private static void showNrlForm(MainActivity a) {
    final RadioSettings s = a.settings;
    final ArrayList servers = NrlDirectory.loadServers(a);
    final String[] ids = new String[servers.size()];
    final String[] labels = new String[servers.size()];
    int chosen = 0;
    for (int i = 0; i < ids.length; i++) {
      final ServerConfig server = (ServerConfig) servers.get(i);
      ids[i] = server.id;
      labels[i] = server.name + " · " + server.host + ":" + server.port;
      if (server.name.equals(s.getNrlServerName())) chosen = i;
    }
    final LinearLayout form = new LinearLayout(a);
    form.setOrientation(LinearLayout.VERTICAL);
    final Spinner server = nrlSpinner(a, form, "服务器", labels, chosen);
    final EditText name = nrlField(a, form, "自定义服务器名称", "");
    final EditText host = nrlField(a, form, "自定义服务器地址", "");
    final EditText port = nrlField(a, form, "自定义服务器端口", "60050");
    final EditText callsign = nrlField(a, form, "NRL 呼号", s.getNrlCallsign());
    final Spinner preset = nrlSpinner(a, form, "身份", new String[] {"使用 NRL 呼号", "使用全局呼号"},
        "1".equals(s.prefs.getString("nrlUseGlobal", "1")) ? 1 : 0);
    final EditText ssid = nrlField(a, form, "SSID", String.valueOf(s.getIntPref(1, "nrlSsid")));
    final EditText password = nrlField(a, form, "密码", s.prefs.getString("nrlServerPassword", ""));
    final Switch auto = new Switch(a);
    auto.setText("启动时自动连接");
    auto.setChecked(s.isAutoNrl());
    form.addView(auto);
    final Button connect = new Button(a);
    connect.setText("连接");
    connect.setOnClickListener(new ConnectClickListener(a, callsign, port, password, auto, host, name, ids, server,
        new String[] {"0", "1"}, preset, ssid));
    form.addView(connect);
    final Button register = new Button(a);
    register.setText("注册 NRL 账号");
    register.setOnClickListener(v -> a.startActivity(new Intent(a, NrlRegisterActivity.class)));
    form.addView(register);
    final ScrollView scroll = new ScrollView(a);
    scroll.addView(form);
    final AlertDialog.Builder builder = new AlertDialog.Builder(a).setTitle("NRL").setView(scroll).setNegativeButton("关闭", null);
    if (a.nrlMode) builder.setNeutralButton("断开", (dialog, which) -> disconnectNrl(a));
    a.nrlDialog = builder.show();
  }

  private static EditText nrlField(MainActivity a, LinearLayout form, String label, String value) {
    final EditText field = formField(a, form, label, value);
    field.setSingleLine();
    return field;
  }

  private static Spinner nrlSpinner(MainActivity a, LinearLayout form, String label, String[] items, int selected) {
    form.addView(a.text(label, 12, getHintColor()));
    final Spinner spinner = new Spinner(a);
    spinner.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, items));
    spinner.setSelection(selected);
    form.addView(spinner);
    return spinner;
  }

  /**
   * The form's connect button: saves the NRL identity, the server (a filled-in address becomes a
   * custom entry and the choice) and auto-connect, then connects.
   */
  public static void onConnectClick(MainActivity a, EditText callsign, EditText port, EditText password, Switch autoConnect,
      EditText host, EditText name, String[] serverIds, Spinner server, String[] presetIds, Spinner preset, EditText option, View v) {
    final RadioSettings s = a.settings;
    final String address = host.getText().toString().trim();
    if (!address.isEmpty()) {
      final String label = name.getText().toString().trim().isEmpty() ? address : name.getText().toString().trim();
      final String custom = s.prefs.getString("nrlCustomServers", "").trim();
      s.putPref("nrlCustomServers", (custom.isEmpty() ? "" : custom + "\n") + label + "|" + address + "|" + port.getText().toString().trim());
      s.putPref("nrlServerName", label);
    } else {
      for (Object item : NrlDirectory.loadServers(a)) {
        if (((ServerConfig) item).id.equals(serverIds[server.getSelectedItemPosition()])) s.putPref("nrlServerName", ((ServerConfig) item).name);
      }
    }
    final String cs = callsign.getText().toString().trim().toUpperCase(Locale.US);
    if (!cs.isEmpty()) s.putPref("nrlCallsign", cs);
    s.putPref("nrlUseGlobal", presetIds[preset.getSelectedItemPosition()]);
    s.putPref("nrlSsid", option.getText().toString().trim());
    s.putPref("nrlServerPassword", password.getText().toString());
    s.putPref("autoNrl", autoConnect.isChecked() ? "1" : "0");
    a.nrlDialog.dismiss();
    connectNrl(a);
  }

  // The server's room list (RadioTask 8) and group switches (NrlUpdateTask 1).
  public static void setTalkgroups(MainActivity a, ArrayList rooms) { a.nrlRooms = rooms; }
  public static ArrayList getNrlGroupList(MainActivity a) { return a.nrlRooms; }
  public static ChannelSelector getChannelSelector(MainActivity a) { return a.nrlSelector; }
  public static void updateChannelList(MainActivity a, List rooms) {
    a.nrlSelector.show(rooms, a.settings.getNrlGroup());
    a.nrlGroupView.setText(nrlGroupLabel(a));
    for (Object room : rooms) {
      final ChannelInfo info = (ChannelInfo) room;
      if (info.code == a.settings.getNrlGroup()) a.roomLabel.setText("当前房间: " + info.message + " · " + info.code);
    }
  }

  public static void setNrlGroupName(MainActivity a, String name) { a.settings.putPref("nrlGroupName", name); }

  /** While NRL is the active mode the PTT button names its group, or shows that NRL is not up. */
  public static void refreshPtt(MainActivity a) {
    final boolean nrl = isNrlActive(a);
    ((TextView) a.pttButton.getChildAt(1)).setText(!nrl ? "PTT" : a.nrlConnected ? "PTT · NRL " + a.settings.getNrlGroup()
        : a.nrlConnecting ? "NRL 连接中" : "NRL 未连接");
    new ScreenStateTask(a, !nrl || a.nrlConnected, 1).run();
  }

  /** Room voice (16 kHz PCM) from the NRL client: played, its talker shown until 1 s after the last frame. */
  public static void handleRadioAudio(MainActivity a, String callsign, int slot, short[] pcm) {
    handleReceivedAudio(a, pcm);
    final String talker = slot > 0 ? callsign + "-" + slot : callsign;
    if (!talker.equals(a.nrlTalker)) {
      a.nrlTalker = talker;
      appendLog(a, "NRL 接收: " + talker);
      setLine(a.talkerStates[0], "接收中", getActiveColor());
      setLine(a.talkerCallers[0], talker, getIdleColor());
    }
    a.handler.removeCallbacks(a.nrlTalkerEnd);
    a.handler.postDelayed(a.nrlTalkerEnd, 1000);
  }

  public static void stopNrlPlayback(MainActivity a) { a.nrlLink.audio.pendingFrames.clear(); }

  public static void clearNrlTalker(MainActivity a) {
    a.handler.removeCallbacks(a.nrlTalkerEnd);
    if (a.nrlTalker.isEmpty()) return;
    a.nrlTalker = "";
    new RunnableTask(6, a.nrlActions).run();
  }

  /** Microphone frames (8 kHz, 160 samples) while PTT is down go to the NRL room when NRL is the active mode. */
  public static void sendNrlAudio(MainActivity a, short[] pcm) {
    if (a.nrlActive) a.nrlClient.sendAudio(pcm);
  }

  // ==== RADIO ====
  // ---- Internet radio: the station playing in the app ----

  private final SessionOwner radioSession = new SessionOwner();

  /** Plays a catalogue station ({name, url}) in the app in place of the one playing; it heads the recent list. */
  public static void playStation(MainActivity a, String[] station) {
    stopStation(a);
    a.settings.removeRadioRecent(station[0]);
    final String recent = a.settings.prefs.getString("radioRecent", "");
    a.settings.putPref("radioRecent", recent.isEmpty() ? station[0] : station[0] + "\n" + recent);
    showStatusMessage(a, "正在连接电台: " + station[0]);
    a.radioSession.session = new PhoneSession(a, a.radioSession, station);
  }

  /** Stops and releases the station playing, if any (also when the screen closes). */
  public static void stopStation(MainActivity a) {
    final PhoneSession playing = a.radioSession.session;
    if (playing == null) return;
    new RunnableTask(12, a.radioSession).run();
    a.radioSession.session = null;
    showStatusMessage(a, "已停止播放: " + playing.station[0]);
  }

  /** Adds a station to the favourites (radioFavorites, newest first) or takes it out. */
  public static void toggleRadioFavorite(MainActivity a, String name) {
    final boolean was = a.settings.isRadioFavorite(name);
    final StringBuilder list = new StringBuilder(was ? "" : name);
    for (String s : a.settings.prefs.getString("radioFavorites", "").split("\n")) {
      if (!s.trim().isEmpty() && !s.trim().equals(name)) list.append(list.length() > 0 ? "\n" : "").append(s.trim());
    }
    a.settings.putPref("radioFavorites", list.toString());
    showToast(a, (was ? "已取消收藏: " : "已收藏: ") + name);
  }

  // ==== SERVICES ====
  // ---- External PTT: services, overlay and hardware broadcasts, key binding ----

  private static final String[][] PTT_SWITCHES = {{"extPttEnabled", "0", "外部PTT广播"}, {"extPttBackground", "1", "后台接收广播"},
      {"overlayPtt", "0", "悬浮PTT按钮"}, {"bootAutoStart", "1", "开机自启"}, {"pttBusyLock", "1", "忙时锁定PTT"}};
  private static final String[] PTT_TARGETS = {"auto", "digital", "bm", "analog", "network"};
  private static final String[] PTT_TARGET_LABELS = {"自动", "数字中继", "BM", "模拟互联", "网络对讲"};
  private static final String[] PTT_TIMEOUTS = {"30", "60", "120", "300", "600"};

  /** Set until ToneTask kind 0 runs it after the tone played before it. */
  private static volatile Runnable deferredAction;
  private OverlayPttReceiver overlayReceiver;

  /** Registers the overlay PTT receiver and starts the keep-alive service and, when switched on, the overlay button. */
  static void onCreateServices(MainActivity a) {
    final IntentFilter filter = new IntentFilter(ArchOverlayPttService.ACTION_DOWN);
    filter.addAction(ArchOverlayPttService.ACTION_UP);
    a.overlayReceiver = new OverlayPttReceiver(0, a);
    if (Build.VERSION.SDK_INT >= 33) a.registerReceiver(a.overlayReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else a.registerReceiver(a.overlayReceiver, filter);
    startServices(a, null);
  }

  /** After the user exited, the services stop too, so nothing keeps the app running. */
  static void onDestroyServices(MainActivity a) {
    if (a.overlayReceiver != null) a.unregisterReceiver(a.overlayReceiver);
    a.overlayReceiver = null;
    if ("1".equals(a.settings.prefs.getString("userExited", "0"))) {
      a.stopService(new Intent(a, ArchKeepAliveService.class));
      a.stopService(new Intent(a, ArchOverlayPttService.class));
    }
  }

  /** Starts the keep-alive service with the given action (RELOAD_PTT rebuilds its broadcast filter) and shows or stops the overlay button. */
  private static void startServices(MainActivity a, String action) {
    a.startService(new Intent(a, ArchKeepAliveService.class).setAction(action));
    final Intent overlay = new Intent(a, ArchOverlayPttService.class);
    if (a.settings.isOverlayPtt() && Settings.canDrawOverlays(a)) a.startService(overlay.setAction(ArchOverlayPttService.ACTION_START));
    else a.stopService(overlay);
  }

  /** PTT from hardware broadcasts and media keys: handled by the live activity, false when there is none. */
  public static boolean dispatchHardwarePtt(boolean down) {
    final MainActivity a = current;
    if (a == null) return false;
    a.runOnUiThread(() -> { if (down) overlayPttDown(a); else overlayPttUp(a); });
    return true;
  }

  /** PTT from the overlay button, hardware broadcasts and keys: the same transmit path as the screen's button. */
  public static void overlayPttDown(MainActivity a) {
    TxLock.state = 1;
    setTransmitting(a, true);
  }

  /** Any release ends a hardware transmission too, so the next hardware press is not taken for a repeat. */
  public static void overlayPttUp(MainActivity a) {
    ArchAppState.hwTx = false;
    TxLock.state = 0;
    setTransmitting(a, false);
  }

  /** The bound PTT key: held to transmit, or pressed once to start and once to stop when bound as a toggle. */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    final int code = settings.getIntPref(0, "pttKeyCode");
    if (code <= 0 || event.getKeyCode() != code) return super.dispatchKeyEvent(event);
    if (event.getRepeatCount() > 0) return true;
    final boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
    if (!"1".equals(settings.prefs.getString("pttKeyToggle", "0"))) {
      if (down) overlayPttDown(this); else overlayPttUp(this);
    } else if (down) {
      if (isTransmitting(this)) overlayPttUp(this); else overlayPttDown(this);
    }
    return true;
  }

  /** Menu entry 4: the external PTT switches, the PTT target and timeout, key binding and the broadcast list. */
  public static void onPttMenuClick(MainActivity a, View v) {
    final RadioSettings s = a.settings;
    final int n = PTT_SWITCHES.length;
    final String[] items = new String[n + 5];
    for (int i = 0; i < n; i++) items[i] = PTT_SWITCHES[i][2] + ": " + ("1".equals(s.prefs.getString(PTT_SWITCHES[i][0], PTT_SWITCHES[i][1])) ? "开" : "关");
    final int target = Math.max(0, java.util.Arrays.asList(PTT_TARGETS).indexOf(s.prefs.getString("pttTargetMode", "auto")));
    items[n] = "PTT目标: " + PTT_TARGET_LABELS[target];
    final int timeout = Math.max(0, java.util.Arrays.asList(PTT_TIMEOUTS).indexOf(String.valueOf(s.getPttTimeout())));
    items[n + 1] = "PTT超时: " + s.getPttTimeout() + " 秒";
    final int key = s.getIntPref(0, "pttKeyCode");
    items[n + 2] = "绑定PTT按键（当前: " + (key > 0 ? KeyEvent.keyCodeToString(key) : "无") + "）";
    items[n + 3] = "捕获广播 action";
    items[n + 4] = "编辑广播列表（" + s.getExtBroadcastCount() + " 条）";
    new AlertDialog.Builder(a).setTitle("外部PTT").setItems(items, (d, which) -> {
      if (which <= n + 1) {
        if (which == n) s.putPref("pttTargetMode", PTT_TARGETS[(target + 1) % PTT_TARGETS.length]);
        else if (which == n + 1) s.putPref("pttTimeout", PTT_TIMEOUTS[(timeout + 1) % PTT_TIMEOUTS.length]);
        else s.putPref(PTT_SWITCHES[which][0], items[which].endsWith("开") ? "0" : "1");
        if (which == 2 && s.isOverlayPtt() && !Settings.canDrawOverlays(a)) {
          showToast(a, "请允许显示悬浮窗");
          a.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + a.getPackageName())));
        }
        startServices(a, ArchKeepAliveService.ACTION_RELOAD_PTT);
        onPttMenuClick(a, v);
      } else if (which == n + 2) {
        final AlertDialog dialog = keyDialog(a, "请按下要作为 PTT 的按键");
        dialog.setOnKeyListener(new BindingDialogKeyListener(0, a, "app"));
        a.handler.post(new KeyLogPoller(a, dialog, System.currentTimeMillis()));
      } else if (which == n + 3) {
        a.handler.post(new BroadcastWaitTask(a, keyDialog(a, "请按下设备的 PTT 键（20 秒内）"), System.currentTimeMillis()));
      } else {
        final EditText field = new EditText(a);
        field.setText(s.prefs.getString("extBroadcastMap", ""));
        field.setHint("D|按下 action\nU|松开 action\nT|切换 action");
        new AlertDialog.Builder(a).setTitle("广播列表").setMessage("最近: " + s.getLastExtBroadcast()).setView(field)
            .setPositiveButton("保存", (d2, w) -> {
              s.putPref("extBroadcastMap", field.getText().toString().trim());
              startServices(a, ArchKeepAliveService.ACTION_RELOAD_PTT);
            }).setNegativeButton("取消", null).show();
      }
    }).setNegativeButton("关闭", null).show();
  }

  private static AlertDialog keyDialog(MainActivity a, String message) {
    final AlertDialog dialog = new AlertDialog.Builder(a).setTitle("外部PTT").setMessage(message).setNegativeButton("取消", null).create();
    dialog.show();
    return dialog;
  }

  /** BindingDialogKeyListener: the first key pressed in the binding dialog. */
  public static boolean onBindingDialogKey(MainActivity a, int requestCode, String tag, DialogInterface dialog, int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) return false;
    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) waitForRelease(a, (AlertDialog) dialog, keyCode, System.currentTimeMillis());
    return true;
  }

  /** KeyLogPoller: a key the accessibility service saw after the binding dialog opened (polled every 400 ms). */
  public static void onKeyCaptured(MainActivity a, int code) {
    waitForRelease(a, keyDialog(a, ""), code, System.currentTimeMillis() - 400);
  }

  /** Hold-to-talk needs the key's release within 6 s: in the dialog (DialogKeyListener) or in the key log (KeyReleaseWaiter). */
  private static void waitForRelease(MainActivity a, AlertDialog dialog, int code, long since) {
    final String name = KeyEvent.keyCodeToString(code);
    final boolean[] done = new boolean[1];
    dialog.setMessage("已按下 " + name + "，请松开");
    dialog.setOnKeyListener(new DialogKeyListener(a, code, done, name));
    a.handler.post(new KeyReleaseWaiter(a, done, dialog, since, code, name));
  }

  /** DialogKeyListener kind 0: the key's release in the wait dialog binds it as hold-to-talk. */
  public static boolean handleFlagDialogKey(MainActivity a, int code, boolean[] consumed, String msg, DialogInterface dialog, int keyCode, KeyEvent event) {
    if (keyCode != code) return false;
    if (event.getAction() == KeyEvent.ACTION_UP) {
      consumed[0] = true;
      dialog.dismiss();
      bindPttKey(code, a, msg);
      showToast(a, "检测到松开信号，已按“按住发射”绑定");
    }
    return true;
  }

  public static void bindPttKey(int code, MainActivity a, String text) { saveKey(a, code, "0", text); }

  private static void saveKey(MainActivity a, int code, String toggle, String name) {
    a.settings.prefs.edit().putString("pttKeyCode", String.valueOf(code)).putString("pttKeyToggle", toggle).apply();
    appendLog(a, "PTT 按键: " + name + ("1".equals(toggle) ? "（单击切换）" : "（按住发射）"));
    BackgroundExecutor.executor.execute(new BeepTask());
  }

  /** No release seen: after the double tone, pressing the key once more binds it as a toggle. */
  public static void showKeyBindFailed(int code, MainActivity a, String text) {
    deferredAction = () -> {
      final AlertDialog dialog = keyDialog(a, "未检测到 " + text + " 的松开信号。再按一次该键，按“单击切换”方式绑定。");
      dialog.setOnKeyListener(new DialogKeyListener(a, code, "已按“单击切换”绑定", text));
    };
    BackgroundExecutor.executor.execute(new ToneTask(1));
    BackgroundExecutor.executor.execute(new ToneTask(0));
  }

  /** DialogKeyListener kind 1: the key pressed again binds it as a toggle. */
  public static boolean handleTextDialogKey(MainActivity a, int code, String msg, String extra, DialogInterface dialog, int keyCode, KeyEvent event) {
    if (keyCode != code) return false;
    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
      dialog.dismiss();
      saveKey(a, code, "1", extra);
      showToast(a, msg);
    }
    return true;
  }

  /** ToneTask kind 0 (any thread): runs the deferred action on the live activity's main thread. */
  public static void runDeferredAction() {
    final Runnable action = deferredAction;
    final MainActivity a = current;
    deferredAction = null;
    if (action != null && a != null) a.handler.post(action);
  }

  /** BroadcastWaitTask: an action caught while waiting joins the custom list with its known or inferred type, else as a toggle. */
  public static void addCapturedAction(MainActivity a, String action) {
    final String map = a.settings.prefs.getString("extBroadcastMap", "").trim();
    if (ArchPttBroadcast.customTypeOf(action, map) != null) {
      showToast(a, "已在列表中: " + action);
      return;
    }
    String type = ArchPttBroadcast.typeOf(action);
    if (type == null) type = ArchPttBroadcast.inferType(action);
    if (type == null) type = ArchPttBroadcast.TYPE_TOGGLE;
    a.settings.putPref("extBroadcastMap", (map.isEmpty() ? "" : map + "\n") + type + "|" + action);
    startServices(a, ArchKeepAliveService.ACTION_RELOAD_PTT);
    showToast(a, "已添加 " + ArchPttBroadcast.typeLabel(type) + ": " + action);
  }

  // ==== SIP ====
  // ---- SIP phone ----

  /** Brings the phone screen up for SIP call states (CallStateListener). */
  private CallStateListener sipListener;

  /** Called from onCreate: the main screen follows SIP calls. */
  static void onCreateSip(MainActivity activity) {
    activity.sipListener = new CallStateListener(activity);
    SipRuntime.get(activity).addListener(activity.sipListener);
  }

  /** Called from onDestroy. */
  static void onDestroySip(MainActivity activity) {
    SipRuntime.get(activity).removeListener(activity.sipListener);
  }

  /** MainActivityTask 15: a live SIP call shows the phone screen (the one instance, brought to the front). */
  public static void refreshSipStatus(MainActivity activity) {
    if (SipPhoneActivity.isVisible() || !SipRuntime.get(activity).isCallLive()) return;
    activity.startActivity(new Intent(activity, SipPhoneActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP));
  }

  /** After a SIP call (any thread): the radio's audio route again, normal mode on the speaker. */
  public static void restoreAudioRouteAfterSip() {
    final MainActivity activity = current;
    if (activity == null) return;
    activity.handler.post(() -> {
      final AudioManager audio = (AudioManager) activity.getSystemService(AUDIO_SERVICE);
      audio.setMode(AudioManager.MODE_NORMAL);
      audio.setSpeakerphoneOn(true);
      appendLog(activity, "SIP 通话结束，电台音频已恢复");
    });
  }

  /** Menu entry 6: the SIP phone. */
  public static void onSipPhoneMenuClick(MainActivity activity, View v) {
    activity.startActivity(new Intent(activity, SipPhoneActivity.class));
  }

  // ==== VOICE ====
  // ---- Voice room (网络对讲): DuplexVoiceSession, its status line, members, floor and calls ----

  private static final int REQUEST_IDENTITY = 11;
  private volatile DuplexVoiceSession voiceSession;
  /** Bumped by every connect: status reports and PCM of an older connection are dropped. */
  private volatile int voiceSessionId;
  private volatile boolean voiceBusy, voiceUserStopped, voiceUdp;
  private boolean voiceTalking, voiceFloorOwn;
  private long voiceHoldUntil;
  private String voiceStatusText = "状态: 未连接", voiceDuplexPeer, voiceRemoteTalker, voiceNetworkType;
  private List<?> voiceMembers = new ArrayList<>();
  private TextView voiceSignalView;
  private LinearLayout voiceMembersView;
  private final Runnable voiceAutoConnect = new MainActivityRunnable(this, 9);
  /** The pending automatic retry, of the voice room or of a RadioActions link. */
  private Runnable retryTask;
  private volatile int retryCount;
  private volatile FmoOpus voiceEncoder;
  private Resampler voiceUpsampler;
  private final short[] voicePcm = new short[480];
  private int voicePcmFill;

  /** Called by onCreate after the screen is built: the voice-room lines, auto-connect and a silent update check. */
  static void onCreateVoice(MainActivity a) {
    final LinearLayout card = (LinearLayout) a.statusLabel.getParent();
    a.voiceSignalView = a.text("", 12, getHintColor());
    a.voiceMembersView = new LinearLayout(a);
    a.voiceMembersView.setOrientation(LinearLayout.VERTICAL);
    card.addView(a.voiceSignalView);
    card.addView(a.voiceMembersView);
    a.statusLabel.setOnClickListener(v -> onVoiceStatusClick(a));
    if (isAutoReconnectEnabled(a) && a.settings.isShowNetwork()) a.handler.postDelayed(a.voiceAutoConnect, 1000L);
    new AppUpdater(a).checkForUpdate(true);
  }

  /** Tapping the status line ends or cancels a duplex call, else disconnects or connects the room. */
  private static void onVoiceStatusClick(MainActivity a) {
    if (System.currentTimeMillis() < a.voiceHoldUntil) return;
    final DuplexVoiceSession s = a.voiceSession;
    if (s != null && (s.duplexActive || s.ringing)) s.sendDuplexEnd();
    else if (a.voiceTalking) disconnectVoice(a);
    else connectVoice(a);
  }

  /** Joins the room named by netRoom as the identity's callsign and DMR ID with its password. */
  public static void connectVoice(MainActivity a) {
    final RadioSettings s = a.settings;
    if (s.getCallsign().isEmpty() || s.getDmrId() <= 0) {
      setStatusText(a, "状态: 请先在「身份」中设置呼号和 DMR ID");
      return;
    }
    a.voiceUserStopped = false;
    a.voiceNetworkType = "network";
    a.voiceSessionId++;
    if (a.voiceSession == null) {
      a.voiceSession = new DuplexVoiceSession(a);
      a.voiceSession.listener = new RadioActions(a, 0);
    }
    final DuplexVoiceSession v = a.voiceSession;
    v.callsign = s.getCallsign();
    v.sourceId = s.getDmrId();
    v.roomName = s.getNetRoom();
    v.connect(s.getPassword());
  }

  /** The user's disconnect: no automatic reconnect until the next connect. */
  private static void disconnectVoice(MainActivity a) {
    a.voiceUserStopped = true;
    stopRetry(a);
    if (a.voiceSession != null) a.voiceSession.leave(true);
  }

  public static void onIdentityMenuClick(MainActivity activity, View v) {
    activity.startActivityForResult(new Intent(activity, IdentityActivity.class), REQUEST_IDENTITY);
  }

  /** A saved identity reconnects the voice room with it. */
  public static void onIdentityResult(MainActivity activity, int requestCode, int resultCode) {
    if (requestCode == REQUEST_IDENTITY && resultCode == Activity.RESULT_OK && (activity.voiceTalking || isAutoReconnectEnabled(activity))) connectVoice(activity);
  }

  public static void onUpdateCheckMenuClick(MainActivity activity, View v) {
    showStatusMessage(activity, "正在检查更新…");
    new AppUpdater(activity).checkForUpdate(false);
  }

  /** PTT press or release for the voice room when pttTargetMode is auto or network; true when the joined room took it. */
  public static boolean voicePtt(MainActivity a, boolean down) {
    final DuplexVoiceSession s = a.voiceSession;
    final String mode = a.settings.prefs.getString("pttTargetMode", "auto");
    if (s == null || !s.isReady() || !mode.equals("auto") && !mode.equals("network")) return false;
    a.voicePcmFill = 0;
    s.setPtt(down);
    return true;
  }

  /** 8 kHz microphone PCM while the room PTT is held: 24 kHz, 20 ms Opus frames to the room. */
  public static void sendVoiceAudio(MainActivity a, short[] pcm) {
    final DuplexVoiceSession s = a.voiceSession;
    if (s == null || !s.pttHeld) return;
    FmoOpus encoder = a.voiceEncoder;
    if (encoder == null) {
      a.voiceUpsampler = new Resampler(24000);
      a.voiceEncoder = encoder = new FmoOpus(24000);
    }
    for (short sample : a.voiceUpsampler.resample(pcm)) {
      a.voicePcm[a.voicePcmFill++] = sample;
      if (a.voicePcmFill < a.voicePcm.length) continue;
      a.voicePcmFill = 0;
      final byte[] opus = encoder.encode(a.voicePcm.clone());
      if (opus != null) s.sendAudio(opus);
    }
  }

  public static int getSessionId(MainActivity a) { return a.voiceSessionId; }
  public static boolean isConnecting(MainActivity a) { return a.voiceBusy; }
  public static void setBusy(MainActivity a, boolean busy) { a.voiceBusy = busy; }
  public static void setHoldUntil(MainActivity a, long until) { a.voiceHoldUntil = until; }
  public static void setTalking(MainActivity a, boolean talking) { a.voiceTalking = talking; }
  public static boolean isUserStopped(MainActivity a) { return a.voiceUserStopped; }
  /** autoNetwork: the room connects at start and after a failure. */
  public static boolean isAutoReconnectEnabled(MainActivity a) { return "1".equals(a.settings.prefs.getString("autoNetwork", "0")); }
  public static String getNetworkType(MainActivity a) { return a.voiceNetworkType; }
  public static String getDuplexPeer(MainActivity a) { return a.voiceDuplexPeer; }
  public static boolean isDuplexCall(MainActivity a) { return a.voiceDuplexPeer != null; }
  public static boolean isSimplexCall(MainActivity a) { return a.voiceFloorOwn; }
  public static boolean isGroupCall(MainActivity a) { return a.voiceRemoteTalker != null; }

  public static String getCallsign(MainActivity a) {
    return a.voiceSession != null ? a.voiceSession.callsign : a.settings.getCallsign();
  }

  public static void setStatusText(MainActivity a, String text) {
    a.voiceStatusText = text;
    a.statusLabel.setText(text);
    updateIndicators(a);
  }

  public static String currentState(MainActivity a) { return a.voiceStatusText; }
  public static void applyState(MainActivity a, String state) {
    setStatusText(a, state);
    refreshUi(a);
  }

  /** Redraws the room lines, the NRL group line and the PTT label after a state change. */
  public static void refreshUi(MainActivity a) {
    updateIndicators(a);
    updateSignal(a);
    updateFooter(a);
    updateControls(a);
    a.nrlGroupView.setText(nrlGroupLabel(a));
    refreshPtt(a);
  }

  public static int getRetryCount(MainActivity a) { return a.retryCount; }
  public static void setRetryCount(MainActivity a, int count) { a.retryCount = count; }
  public static Runnable getRetryTask(MainActivity a) { return a.retryTask; }
  public static void setRetryTask(MainActivity a, Runnable task) { a.retryTask = task; }

  public static void stopRetry(MainActivity a) {
    if (a.retryTask != null) a.handler.removeCallbacks(a.retryTask);
    a.retryTask = null;
  }

  /** Drops the pending start-up connect. */
  public static void cancelPending(MainActivity a) { a.handler.removeCallbacks(a.voiceAutoConnect); }

  /** After a refused login or room: no retry until the user connects again. */
  public static void clearConnectState(MainActivity a) {
    a.voiceUserStopped = true;
    stopRetry(a);
  }

  public static void clearFields(MainActivity a) {
    a.voiceSignalView.setText("");
    setMembers(a, new ArrayList<>());
  }

  public static void stopTransmit(MainActivity a) {
    a.voicePcmFill = 0;
    if (a.voiceSession != null) a.voiceSession.setPtt(false);
  }

  /** The voice room takes the radio while it connects, and exit: the digital links, APRS and NRL are ended. */
  public static void disconnectAll(MainActivity a) {
    disconnectDigital(a);
    if (a.nrlMode) disconnectNrl(a);
  }

  /** NXDN playback pauses while the voice room is connected (ServiceActionTask 1 and 2). */
  public static NxdnSession voiceEngine(MainActivity a) { return a.nxdnSession; }

  /** What a dropped room leaves behind: its transport and signal line. */
  public static void clearNetworkState(MainActivity a) {
    a.voiceUdp = false;
    a.voiceSignalView.setText("");
  }

  /** The room's transmit path starts afresh with the next connection: the Opus encoder is released. */
  public static void restartNetwork(MainActivity a) {
    final FmoOpus encoder = a.voiceEncoder;
    a.voiceEncoder = null;
    a.voicePcmFill = 0;
    if (encoder != null) encoder.release();
  }

  private static boolean voiceConnected(MainActivity a) {
    return a.voiceSession != null && a.voiceSession.isReady();
  }

  /** Network card state: connected over UDP or WebSocket, connecting, or not connected. */
  public static void updateIndicators(MainActivity a) {
    final TextView state = a.stateViews.get("Network");
    if (voiceConnected(a)) {
      state.setText(a.voiceRemoteTalker != null ? "接收中" : a.voiceFloorOwn ? "发射中" : "已连接 · " + (a.voiceUdp ? "UDP" : "WS"));
      state.setTextColor(getActiveColor());
    } else {
      state.setText(a.voiceBusy ? "连接中" : "未连接");
      state.setTextColor(a.voiceBusy ? getConnectingColor() : getIdleColor());
    }
    refreshStatusSummary(a);
  }

  /** RTT and jitter of the room link. */
  public static void updateSignal(MainActivity a) {
    final DuplexVoiceSession s = a.voiceSession;
    if (!voiceConnected(a)) {
      a.voiceSignalView.setText("");
      return;
    }
    synchronized (s.rttLock) {
      a.voiceSignalView.setText(String.format(Locale.US, "RTT %d ms · 抖动 %d ms · %s", Math.round(s.rttAverage), Math.round(s.arrivalJitter), a.voiceUdp ? "UDP" : "WebSocket"));
    }
  }

  /** Network card hint: who talks, or how many are in the room. */
  public static void updateFooter(MainActivity a) {
    a.hintViews.get("Network").setText(a.voiceRemoteTalker != null ? "对方正在发射: " + a.voiceRemoteTalker
        : voiceConnected(a) ? a.voiceSession.roomName + " · 在线 " + a.voiceMembers.size() + " 人" : "等待呼叫");
  }

  /** The status line's colour says what a tap does. */
  public static void updateControls(MainActivity a) {
    a.statusLabel.setTextColor(voiceConnected(a) ? getActiveColor() : a.voiceBusy ? getConnectingColor() : getHintColor());
  }

  /** One row per member (DMR ids); tapping another member rings them for a duplex call. */
  public static void setMembers(MainActivity a, List<?> ids) {
    a.voiceMembers = ids;
    a.voiceMembersView.removeAllViews();
    final DuplexVoiceSession s = a.voiceSession;
    for (Object id : ids) {
      final int dmrId = (Integer) id;
      final TextView row = a.text(s.nameByDmrId.get(dmrId) + " (" + dmrId + ")", 13, getIdleColor());
      if (dmrId != s.sourceId) row.setOnClickListener(v -> s.sendDuplexCall(dmrId));
      a.voiceMembersView.addView(row);
    }
    updateFooter(a);
  }

  /** A call or transmission was cut by the disconnect: say so and forget it. */
  public static void showSessionBanner(MainActivity a) {
    showStatusMessage(a, "网络对讲连接中断，通话已结束");
    a.voiceDuplexPeer = null;
    a.voiceRemoteTalker = null;
    a.voiceFloorOwn = false;
  }

  public static void appendNetLog(MainActivity a, String line) { appendLog(a, "网络: " + line); }

  /** Floor messages: 0 released / idle, 1 granted, 2 refused, 3 someone else talks. */
  public static void handleRadioEvent(MainActivity a, int kind, String sender, String text) {
    a.voiceFloorOwn = kind == 1;
    a.voiceRemoteTalker = kind == 3 ? sender : null;
    if (kind == 2) showToast(a, text);
    else showStatusMessage(a, text);
    updateIndicators(a);
    updateFooter(a);
  }

  /** Duplex calls: 0 ended, 1 connected, 2 incoming (answer or decline), 3 ringing out. */
  public static void onRemoteMessage(MainActivity a, int kind, int dmrId, String name, String text) {
    final DuplexVoiceSession s = a.voiceSession;
    final String peer = name == null || name.isEmpty() ? String.valueOf(dmrId) : name;
    if (kind == 2) {
      new AlertDialog.Builder(a).setTitle("双工呼叫").setMessage(peer + " 邀请双工通话").setCancelable(false)
          .setPositiveButton("接听", (d, w) -> s.sendDuplexAnswer(true))
          .setNegativeButton("拒绝", (d, w) -> s.sendDuplexAnswer(false)).show();
      return;
    }
    a.voiceDuplexPeer = kind == 1 ? peer : null;
    if (kind == 1) setStatusText(a, "状态: 双工通话中 · " + peer + " · 点击结束");
    else if (kind == 3) setStatusText(a, "状态: 正在呼叫 · " + peer + " · 点击取消");
    else if (voiceConnected(a)) setStatusText(a, "状态: 已连接 · " + s.callsign + " · 点击断开");
    showStatusMessage(a, kind == 0 ? "双工通话结束 · " + peer + (text == null || text.isEmpty() ? "" : " · " + text) : text + " · " + peer);
  }

  /** Called by onDestroy: the room is left and nothing reconnects. */
  static void onDestroyVoice(MainActivity a) {
    a.voiceUserStopped = true;
    cancelPending(a);
    stopRetry(a);
    if (a.voiceSession != null) a.voiceSession.leave(false);
  }
}
