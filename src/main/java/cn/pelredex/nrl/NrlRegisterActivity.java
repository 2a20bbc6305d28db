/*
 * Builds the registration form in code inside a scroll view and keeps the field references, the
 * chosen server and any picked photo URI in public fields for the click listener. The server is
 * the directory entry whose name matches the saved NRL server name, else the default. Each button
 * gets its own listener carrying a mode number, and the photo choice comes back through
 * onActivityResult under request code 20.
 */
package cn.pelredex.nrl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * NRL account registration with the current NRL server: the operator's details and a photo of the
 * operator certificate / licence, reviewed by the server's administrator.
 */
public final class NrlRegisterActivity extends Activity {
    public EditText callsignInput, nameInput, phoneInput, passwordInput, addressInput, emailInput;
    public Uri pickedUri;
    public TextView statusView;
    public int accentColor;
    public ServerConfig server;
    public RadioSettings settings;
    private TextView photoView;
    private LinearLayout box;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new RadioSettings(this);
        accentColor = MainActivity.accentColor();
        server = NrlDirectory.DEFAULT_SERVER;
        // A later entry with the same name overrides an earlier one, and with no match the default
        // server stays.
        for (Object entry : NrlDirectory.loadServers(this)) {
            if (((ServerConfig) entry).name.equals(settings.getNrlServerName())) server = (ServerConfig) entry;
        }
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(32, 32, 32, 32);
        MainActivity.formLabel(box, "NRL 账号注册", 20);
        MainActivity.formLabel(box, "服务器: " + server.name + "\n注册资料由服务器管理员审核，通过后即可用该呼号登录 NRL。", 14);
        callsignInput = field("呼号 (5-6 位字母或数字)", InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        nameInput = field("姓名", 0);
        phoneInput = field("手机号", InputType.TYPE_CLASS_PHONE);
        passwordInput = field("密码", InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addressInput = field("地址", 0);
        emailInput = field("邮箱", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        button("选择操作证照片", 1);
        photoView = MainActivity.formLabel(box, "未选择照片", 14);
        button("提交注册", 2);
        button("返回", 0);
        statusView = MainActivity.formLabel(box, "", 14);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        setContentView(scroll);
    }

    private EditText field(String label, int type) {
        EditText input = MainActivity.formField(this, box, label, "");
        // Phone input keeps its own class; every other type is ORed with the text class, so 0
        // gives plain text and the password and email values act as text variations.
        input.setInputType(type == InputType.TYPE_CLASS_PHONE ? type : InputType.TYPE_CLASS_TEXT | type);
        return input;
    }

    private void button(String label, int mode) {
        Button button = new Button(this);
        button.setText(label);
        // The listener receives this activity and the mode: 1 for the photo, 2 for submit, 0 for
        // back.
        button.setOnClickListener(new NrlRegisterClickListener(this, mode));
        box.addView(button);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled pick or a result without a URI leave any earlier choice
        // in place.
        if (requestCode != 20 || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        pickedUri = data.getData();
        photoView.setText("已选择: " + pickedUri.getLastPathSegment());
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public static String textOf(EditText input) {
        return IdentityActivity.textOf(input);
    }
}
