/*
 * Handles the three buttons of the registration screen, chosen by mode: go back, pick a licence
 * photo, or submit. Submitting reads every input field from the activity, checks them in a fixed
 * order and stops at the first failure with a toast. It then loads the picked photo into memory
 * through the content resolver. Only when validation passes and the photo is non-empty does it
 * update the status view and start NrlRegisterTask on a background thread.
 */
package cn.pelredex.nrl;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

public final class NrlRegisterClickListener implements View.OnClickListener {
    /** 0=返回; 1=选照片(文件选择器); 其他=提交注册 */
    public final int mode;
    public final NrlRegisterActivity activity;
    public NrlRegisterClickListener(NrlRegisterActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override
    public final void onClick(View view) {
        NrlRegisterActivity activity = this.activity;
        switch (this.mode) {
                    case 0:
                        activity.finish();
                        return;
                    case 1:
                        // 选照片：ACTION_GET_CONTENT 文件选择器
                        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                        pick.setType("image/*");
                        pick.addCategory(Intent.CATEGORY_OPENABLE);
                        // The chooser result comes back to the activity under request code 20, and
                        // the chosen URI is read later from owner.pickedUri.
                        activity.startActivityForResult(Intent.createChooser(pick, "选择操作证照片"), 20);
                        return;
                    default:
                        NrlRegisterActivity owner = activity;
                        // Upper-cases the callsign and then drops every character that is not a
                        // letter or digit, so "bg7-abc" becomes "BG7ABC" (six characters), which
                        // passes the 5 to 6 character check below.
                        String callsign = NrlRegisterActivity.textOf(owner.callsignInput).toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
                        String name = NrlRegisterActivity.textOf(owner.nameInput);
                        String phone = NrlRegisterActivity.textOf(owner.phoneInput);
                        String password = NrlRegisterActivity.textOf(owner.passwordInput);
                        String address = NrlRegisterActivity.textOf(owner.addressInput);
                        String email = NrlRegisterActivity.textOf(owner.emailInput);
                        // 前端校验
                        String validationError = null;
                        // Only the first failing rule is reported. The phone rule accepts 11 or
                        // more digits and nothing else, and a missing photo is checked last.
                        if (!callsign.matches("[A-Z0-9]{5,6}")) validationError = "呼号必须是 5-6 位大写字母或数字";
                        else if (name.isEmpty()) validationError = "请输入姓名";
                        else if (!phone.matches("\\d{11,}")) validationError = "请输入 11 位以上手机号";
                        else if (password.isEmpty()) validationError = "请输入密码";
                        else if (address.isEmpty()) validationError = "请输入地址";
                        else if (!email.matches("[\\w.+-]+@[\\w.-]+\\.[A-Za-z]{2,}")) validationError = "请输入有效邮箱";
                        else if (owner.pickedUri == null) validationError = "请上传操作证和电台执照";
                        if (validationError != null) { owner.showToast(validationError); return; }
                        // 从 URI 读取照片字节
                        Uri uri = owner.pickedUri;
                        byte[] imageBytes = null;
                        // Copies the stream in 8 KB chunks into memory. Any exception during open
                        // or read aborts with a toast, and a null stream leaves imageBytes null.
                        try (InputStream is = owner.getContentResolver().openInputStream(uri)) {
                            if (is != null) {
                                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                                byte[] tmp = new byte[8192]; int len;
                                while ((len = is.read(tmp)) > 0) buf.write(tmp, 0, len);
                                imageBytes = buf.toByteArray();
                            }
                        } catch (Throwable t) { owner.showToast("读取照片失败"); return; }
                        // This catches both a null stream and a file with zero bytes, so the task
                        // is never started without photo data.
                        if (imageBytes == null || imageBytes.length == 0) { owner.showToast("照片为空"); return; }
                        owner.statusView.setText("正在提交注册…");
                        owner.statusView.setTextColor(owner.accentColor);
                        // The status text is set on the UI thread before the thread starts, and
                        // the task reports the outcome back to the activity on its own.
                        new Thread(new NrlRegisterTask(owner, callsign, name, phone, password, address, email, imageBytes), "nrl-register").start();
                        return;
        }
    }
}
