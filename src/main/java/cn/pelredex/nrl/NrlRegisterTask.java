package cn.pelredex.nrl;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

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
        int integer = NrlRegisterActivity.defaultValue;
        NrlRegisterActivity nrlRegisterActivity = this.activity;
        Pattern mediaTypePattern = T0.p_2.d;
        T0.p_2 jpeg = null;
        try { jpeg = android.support.v4.media.session.b_2.n("image/jpeg"); } catch (IllegalArgumentException ignored) {}
        // 构建 multipart/form-data 请求体
        A.d_2 formBuilder = new A.d_2(1);
        T0.p_2 formType = T0.r_2.f;
        L0.a_2.e("type", formType);
        if (!L0.a_2.a(formType.b, "multipart")) {
            throw new IllegalArgumentException("multipart != " + formType);
        }
        formBuilder.j_3 = formType;
        formBuilder.x("callsign", this.callsign);
        formBuilder.x("name", this.name);
        formBuilder.x("phone", this.phone);
        formBuilder.x("password", this.password);
        formBuilder.x("address", this.address);
        formBuilder.x("mail", this.mail);
        byte[] photoBytes = this.photo;
        L0.a_2.e("<this>", photoBytes);
        int length = photoBytes.length;
        U0.b_2.c(photoBytes.length, 0, length);
        T0.q_2 licensePart = b1.m_2.g("license", "license.jpg", new T0.x_2(jpeg, length, photoBytes, 0));
        ArrayList parts = (ArrayList) formBuilder.k_3;
        parts.add(licensePart);
        if (parts.isEmpty()) {
            throw new IllegalStateException("Multipart body must have at least one part.");
        }
        T0.r_2 requestBody = new T0.r_2((h1.k_2) formBuilder.i, (T0.p_2) formBuilder.j_3, U0.b_2.y(parts));

        // 依次尝试候选地址（未指定协议时先 https 后 http）
        ArrayList<String> bases = new ArrayList<>();
        String host = nrlRegisterActivity.server.host.trim();
        if (!host.startsWith("http://") && !host.startsWith("https://")) {
            if (host.matches(".*:[0-9]+$")) { bases.add("https://" + host); bases.add("http://" + host); }
            else { bases.add("https://" + host + ":443"); bases.add("http://" + host + ":9000"); }
        } else {
            bases.add(host.replaceAll("/+$", ""));
        }
        String lastErr = "服务器无响应";
        for (String base : bases) {
            try {
                T0.s_2 clientBuilder = new T0.s_2();
                TimeUnit tu = TimeUnit.SECONDS;
                L0.a_2.e("unit", tu);
                clientBuilder.x = U0.b_2.b("timeout", 10L, tu);
                clientBuilder.y = U0.b_2.b("timeout", 25L, tu);
                T0.t_2 client = new T0.t_2(clientBuilder);
                T0.v_2 requestBuilder = new T0.v_2();
                requestBuilder.d(base + "/user/reg/create");
                requestBuilder.c("POST", requestBody);
                T0.w_2 request = requestBuilder.a();
                T0.z response = new X0.j_2(client, request, false).e();
                T0.A_2 responseBody = response.n;
                String body;
                if (responseBody == null) {
                    body = "";
                } else {
                    // 按 Content-Type 中的 charset 读取响应体，默认 UTF-8
                    h1.j_2 source = responseBody.B();
                    try {
                        Charset charset = O0.a_2.a;
                        T0.p_2 contentType = responseBody.A();
                        if (contentType != null) {
                            String charsetName = null;
                            String[] params = contentType.c;
                            int last = b1.d_2.k(0, params.length - 1, 2);
                            if (last >= 0) {
                                int p = 0;
                                while (true) {
                                    if (O0.l_2.y(params[p], "charset")) {
                                        charsetName = params[p + 1];
                                        break;
                                    }
                                    if (p == last) {
                                        break;
                                    }
                                    p += 2;
                                }
                            }
                            if (charsetName != null) {
                                try { charset = Charset.forName(charsetName); } catch (IllegalArgumentException ignored) {}
                            }
                        }
                        body = source.y(U0.b_2.t(source, charset));
                    } catch (Throwable readError) {
                        b1.m_2.e(source, readError);
                        throw readError;
                    }
                    b1.m_2.e(source, null);
                }
                int k = response.k;
                if (k < 200 || k >= 300) { if (k != 404) lastErr = "HTTP " + k + (body.isEmpty() ? "" : " · " + body); continue; }
                int respCode = 0; String respMsg = "";
                try { JSONObject j = new JSONObject(body); respCode = j.optInt("code", 0); respMsg = j.optString("error", ""); } catch (Throwable ignored) {}
                if (respCode == 20000 || k == 200 || k == 201) {
                    nrlRegisterActivity.settings.putString("nrlUseGlobal", "0");
                    nrlRegisterActivity.settings.putString("nrlCallsign", this.callsign);
                    if (nrlRegisterActivity.settings.getDmrId() > 0) nrlRegisterActivity.settings.putString("nrlDmrId", String.valueOf(nrlRegisterActivity.settings.getDmrId()));
                    nrlRegisterActivity.settings.putString("nrlSsid", "1");
                    nrlRegisterActivity.settings.putString("nrlServerPassword", this.password);
                    nrlRegisterActivity.runOnUiThread(new StatusUpdateTask(nrlRegisterActivity, "注册成功，请等待管理员审核", true, 1));
                    return;
                }
                lastErr = respMsg.isEmpty() ? body : respMsg;
            } catch (Throwable t) { lastErr = t.getMessage() == null ? t.toString() : t.getMessage(); }
        }
        nrlRegisterActivity.runOnUiThread(new StatusUpdateTask(nrlRegisterActivity, D0.b_2.e("注册失败：", lastErr), false, 1));
    }
}
