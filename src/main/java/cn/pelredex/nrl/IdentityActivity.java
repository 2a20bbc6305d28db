/*
 * Builds the form in code, prefilled from RadioSettings, and hands each button's action code to
 * IdentityClickListener. The validators check the typed values and report the first problem on the
 * status line and in a toast. saveSettings writes the two server logins, and restoreAccount merges
 * an account server answer into the settings and the form. callAccountApi blocks on the network,
 * so it has to be called off the main thread, where Android refuses network calls.
 */
package cn.pelredex.nrl;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The identity screen: callsign, DMR ID, ESSID, NXDN ID and passwords, registered with or restored
 * from the account server, plus the logins of the 860 and 46020 DMR servers. Started for a result:
 * RESULT_OK means a new identity was saved.
 */
public final class IdentityActivity extends Activity {
    /** The account server; voice.example has a fixed fallback address in DnsFallbackResolver. */
    public static final String ACCOUNT_API = "https://voice.example/api/account/";
    /**
     * One client for every instance and call, so connections are pooled, and host lookups go
     * through the fallback resolver.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().dns(DnsFallbackResolver.INSTANCE)
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build();

    public EditText callsignInput, dmrIdInput, essidInput, nxdnIdInput, serverPasswordInput, bmPasswordInput;
    public EditText dmr860IdInput, dmr860EssidInput, dmr860PasswordInput;
    public EditText dmr46020IdInput, dmr46020EssidInput, dmr46020PasswordInput;
    public TextView statusView;
    public int buttonColor, borderColor, highlightColor;
    public RadioSettings settings;
    private LinearLayout box;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new RadioSettings(this);
        buttonColor = MainActivity.accentColor();
        borderColor = MainActivity.getActiveColor();
        highlightColor = 0xFFD93025;
        // box has to exist before any field() or button() call, because they append to it; the
        // call order below is the on-screen order.
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(32, 32, 32, 32);
        MainActivity.formLabel(box, "身份设置", 20);
        callsignInput = field("呼号", settings.getCallsign(), InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // number() leaves 0 or a negative value empty, so an unset DMR ID shows a blank field
        // rather than "0".
        dmrIdInput = field("DMR ID", number(settings.getDmrId()), InputType.TYPE_CLASS_NUMBER);
        // ESSID is shown even when it is 0, since 0 is a valid ESSID.
        essidInput = field("ESSID (0-99)", String.valueOf(settings.getEssid()), InputType.TYPE_CLASS_NUMBER);
        nxdnIdInput = field("NXDN ID (1-65535)", number(settings.getNxdnId()), InputType.TYPE_CLASS_NUMBER);
        serverPasswordInput = field("DMR 服务器密码", settings.getPassword(), InputType.TYPE_TEXT_VARIATION_PASSWORD);
        bmPasswordInput = field("BM 密码", settings.prefs.getString("bmPassword", ""), InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button("注册并保存", 1);
        button("恢复已注册身份", 2);
        statusView = MainActivity.formLabel(box, "状态: 未提交", 14);
        MainActivity.formLabel(box, "860 国服", 16);
        dmr860IdInput = field("ID", number(settings.getDmr860Id()), InputType.TYPE_CLASS_NUMBER);
        dmr860EssidInput = field("ESSID", settings.prefs.getString("dmr860Essid", ""), InputType.TYPE_CLASS_NUMBER);
        dmr860PasswordInput = field("密码", settings.prefs.getString("dmr860Password", ""), InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button("保存 860 登录", 3);
        MainActivity.formLabel(box, "46020 广州", 16);
        dmr46020IdInput = field("ID", number(settings.getDmr46020Id()), InputType.TYPE_CLASS_NUMBER);
        dmr46020EssidInput = field("ESSID", settings.prefs.getString("dmr46020Essid", ""), InputType.TYPE_CLASS_NUMBER);
        dmr46020PasswordInput = field("密码", settings.prefs.getString("dmr46020Password", ""), InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button("保存 46020 登录", 4);
        button("关闭", 0);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        setContentView(scroll);
    }

    private static String number(int value) {
        return value > 0 ? String.valueOf(value) : "";
    }

    private EditText field(String label, String value, int type) {
        EditText input = MainActivity.formField(this, box, label, value);
        // A number class is used alone; any other value is ORed onto the text class, so
        // TYPE_TEXT_VARIATION_PASSWORD becomes a masked text field.
        input.setInputType(type == InputType.TYPE_CLASS_NUMBER ? type : InputType.TYPE_CLASS_TEXT | type);
        return input;
    }

    private void button(String text, int action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(new IdentityClickListener(this, action));
        box.addView(button);
    }

    /** Register needs a callsign and a password, with DMR ID and NXDN ID empty or in range; restore needs callsign and password. */
    public boolean validateInputs(boolean restore) {
        String error = null;
        // The checks run in order and only the first failure is reported; for example, "BG7ABC"
        // passes while "B7" fails.
        if (!textOf(callsignInput).matches("[A-Za-z0-9]{3,8}")) error = "请输入 3-8 位字母或数字的呼号";
        else if (textOf(serverPasswordInput).isEmpty()) error = "请输入密码";
        else if (!restore && !textOf(dmrIdInput).matches("\\d{0,9}")) error = "DMR ID 只能是数字";
        else if (!restore && !textOf(nxdnIdInput).isEmpty() && (parseIntOrZero(textOf(nxdnIdInput)) < 1 || parseIntOrZero(textOf(nxdnIdInput)) > 65535)) error = "NXDN ID 范围 1-65535";
        // A failure sets the status line, its colour and a toast, all with the same message.
        if (error == null) return true;
        statusView.setText("状态: " + error);
        statusView.setTextColor(highlightColor);
        showToast(error);
        return false;
    }

