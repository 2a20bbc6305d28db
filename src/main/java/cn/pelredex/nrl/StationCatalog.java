package cn.pelredex.nrl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads the radio station catalogue (RadioTask 13): a JSON array of {"name", "url"} objects. */
public final class StationCatalog {
    private StationCatalog() {}

    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A missing cache reads as "", so the catalogue is downloaded again. */
    public static String readFile(File file) throws IOException {
        if (!file.isFile()) return "";
        try (InputStream in = new FileInputStream(file)) {
            return readStream(in);
        }
    }

    /** Each station as {name, url}; entries without a url are skipped, empty text gives an empty list. */
    public static ArrayList<String[]> parseChannels(String json) throws JSONException {
        ArrayList<String[]> stations = new ArrayList<>();
        if (json.trim().isEmpty()) return stations;
        JSONArray list = new JSONArray(json);
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            String url = o.optString("url", "");
            if (!url.isEmpty()) stations.add(new String[] {o.optString("name", url), url});
        }
        return stations;
    }
}
