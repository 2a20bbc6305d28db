/*
 * Sends a registration request off the UI thread as a multipart form: six text fields plus the
 * photo as a JPEG file part. The server address is built from the activity's configured host, and
 * each candidate base URL is tried in turn until one succeeds. On success it saves the callsign,
 * password and related settings as preferences and posts a success status. If every attempt fails,
 * it posts a failure message with the last error it saw.
 */
package cn.pelredex.nrl;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class NrlRegisterTask implements Runnable {
    public final NrlRegisterActivity activity;
    public final String callsign;
    public final String name;
    public final String phone;
    public final String password;
    public final String address;
    public final String mail;
    public final byte[] photo;
    public NrlRegisterTask(NrlRegisterActivity activity, String callsign, String name, String phone, String password, String address, String mail, byte[] photo) {
        this.activity = activity; this.callsign = callsign; this.name = name; this.phone = phone;
        this.password = password; this.address = address; this.mail = mail; this.photo = photo;
    }
    @Override public final void run() {
        NrlRegisterActivity nrlRegisterActivity = this.activity;
        MediaType jpeg = null;
        // The media type stays null only if parsing throws, and the photo part is then created
        // without it.
        try { jpeg = MediaType.get("image/jpeg"); } catch (IllegalArgumentException ignored) {}
        // 构建 multipart/form-data 请求体
        MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        formBuilder.setType(MultipartBody.FORM);
        formBuilder.addFormDataPart("callsign", this.callsign);
        formBuilder.addFormDataPart("name", this.name);
        formBuilder.addFormDataPart("phone", this.phone);
        formBuilder.addFormDataPart("password", this.password);
        formBuilder.addFormDataPart("address", this.address);
        formBuilder.addFormDataPart("mail", this.mail);
        formBuilder.addFormDataPart("license", "license.jpg", RequestBody.create(this.photo, jpeg));
        MultipartBody requestBody = formBuilder.build();

        // 请求地址（未指定协议时只用 https，不退回明文 http）
        ArrayList<String> bases = new ArrayList<>();
        String host = nrlRegisterActivity.server.host.trim();
        if (!host.startsWith("http://") && !host.startsWith("https://")) {
            if (host.matches(".*:[0-9]+$")) { bases.add("https://" + host); }
            else { bases.add("https://" + host + ":443"); }
        } else {
            bases.add(host.replaceAll("/+$", ""));
        }
        // This default message is reported only if no attempt sets a more specific error.
        String lastErr = "服务器无响应";
        for (String base : bases) {
            try {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10L, TimeUnit.SECONDS).readTimeout(25L, TimeUnit.SECONDS).build();
                Request request = new Request.Builder().url(base + "/user/reg/create").post(requestBody).build();
                String body;
                int status;
                // 按 Content-Type 中的 charset 读取响应体，默认 UTF-8
                try (Response response = client.newCall(request).execute()) {
                    body = response.body() == null ? "" : response.body().string();
                    status = response.code();
                }
                // Any status outside 2xx moves on to the next base. A 404 leaves the previous
                // error message unchanged, while other statuses record the status code and the
                // body.
                if (status < 200 || status >= 300) { if (status != 404) lastErr = "HTTP " + status + (body.isEmpty() ? "" : " · " + body); continue; }
                int respCode = 0; String respMsg = "";
                // The body is parsed as JSON, with "code" and "error" as the fields read. If the
                // body is not JSON, the code stays 0 and the message stays empty.
                try { JSONObject j = new JSONObject(body); respCode = j.optInt("code", 0); respMsg = j.optString("error", ""); } catch (Throwable ignored) {}
                // Success means either the application code 20000, or no code at all with HTTP 200
                // or 201. A 204 without a code therefore counts as a failure.
                if (respCode == 20000 || (respCode == 0 && (status == 200 || status == 201))) {
                    nrlRegisterActivity.settings.putPref("nrlUseGlobal", "0");
                    nrlRegisterActivity.settings.putPref("nrlCallsign", this.callsign);
                    // The DMR ID is copied only when it is positive, so an unset ID does not
                    // overwrite an earlier one.
                    if (nrlRegisterActivity.settings.getDmrId() > 0) nrlRegisterActivity.settings.putPref("nrlDmrId", String.valueOf(nrlRegisterActivity.settings.getDmrId()));
                    nrlRegisterActivity.settings.putPref("nrlSsid", "1");
                    nrlRegisterActivity.settings.putPref("nrlServerPassword", this.password);
                    nrlRegisterActivity.runOnUiThread(new StatusUpdateTask(nrlRegisterActivity, "注册成功，请等待管理员审核", true, 1));
                    return;
                }
                // The server's error text is preferred, and the raw body is used when none is
                // given.
                lastErr = respMsg.isEmpty() ? body : respMsg;
            } catch (Throwable t) { lastErr = t.getMessage() == null ? t.toString() : t.getMessage(); }
        }
        // This is reached only after every base has failed, and the message is posted to the UI
        // thread.
        nrlRegisterActivity.runOnUiThread(new StatusUpdateTask(nrlRegisterActivity, "注册失败：" + lastErr, false, 1));
    }
}
