package cn.pelredex.nrl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

/**
 * The NXDN id database, files/NXDN.csv: lines "id,callsign[,name...]"; lines whose first field is
 * not a number (a header) are skipped. ServerDownloadTask mode 2 downloads it and calls load.
 */
public abstract class NxdnCsvUpdater {
    /** NXDN id to upper-cased callsign, replaced as a whole by load. */
    public static volatile HashMap<Integer, String> callsigns = new HashMap<>();
    public static volatile long lastModified;
    public static volatile boolean downloading;

    public static void load(File file) throws IOException {
        HashMap<Integer, String> map = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] f = line.split(",");
                if (f.length < 2 || f[1].trim().isEmpty()) continue;
                try {
                    map.put(Integer.parseInt(f[0].trim()), f[1].trim().toUpperCase(Locale.ROOT));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        callsigns = map;
    }
}