    /** The server login needs a positive ID, an ESSID of 0-99 (or none) and a password. */
    public boolean validateServerLogin(String key, EditText id, EditText essid, EditText password) {
        String error = null;
        // Empty or non-numeric text parses to 0, so it fails the same test as a non-positive ID.
        if (parseIntOrZero(textOf(id)) <= 0) error = key + " ID 必须是正整数";
        else if (!textOf(essid).isEmpty() && !textOf(essid).matches("\\d{1,2}")) error = key + " ESSID 范围 0-99";
        else if (textOf(password).isEmpty()) error = key + " 密码不能为空";
        if (error != null) showToast(error);
        return error == null;
    }

    /** Saves the 860 and 46020 logins as typed. */
    public void saveSettings() {
        // The fields are stored as trimmed strings, with both servers' fields written together;
        // apply() commits in the background.
        settings.prefs.edit()
                .putString("dmr860Id", textOf(dmr860IdInput)).putString("dmr860Essid", textOf(dmr860EssidInput))
                .putString("dmr860Password", textOf(dmr860PasswordInput))
                .putString("dmr46020Id", textOf(dmr46020IdInput)).putString("dmr46020Essid", textOf(dmr46020EssidInput))
                .putString("dmr46020Password", textOf(dmr46020PasswordInput)).apply();
    }

    /** The server's account wins over the typed values; the result is saved and shown in the form. */
    public void restoreAccount(JSONObject server, String callsign, int dmrId, int essid, String password, String bmPassword, int nxdnId) {
        // Each opt call falls back to the typed value, so an answer of {"dmrId":4600001} replaces
        // only the DMR ID and keeps every other value.
        callsign = server.optString("callsign", callsign);
        dmrId = server.optInt("dmrId", dmrId);
        essid = server.optInt("essid", essid);
        password = server.optString("password", password);
        bmPassword = server.optString("bmPassword", bmPassword);
        nxdnId = server.optInt("nxdnId", nxdnId);
        // The identity is saved first and the callsign is read back from settings, so the form
        // shows the form of it that saveIdentity stored.
        settings.saveIdentity(callsign, dmrId, essid, password, bmPassword, nxdnId);
        callsignInput.setText(settings.getCallsign());
        dmrIdInput.setText(number(dmrId));
        essidInput.setText(String.valueOf(essid));
        nxdnIdInput.setText(number(nxdnId));
        serverPasswordInput.setText(password);
        bmPasswordInput.setText(bmPassword);
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public static String textOf(EditText input) {
        // A missing field reads as "", so the validators treat it as empty instead of failing.
        return input == null ? "" : input.getText().toString().trim();
    }

    public static int parseIntOrZero(String text) {
        try {
            // Empty text, letters or a value beyond the int range all give 0; for example, "12a"
            // gives 0.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String errorMessageOf(Exception e) {
        // Falls back to the exception's class name so that a message-less exception never shows as
        // "null".
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    /** POSTs body to ACCOUNT_API + action; a non-2xx answer throws with the server's "error". */
    public static JSONObject callAccountApi(String action, JSONObject body) throws Exception {
        // The action is appended to the base URL, which already ends in a slash.
        Request request = new Request.Builder().url(ACCOUNT_API + action)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8"))).build();
        // execute() blocks the calling thread, and try-with-resources closes the response body on
        // every path.
        try (Response response = HTTP.newCall(request).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            // A body that is not a JSON object, such as an HTML error page, becomes an empty
            // object, so the error falls back to the status code.
            JSONObject json = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
            // Any code outside 200-299 throws; for example, a 502 with an HTML body gives "HTTP
            // 502".
            if (!response.isSuccessful()) throw new Exception(json.optString("error", "HTTP " + response.code()));
            // A 2xx with an empty or non-JSON body still returns, as an empty object.
            return json;
        }
    }
}
