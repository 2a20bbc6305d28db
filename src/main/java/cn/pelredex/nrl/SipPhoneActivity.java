/*
 * Registers itself as a SipRuntime listener from onCreate to onDestroy and moves each runtime
 * callback onto the UI thread as a task. refreshCallState redraws everything from SipRuntime's
 * getters, so registration, call and ring changes share one refresh path. Buttons, dial keys and
 * history rows get listener objects built with this activity (SipPhoneClickListener,
 * SipClickListener, PhoneKeyListener, SipFocusListener), and the static methods here take the
 * activity as their first argument. The redial list is stored as newline-joined text through
 * RadioSettings and is rebuilt into rows after every change. A main-looper handler carries the
 * one-second call timer.
 */
package cn.pelredex.nrl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The SIP phone screen, built in code: the registration and call lines with a call timer, the number
 * field, a dial pad (compact on small screens), the call buttons and the redial history. Started with
 * the extra sip_incoming_call for a ringing call, it shows over the lock screen.
 */
public final class SipPhoneActivity extends Activity implements SipListener {
    /** Redial history in the "arch" prefs: numbers, newest first, one a line. */
    private static final String HISTORY = "sipHistory";
    /**
     * Cap on saved redial numbers: onDialClick moves the dialed number to the front, then keeps
     * only the first 20.
     */
    private static final int HISTORY_MAX = 20;
    /**
     * Dial-pad labels in reading order; buildScreen fills rows left to right, so e.g. the second
     * row of the regular pad reads 4 5 6.
     */
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};
    /**
     * Static so other code can ask through isVisible whether this screen is in the foreground;
     * onResume sets it, onPause clears it, and volatile makes the write visible across threads.
     */
    private static volatile boolean visible;

    /**
     * Carries the delayed keyboard task and the call timer ticks; removeCallbacksAndMessages(null)
     * drops both kinds at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SipRuntime runtime;
    private RadioSettings settings;
    private RingtonePlayer ringtone;
    private TextView regLine;
    private TextView callLine;
    private TextView peerLine;
    private TextView timerLine;
    private EditText target;
    private Button answerButton;
    private Button hangupButton;
    private Button dialButton;
    private Button speakerButton;
    private Button muteButton;
    private LinearLayout history;
    /**
     * Local toggles mirroring what was last sent to SipRuntime and AudioManager; each new activity
     * starts with both false.
     */
    private boolean speaker;
    private boolean muted;
    /** The last registration line, with its reason (SipRuntime keeps only the state). */
    private String sipLine;
    /** elapsedRealtime when the call was answered; 0 outside a call. */
    private long callStart;

    static boolean isVisible() {
        return visible;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runtime = SipRuntime.get(this);
        settings = new RadioSettings(this);
        ringtone = new RingtonePlayer(this);
        getWindow().setBackgroundDrawable(new ColorDrawable(MainActivity.backgroundColor()));
        // The views must exist before showHistory and applyIntent run, because those fill history
        // rows and, through refreshCallState, set the lines and buttons.
        setContentView(buildScreen());
        showHistory();
        applyIntent(getIntent());
        // The first refresh happens in applyIntent; after this line, runtime changes redraw the
        // screen through the SipListener callbacks.
        runtime.addListener(this);
        // The runtime is started only when an account is configured; otherwise the screen just
        // shows the current state.
        if (settings.isSipConfigured()) runtime.ensureStarted();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent rather than the one that
        // created the activity.
        setIntent(intent);
        applyIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unhooking first keeps SipRuntime from calling into a destroyed activity. Clearing the
        // handler stops the call timer and any pending keyboard post, and the ringtone is stopped
        // in case a call was still ringing.
        runtime.removeListener(this);
        handler.removeCallbacksAndMessages(null);
        ringtone.stopRingtone();
        super.onDestroy();
    }

    /** A ringing call turns the screen on over the lock screen; otherwise the keyboard opens on the number. */
    private void applyIntent(Intent intent) {
        // A missing intent or extra is treated as a normal open, not a ringing call.
        if (intent != null && intent.getBooleanExtra("sip_incoming_call", false)) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            handler.postDelayed(new RadioTask(this, target, 16), 300);
        }
        refreshCallState(this);
    }

    private View buildScreen() {
        final LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        final int pad = dp(12);
        box.setPadding(pad, pad, pad, pad);
        regLine = text(box, 14, MainActivity.getHintColor());
        callLine = text(box, 22, MainActivity.getIdleColor());
        peerLine = text(box, 16, MainActivity.getIdleColor());
        timerLine = text(box, 16, MainActivity.getActiveColor());
        target = new EditText(this);
        target.setHint("号码或 sip: 地址");
        target.setSingleLine(true);
        target.setInputType(InputType.TYPE_CLASS_PHONE);
        target.setOnKeyListener(new PhoneKeyListener(this, target, 1));
        target.setOnFocusChangeListener(new SipFocusListener(this, target, 1));
        box.addView(target);

        // Regular pad: 4 rows of 3 keys; compact (small screens): 2 rows of 6.
        final boolean compact = getResources().getConfiguration().smallestScreenWidthDp < 360;
        final int perRow = compact ? 6 : 3;
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            // A new row starts at each multiple of perRow; i starts at 0, so row is always created
            // before the first key is added to it.
            if (i % perRow == 0) {
                row = new LinearLayout(this);
                box.addView(row);
            }
            final Button key = new Button(this);
            key.setText(KEYS[i]);
            key.setTextSize(compact ? 16 : 22);
            // The third argument differs between the compact and regular pads; both pad handlers
            // below insert the same digit at the cursor.
            key.setOnClickListener(new SipClickListener(this, KEYS[i], compact ? 2 : 1));
            // Zero width with weight 1 shares each row equally among its keys.
            row.addView(key, new LinearLayout.LayoutParams(0, dp(compact ? 44 : 60), 1));
        }

        final LinearLayout calls = new LinearLayout(this);
        dialButton = button(calls, "拨号", 0);
        answerButton = button(calls, "接听", 2);
        hangupButton = button(calls, "挂断", 1);
        button(calls, "删除", 3);
        box.addView(calls);
        final LinearLayout audio = new LinearLayout(this);
        speakerButton = button(audio, "免提: 关", 4);
        muteButton = button(audio, "静音: 关", 5);
        box.addView(audio);
        final LinearLayout tools = new LinearLayout(this);
        button(tools, "设置", 6);
        button(tools, "注册", 7);
        button(tools, "清除历史", 8);
        button(tools, "返回", 9);
        box.addView(tools);

        text(box, 14, MainActivity.accentColor()).setText("重拨历史");
        history = new LinearLayout(this);
        history.setOrientation(LinearLayout.VERTICAL);
        box.addView(history);
        // The whole column sits in a ScrollView, so the history stays reachable on short screens.
        final ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        return scroll;
    }

    private TextView text(LinearLayout parent, int sp, int color) {
        final TextView view = new TextView(this);
        view.setTextSize(sp);
        view.setTextColor(color);
        parent.addView(view);
        return view;
    }

    private Button button(LinearLayout parent, String label, int index) {
        final Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(new SipPhoneClickListener(this, index));
        parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to the nearest pixel; e.g. 12 dp at density 2.0 gives 24
        // px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // ---- SipListener: SipRuntime calls these on the main thread ----

    @Override
    public void onCallState(String state, String remote) {
        // The arguments are ignored: refreshCallState reads state, remote and liveness straight
        // from SipRuntime.
        runOnUiThread(new SipPhoneTask(this, 0));
    }

    @Override
    public void onSipState(String lineText, boolean ok) {
        // The text is stored before the post so the refresh shows it, reason included, instead of
        // the runtime's bare state.
        sipLine = lineText;
        runOnUiThread(new SipPhoneTask(this, 0));
    }

    @Override
    public void onIncoming(String remote) {
        runOnUiThread(new SipActionTask(this, remote, 0));
    }

    @Override
    public void onError(String message) {
        runOnUiThread(new SipActionTask(this, message, 1));
    }

    /** Rings through the bundled tone where SipClient plays none (model pnc370). */
    static void handleIncoming(SipPhoneActivity a, String remote) {
        // The ringtone starts only on that model; refreshCallState then shows the answer button
        // and stops the tone again if the call is no longer ringing.
        if ("pnc370".equals(DeviceModel.detect().model)) a.ringtone.startRingtone();
        refreshCallState(a);
    }

    static void handleError(SipPhoneActivity a, String message) {
        Toast.makeText(a, message, Toast.LENGTH_SHORT).show();
    }

    /** Shows SipRuntime's state: the lines, which buttons apply, the timer; ends ringing and mute with the call. */
    static void refreshCallState(SipPhoneActivity a) {
        final SipRuntime r = a.runtime;
        // Once any onSipState has arrived, its text wins over the runtime's state string.
        a.regLine.setText(a.sipLine != null ? a.sipLine : r.getSipState());
        a.regLine.setTextColor(r.isRegistered() ? MainActivity.getActiveColor() : MainActivity.getHintColor());
        final String state = r.getCallState();
        final boolean live = r.isCallLive();
        // Ringing is detected by the exact state text "来电"; any other text hides the answer
        // button.
        final boolean ringing = "来电".equals(state);
        a.callLine.setText(state.isEmpty() ? "空闲" : state);
        a.peerLine.setText(displayName(r.getCallRemote()));
        a.answerButton.setVisibility(ringing ? View.VISIBLE : View.GONE);
        a.hangupButton.setEnabled(live);
        a.dialButton.setEnabled(!live);
        // Stopping whenever the call is not ringing also covers calls answered or ended by the
        // other side.
        if (!ringing) a.ringtone.stopRingtone();
        // onMuteClick toggles, so calling it while muted unmutes the microphone and resets the
        // label once the call is over.
        if (!live && a.muted) onMuteClick(a, a.muteButton);
        if ("通话中".equals(state)) {
            // callStart is set only on the first refresh in the "通话中" state, so later refreshes
            // during the call do not restart the timer.
            if (a.callStart == 0) {
                a.callStart = SystemClock.elapsedRealtime();
                updateCallTimer(a);
            }
        } else if (a.callStart != 0) {
            // Leaving the call state resets callStart and removes the handler's callbacks, which
            // cancels the next timer tick.
            a.callStart = 0;
            a.handler.removeCallbacksAndMessages(null);
        }
    }

    /** mm:ss since the call was answered, again every second while it lasts. */
    static void updateCallTimer(SipPhoneActivity a) {
        if (a.callStart == 0) return;
        // Whole seconds since the answer, e.g. 125 s shows 02:05; minutes are not capped at 59, so
        // 3725 s shows 62:05.
        final long seconds = (SystemClock.elapsedRealtime() - a.callStart) / 1000;
        a.timerLine.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
        a.handler.postDelayed(new SipPhoneTask(a, 1), 1000);
    }

    /** "Name" <sip:1001@host;x> and sip:1001@host both show as 1001@host. */
    static String displayName(String remote) {
        String value = remote == null ? "" : remote.trim();
        final int open = value.indexOf('<');
        // Takes the text between '<' and the next '>', or to the end if there is no '>'; e.g.
        // "Bob" <sip:1001@host;x> becomes sip:1001@host;x.
        if (open >= 0) value = value.substring(open + 1, value.indexOf('>', open) < 0 ? value.length() : value.indexOf('>', open));
        // The scheme match ignores case, so SIP:1001@host also loses its prefix.
        if (value.toLowerCase(Locale.US).startsWith("sip:")) value = value.substring(4);
        final int params = value.indexOf(';');
        // Drops parameters after the first ';', e.g. 1001@host;x becomes 1001@host.
        return params < 0 ? value : value.substring(0, params);
    }

    // ---- Buttons ----

    static void onDialClick(SipPhoneActivity a, View v) {
        final String number = a.target.getText().toString().trim();
        if (number.isEmpty()) {
            handleError(a, "请输入电话号码");
            return;
        }
        // Reads the stored list fresh each time; e.g. with history [A, B, C], dialing B removes
        // its old entry and gives [B, A, C].
        final List<String> numbers = history(a);
        numbers.remove(number);
        numbers.add(0, number);
        // Math.min keeps subList in range when fewer than HISTORY_MAX numbers are stored.
        a.settings.putPref(HISTORY, String.join("\n", numbers.subList(0, Math.min(HISTORY_MAX, numbers.size()))));
        a.showHistory();
        a.runtime.dial(number);
    }

    static void onHangupClick(SipPhoneActivity a, View v) {
        a.runtime.hangup();
    }

    static void onAnswerClick(SipPhoneActivity a, View v) {
        a.ringtone.stopRingtone();
        a.runtime.answer();
    }

    static void onDeleteClick(SipPhoneActivity a, View v) {
        // Deletes the character before the cursor, or the last character when there is no
        // selection; at position 0 nothing is deleted.
        final int end = a.target.getSelectionEnd() < 0 ? a.target.length() : a.target.getSelectionEnd();
        if (end > 0) a.target.getText().delete(end - 1, end);
    }

    static void onSpeakerClick(SipPhoneActivity a, View v) {
        a.speaker = !a.speaker;
        // Turning the speaker off switches to the earpiece rather than calling setSpeaker(false).
        if (a.speaker) a.runtime.setSpeaker(true);
        else a.runtime.setEarpiece();
        a.speakerButton.setText(a.speaker ? "免提: 开" : "免提: 关");
    }

    static void onMuteClick(SipPhoneActivity a, View v) {
        a.muted = !a.muted;
        ((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(a.muted);
        a.muteButton.setText(a.muted ? "静音: 开" : "静音: 关");
    }

    /** Edits the SIP account in the "arch" prefs; saving applies it (sipEnabled is written first: reloadConfig reads it). */
    static void onSettingsClick(SipPhoneActivity a, View v) {
        final LinearLayout form = new LinearLayout(a);
        form.setOrientation(LinearLayout.VERTICAL);
        final CheckBox enabled = new CheckBox(a);
        enabled.setText("启用 SIP");
        enabled.setChecked(a.settings.isSipEnabled());
        form.addView(enabled);
        final String[] keys = {"sipServer", "sipPort", "sipNumber", "sipPassword"};
        final String[] hints = {"服务器", "端口", "电话号", "密码"};
        final EditText[] fields = new EditText[keys.length];
        for (int i = 0; i < keys.length; i++) {
            fields[i] = new EditText(a);
            fields[i].setHint(hints[i]);
            fields[i].setSingleLine(true);
            // The port field shows 5060 when no port is stored; the other fields show empty.
            fields[i].setText(a.settings.prefs.getString(keys[i], i == 1 ? "5060" : ""));
            form.addView(fields[i]);
        }
        fields[1].setInputType(InputType.TYPE_CLASS_NUMBER);
        fields[3].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(a).setTitle("SIP 设置").setView(form).setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) -> {
                    // All four fields are saved exactly as typed, blanks included.
                    for (int i = 0; i < keys.length; i++) a.settings.putPref(keys[i], fields[i].getText().toString());
                    a.settings.putPref("sipEnabled", enabled.isChecked() ? "1" : "0");
                    // The runtime is told only after every pref is written, so it sees the new
                    // account values.
                    a.runtime.setEnabled(enabled.isChecked());
                }).show();
    }

    static void onRegisterClick(SipPhoneActivity a, View v) {
        // The checks run in order: an unconfigured account never reaches the registered check, and
        // reconnect runs only when both checks pass.
        if (!a.settings.isSipConfigured()) handleError(a, "SIP 未配置");
        else if (a.runtime.isRegistered()) handleError(a, "SIP 已注册");
        else a.runtime.reconnect();
    }

    static void onClearClick(SipPhoneActivity a, View v) {
        new AlertDialog.Builder(a).setMessage("清除重拨历史？").setNegativeButton("取消", null)
                .setPositiveButton("清除", new DialogClickListener(0, a)).show();
    }

    static void onBackClick(SipPhoneActivity a, View v) {
        a.finish();
    }

    static void clearHistoryFromDialog(SipPhoneActivity a, DialogInterface dialog, int which) {
        // Storing an empty string makes history() return an empty list, so showHistory then shows
        // no rows.
        a.settings.putPref(HISTORY, "");
        a.showHistory();
    }

    // ---- Number field, dial pad and history ----

    static void appendDigitRegular(SipPhoneActivity a, String digit, View v) {
        a.insertDigit(digit);
    }

    static void appendDigitCompact(SipPhoneActivity a, String digit, View v) {
        a.insertDigit(digit);
    }

    private void insertDigit(String digit) {
        // Inserts at the cursor, or appends when the field has no selection.
        final int at = target.getSelectionEnd() < 0 ? target.length() : target.getSelectionEnd();
        target.getText().insert(at, digit);
    }

    static void fillTargetFromHistory(SipPhoneActivity a, String number, View v) {
        a.target.setText(number);
        // Puts the cursor after the last character, so further pad digits append.
        a.target.setSelection(number.length());
    }

    private static List<String> history(SipPhoneActivity a) {
        final String stored = a.settings.prefs.getString(HISTORY, "");
        // The empty check is needed because "".split("\n") gives one empty string, which would
        // otherwise show as a blank row.
        return stored.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(stored.split("\n")));
    }

    private void showHistory() {
        // Rows are rebuilt from the stored list each time, so the screen always matches the prefs.
        history.removeAllViews();
        for (String number : history(this)) {
            final LinearLayout row = new LinearLayout(this);
            // Focusable rows can be reached with the D-pad from the number field.
            row.setFocusable(true);
            row.setPadding(dp(8), dp(8), dp(8), dp(8));
            row.setOnClickListener(new SipClickListener(this, number, 0));
            row.setOnFocusChangeListener(new SipFocusListener(this, row, 0));
            row.setOnKeyListener(new PhoneKeyListener(this, row, 0));
            // The tag holds the number for historyKeyEvent, which reads it back from the row.
            row.setTag(number);
            text(row, 16, MainActivity.getIdleColor()).setText(number);
            history.addView(row);
        }
    }

    static void applyHistoryFocus(SipPhoneActivity a, LinearLayout row, View changed, boolean hasFocus) {
        // Keeps the accent's RGB and sets alpha to 0x50 (about 31 % opaque) as the focus
        // highlight; an unfocused row has a transparent background.
        row.setBackgroundColor(hasFocus ? (MainActivity.accentColor() & 0xFFFFFF) | 0x50000000 : 0);
    }

    static void applyFieldFocus(SipPhoneActivity a, EditText field, View changed, boolean hasFocus) {
        field.setTextColor(hasFocus ? MainActivity.accentColor() : MainActivity.getIdleColor());
    }

    static void showKeyboardFor(SipPhoneActivity a, EditText field) {
        field.requestFocus();
        ((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Number field keys: CALL/ENTER dial, ENDCALL hangs up, DPAD_DOWN moves into the history. */
    static boolean fieldKeyEvent(SipPhoneActivity a, EditText field, View src, int keyCode, KeyEvent event) {
        // Only the down event acts, but both down and up return true, so the up event of a handled
        // key is consumed as well.
        final boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                if (down) onDialClick(a, src);
                return true;
            case KeyEvent.KEYCODE_ENDCALL:
                if (down) onHangupClick(a, src);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // With no history rows it returns false and leaves DPAD_DOWN to the default focus
                // search.
                if (a.history.getChildCount() == 0) return false;
                if (down) a.history.getChildAt(0).requestFocus();
                return true;
            default:
                return false;
        }
    }

    /** History row keys: ENTER/DPAD_CENTER take the number, CALL takes it and dials. */
    static boolean historyKeyEvent(SipPhoneActivity a, LinearLayout row, View src, int keyCode, KeyEvent event) {
        final boolean call = keyCode == KeyEvent.KEYCODE_CALL;
        // Returning false lets any other key take its normal path.
        if (!call && keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_DPAD_CENTER) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The number is filled on key down only; CALL then dials it at once.
            fillTargetFromHistory(a, (String) row.getTag(), src);
            if (call) onDialClick(a, src);
        }
        return true;
    }
}
