/*
 * Keeps the reflector server table and a 32-bar audio spectrum in static state shared by the
 * process. The table starts as DEFAULT_SERVERS. loadServers reads JSON from shared preferences and
 * parseServers turns it into rows, with formatModuleLabels flattening each row's label object. The
 * volatile servers reference is swapped only when at least one valid row comes back.
 * getReflectorName builds display names from one snapshot of the table. computeSpectrum feeds PCM
 * into the samples ring, runs a throttled FFT each time 1024 mono values fill it, and publishes
 * smoothed bar heights into barLevels.
 */
package cn.pelredex.nrl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public abstract class ReflectorList {
    public static volatile boolean spectrumEnabled = true;
    /**
     * samples is a 1024-slot ring of mono values in [-1, 1) filled by computeSpectrum. sampleCount
     * is the next slot to write and wraps to 0 when the ring fills.
     */
    public static final float[] samples;
    public static int sampleCount;
    public static volatile long lastUpdateTime;
    /**
     * peakLevel is the scale the bars are divided by. It starts at 0.02, and its decay step never
     * takes it below 0.004.
     */
    public static float peakLevel;

    static {
        ReflectorList.peakLevel = 0.02f;
        samples = new float[1024];
    }


    /**
     * Built-in table used until loadServers installs a parsed one. The columns are id,
     * description, module letters, host, module labels as letter=label lines, and port. Rows here
     * have four to six entries, so code that reads past the fourth column must check the row
     * length.
     */
    public static final String[][] DEFAULT_SERVERS = {
            {"XLXHLJ", "China-二区全模式 TG46002", "ABCDEF", "hljrsa.cn", "A=二区全模互联-TG46002\nB=哈尔滨组-TG460451\nC=日常通联频道\nD=数据测试频道\nE=鹦鹉测试\nF=哈尔滨438.500中继", "62130"},
            {"XLX002", "DCS002 / XLX002 中国链路", "ABCDEFGHIJ", "220.178.187.72"},
            {"XLX004", "DCS004 / XLX004 杭州", "ABCDEFGHIJ", "121.43.36.126"},
            {"XLX055", "DCS055 / XLX055 中国链路", "ABCDEFGHIJ", "52.80.4.154"},
            {"XLX074", "DCS074 / CN46001-XLX074", "ABCDEFGHIJ", "222.128.4.82"},
            {"XLX078", "DCS078 / XLX078 中国链路", "ABCDEFGHIJ", "139.196.158.18"},
            {"XLX086", "DCS086 / XLX086 中国链路", "ABCDEFGHIJ", "140.179.13.243"},
            {"XLX107", "DCS107 / XLX107 江西", "ABCDEFGHIJ", "218.95.37.116"},
            {"XLX355", "DCS355 / XLX355 浙江", "ABCDEFGHIJ", "223.95.197.217"},
            {"XLX516", "DCS516 / XLX516 上海", "ABCDEFGHIJ", "101.132.21.119"},
            {"XLX551", "DCS551 / XLX551 杭州", "ABCDEFGHIJ", "120.27.213.225"},
            {"XLX616", "XLX616 上海", "ABCDEFGHIJ", "222.71.150.92"},
            {"XLX826", "XLX826 广州 TG46020", "ABCDEFGHIJ", "8.163.29.23", "C=广州组-TG46020"},
            {"XLXNPP", "XLXNPP 北京", "ABCDEFGHIJ", "49.232.24.178"},
            {"XLXPRC", "XLXPRC 广东", "A", "120.197.207.2"}
    };
    /**
     * Readers copy this reference once and use that array. loadServers replaces the whole array
     * and never edits rows in place.
     */
    public static volatile String[][] servers = DEFAULT_SERVERS;
    /**
     * Bar heights in [0, 1], lowest frequency first. computeSpectrum writes all 32 while holding
     * this array's monitor, so readers should lock it too or they may see a half-updated set.
     */
    public static final float[] barLevels = new float[32];

    
    /**
     * Matches the id against column 0 without regard to case and returns the id joined to a
     * cleaned description. An unknown id comes back unchanged, and null gives "". For example,
     * XLXHLJ gives "XLXHLJ · China-二区全模式 TG46002", because that description does not start with
     * the id.
     */
    public static String getReflectorName(String s) {
        if (s != null) {
            String[][] servers = ReflectorList.servers;
            for (int i = 0; i < servers.length; i += 1) {
                String id = servers[i][0];
                if (id != null && id.equalsIgnoreCase(s)) {
                    // servers is read once above, so a list swapped in by loadServers meanwhile
                    // cannot move the row; the clamp keeps the index in range.
                    if (servers != null && servers.length != 0) {
                        int lastIndex = servers.length - 1;
                        int row = Math.max(0, Math.min(lastIndex, i));

                        // Null cells count as empty, so a row with neither an id nor a description
                        // returns "" instead of throwing.
                        String rawId = servers[row][0] == null ? "" : servers[row][0].trim();
                        String desc = servers[row][1] == null ? "" : servers[row][1].trim();

                        // Drops a leading DCS-number prefix, so "DCS002 / XLX002 中国链路" becomes
                        // "XLX002 中国链路". That text starts with the id and is returned as it is.
                        desc = desc.replaceFirst("(?i)^DCS\\d+\\s*/\\s*", "");
                        // These three patterns cut from a module assignment to the end, with or
                        // without a separator or a 模式 or 模块 word before the letter. The last
                        // pattern ignores case and needs only a letter and '=', so "Room B=x" is
                        // cut to "Room".
                        desc = desc.replaceAll("(?i)\\s*[,，;；|/]?\\s*模式\\s*[A-Z]\\s*=.*$", "");
                        desc = desc.replaceAll("(?i)\\s*[,，;；|/]?\\s*模块\\s*[A-Z]\\s*=.*$", "");
                        desc = desc.replaceAll("(?i)\\s*[,，;；|/]?\\s*[A-Z]\\s*=.*$", "");
                        desc = desc.replaceAll("\\s+", " ").trim();
                        desc = desc.replaceAll("[\\s·,，;；|/-]+$", "");

                        if (rawId.isEmpty()) {
                            return desc;
                        }
                        if (desc.isEmpty()) {
                            return rawId;
                        }
                        // Locale.US keeps the comparison independent of the device locale. A
                        // description that already begins with the id is returned alone, so the id
                        // is not shown twice.
                        if (desc.toUpperCase(Locale.US).startsWith(rawId.toUpperCase(Locale.US))) {
                            return desc;
                        }
                        return rawId + " · " + desc;
                    } else {
                        return "";
                    }
                }
            }
        }
        if (s == null) {
            return "";
        } else {
            return s;
        }
    }

    
    /**
     * Turns an object of module letter to label into "A=label\nB=label" lines. Keys are trimmed
     * and upper-cased, and only primitive values count. Entries whose key or label ends up empty are
     * skipped. Output order follows the iteration order of modules, and empty input gives "".
     */
    public static String formatModuleLabels(JsonObject modules) {
        StringBuilder builder = new StringBuilder();
        Iterator iterator = modules.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonElement> entry = (Map.Entry<String, JsonElement>) iterator.next();
            String module = entry.getKey() == null ? "" : entry.getKey().trim().toUpperCase(Locale.US);
            String label = "";
            final JsonElement jsonValue = entry.getValue();
            if (jsonValue != null && jsonValue instanceof JsonPrimitive) {
                label = jsonValue.getAsString().trim();
            }
            if (!module.isEmpty()) {
                if (!label.isEmpty()) {
                    if (builder.length() > 0) {
                        builder.append('\n');
                    }
                    builder.append(module).append('=').append(label);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Reads interleaved 16-bit little-endian PCM from the buffer's position to its limit. All
     * reads go through a duplicate at absolute offsets, so the caller's position and limit are not
     * changed. A null or empty buffer, a sample rate of zero or below, or fewer bytes than one
     * frame does nothing.
     */
    public static void computeSpectrum(ByteBuffer pcmBuffer, int sampleRate, int channelCount) {
        if (!ReflectorList.spectrumEnabled) {
            return;
        }
        // The channel count is clamped to 1..8, and each frame takes channel*2 bytes. For stereo,
        // 4098 bytes give 1024 frames and the last 2 bytes are ignored.
        int channel = Math.max(1, Math.min(8, channelCount));
        int stride = channel * 2;
        ByteBuffer original = pcmBuffer;
        if (original != null) {
            if (original.hasRemaining()) {
                if (sampleRate > 0) {
                    int frameCount = original.remaining() / stride;
                    if (frameCount > 0) {
                        ByteBuffer localPcmBuffer = original.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                        int localPcmIndex = localPcmBuffer.position();
                        int i = 0;
                        int j;
                        float sum;
                        long now;

                        float spectrumHz;

                        float binSizeHz;
                        float[] barRaw;
                        float maxBarRaw;
                        int k;
                        double startFreq;
                        double endFreq;
                        int binStart;
                        int binEnd;
                        float maxMagnitude;
                        int half;
                        float wRe;
                        float wIm;
                        int a;
                        for (i = 0; i < frameCount; i += 1) {
                            int byteOffset = i * channel * 2 + localPcmIndex;
                            float mono = 0.0F;
                            for (j = 0; j < channel; j += 1) {
                                sum = (float) localPcmBuffer.getShort(byteOffset + j * 2);
                                mono += sum / 32768.0F;
                            }
                            // The ring position persists across calls, so one 1024-sample block
                            // can span several buffers.
                            mono /= (float) channel;
                            int index = ReflectorList.sampleCount;
                            ReflectorList.sampleCount = index + 1;
                            ReflectorList.samples[index] = mono;
                            // The ring wraps as soon as it fills. The FFT runs only if 66 ms have
                            // passed since the last one, which allows about 15 updates per second;
                            // a block that arrives sooner is simply overwritten.
                            if (ReflectorList.sampleCount >= 1024) {
                                ReflectorList.sampleCount = 0;
                                now = System.currentTimeMillis();
                                if (now - ReflectorList.lastUpdateTime >= 66L) {
                                    ReflectorList.lastUpdateTime = now;
                                    int fftSize2 = 1024;
                                    float[] real = new float[1024];
                                    float[] imag = new float[fftSize2];
                                    // Hann window; j marks whether any sample is non-zero
                                    j = 0;
                                    for (k = 0; k < fftSize2; k += 1) {
                                        double window = 6.283185307179586 * (double) k / (double) (fftSize2 - 1);
                                        double hann = 0.5 - Math.cos(window) * 0.5;
                                        real[k] = (float) ((double) ReflectorList.samples[k] * hann);
                                        if (ReflectorList.samples[k] != 0.0F) {
                                            j = 1;
                                        }
                                    }
                                    // An all-zero block skips the transform and leaves the bars
                                    // and peakLevel untouched, so the bars hold their heights
                                    // instead of decaying.
                                    if (j != 0) {
                                        // bit-reversal permutation
                                        j = 1;
                                        k = 0;
                                        while (j < fftSize2) {
                                            // k is the 10-bit reverse of j. It is built by adding
                                            // 1 from the top bit (512) downward, so j=1, 2, 3 give
                                            // k=512, 256, 768. Swapping only when j < k exchanges
                                            // each pair once.
                                            int bit = 512;
                                            while ((k & bit) != 0) {
                                                k ^= bit;
                                                bit >>= 1;
                                            }
                                            k ^= bit;
                                            if (j < k) {
                                                float tempReal = real[j];
                                                real[j] = real[k];
                                                real[k] = tempReal;
                                                float tempImag = imag[j];
                                                imag[j] = imag[k];
                                                imag[k] = tempImag;
                                            }
                                            j += 1;
                                        }
                                        // radix-2 FFT butterflies
                                        int span = 2;
                                        // Each stage doubles span from 2 to 1024. The twiddle
                                        // starts at 1 for each group and is advanced by
                                        // multiplying by the step, instead of calling cos and sin
                                        // for every butterfly.
                                        while ((long) span <= 1024L) {
                                            double angle = -6.283185307179586 / (double) span;
                                            float wReStep = (float) Math.cos(angle);
                                            float wImStep = (float) Math.sin(angle);
                                            for (int start = 0; start < fftSize2; start += span) {
                                                wRe = 1.0F;
                                                wIm = 0.0F;
                                                half = span >> 1;
                                                a = 0;
                                                while (a < half) {
                                                    int idx1 = start + a;
                                                    int idx2 = idx1 + half;
                                                    float rImQ = real[idx2] * wRe - imag[idx2] * wIm;
                                                    float iRe = real[idx2] * wIm + imag[idx2] * wRe;
                                                    float sUse = real[idx1];
                                                    float rImUse = imag[idx1];
                                                    real[idx1] = sUse + rImQ;
                                                    imag[idx1] = rImUse + iRe;
                                                    real[idx2] = sUse - rImQ;
                                                    imag[idx2] = rImUse - iRe;
                                                    float nwRe = wRe * wReStep - wIm * wImStep;
                                                    float nwIm = wRe * wImStep + wIm * wReStep;
                                                    wRe = nwRe;
                                                    wIm = nwIm;
                                                    a += 1;
                                                }
                                            }
                                            span <<= 1;
                                        }
                                        // At a sample rate of 48000, spectrumHz is 24000, maxHz is
                                        // min(16000, 22800) = 16000, and each of the 512 bins
                                        // spans 46.875 Hz. Sample rates below about 116 Hz give no
                                        // bars at all.
                                        spectrumHz = (float) sampleRate / 2.0F;
                                        float maxHz = Math.min(16000.0F, spectrumHz * 0.95F);
                                        if (maxHz > 55.0F) {
                                            // 32 log-spaced bars from 55 Hz up to maxHz
                                            binSizeHz = spectrumHz / (float) (fftSize2 >> 1);
                                            barRaw = new float[32];
                                            maxBarRaw = 0.0F;
                                            for (k = 0; k < 32; k += 1) {
                                                // Bar k spans 55·r^(k/32) to 55·r^((k+1)/32) Hz,
                                                // where r = maxHz/55, and takes the largest bin
                                                // magnitude in that range. At 48000 Hz, bar 0 covers
                                                // about 55 to 66 Hz, which rounds to bin 1 alone.
                                                // binEnd stays between binStart and 511, so every
                                                // bar reads at least one bin.
                                                startFreq = 55.0D * Math.pow((double) (maxHz / 55.0F), (double) k / 32.0D);
                                                endFreq = 55.0D * Math.pow((double) (maxHz / 55.0F), (double) (k + 1) / 32.0D);
                                                binStart = Math.max(1, (int) Math.round(startFreq / (double) binSizeHz));
                                                binEnd = Math.min((fftSize2 >> 1) - 1, Math.max(binStart, (int) Math.round(endFreq / (double) binSizeHz)));
                                                maxMagnitude = 0.0F;
                                                for (int bin = binStart; bin <= binEnd; bin += 1) {
                                                    float magnitude = (float) Math.sqrt((double) (real[bin] * real[bin] + imag[bin] * imag[bin]));
                                                    if (magnitude > maxMagnitude) {
                                                        maxMagnitude = magnitude;
                                                    }
                                                }
                                                float freqWeight = (float) k * 0.8F / 32.0F + 1.0F;
                                                // Dividing by 256 puts a full-scale sine, whose
                                                // Hann-windowed peak is about N/4, near 1.0. The
                                                // weight then rises from 1.0 for bar 0 to 1.775 for
                                                // bar 31.
                                                barRaw[k] = freqWeight * (maxMagnitude / ((float) fftSize2 / 4.0F));
                                                if (barRaw[k] > maxBarRaw) {
                                                    maxBarRaw = barRaw[k];
                                                }
                                            }
                                            // peakLevel jumps straight up to a louder maximum.
                                            // Otherwise it shrinks by 0.5% per update and halves
                                            // after about 138 updates, roughly 9 s.
                                            if (maxBarRaw > ReflectorList.peakLevel) {
                                                ReflectorList.peakLevel = maxBarRaw;
                                            } else {
                                                ReflectorList.peakLevel = Math.max(0.004F, ReflectorList.peakLevel * 0.995F);
                                            }
                                            synchronized (ReflectorList.barLevels) {
                                                for (k = 0; k < 32; k += 1) {
                                                    float ratio;
                                                    // Each bar is its share of peakLevel, clipped at 1
                                                    // and set to zero below 2%. Taking the max against
                                                    // 80% of the old height lets bars rise at once but
                                                    // fall by at most 20% per update.
                                                    ratio = barRaw[k] / Math.max(0.004F, ReflectorList.peakLevel);
                                                    if (ratio > 1.0F) {
                                                        ratio = 1.0F;
                                                    }
                                                    if (ratio < 0.02F) {
                                                        ratio = 0.0F;
                                                    }
                                                    ReflectorList.barLevels[k] = Math.max(ratio, ReflectorList.barLevels[k] * 0.8F);
                                                }
                                            }
                                            System.currentTimeMillis();
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
    }



    
    /**
     * Installs the stored list only when it yields at least one row. Otherwise, or if anything
     * throws, the current table stays in place.
     */
    public static synchronized void loadServers(Context context) {
        try {
            String json = context.getSharedPreferences("arch", 0).getString("dstarServersJsonV2", "");
            String[][] loaded = parseServers(json);
            if (loaded != null && loaded.length > 0) {
                servers = loaded;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns rows of {id, name, modules, host, moduleLabels, dmrPort}. It returns null, never an
     * empty array, for null or blank text, a top level that is not an array, no valid rows, or any
     * exception.
     */
    public static String[][] parseServers(String json) {
        String[][] parsed = null;
        if (json == null) {
        } else if (json.trim().isEmpty()) {
        } else {
            try {
                JsonElement parsedVal = JsonParser.parseString(json);
                if (parsedVal instanceof JsonArray) {
                    ArrayList<String[]> rows = new ArrayList<>();
                    Iterator iterator = parsedVal.getAsJsonArray().iterator();
                    while (iterator.hasNext()) {
                        JsonElement value = (JsonElement) iterator.next();
                        if (value instanceof JsonObject) {
                            JsonObject server = value.getAsJsonObject();
                            Map<String, JsonElement> keys = server.asMap();
                            String id;
                            if (keys.containsKey("id")) {
                                // If a field is present but getAsString cannot read it, such as a
                                // nested object or JSON null, the call throws. The catch below
                                // then makes the whole call return null, not just this row.
                                id = server.get("id").getAsString().trim();
                            } else {
                                id = "";
                            }
                            String name;
                            if (keys.containsKey("name")) {
                                name = server.get("name").getAsString().trim();
                            } else {
                                name = "";
                            }
                            String modules;
                            if (keys.containsKey("modules")) {
                                modules = server.get("modules").getAsString().trim();
                            } else {
                                modules = "";
                            }
                            String host;
                            if (keys.containsKey("host")) {
                                host = server.get("host").getAsString().trim();
                            } else {
                                host = "";
                            }

                            // The port is read as a number and stored as text, so both "62130" and
                            // 62130 are accepted. A missing key defaults to 62130.
                            String dmrPort = keys.containsKey("dmrPort") ? String.valueOf(server.get("dmrPort").getAsInt()).trim() : "62130";

                            String moduleLabels = "";
                            // moduleLabels is used only when it is an object. Any other type leaves
                            // it empty.
                            if (keys.containsKey("moduleLabels") && server.get("moduleLabels") instanceof JsonObject) {
                                moduleLabels = formatModuleLabels(server.getAsJsonObject("moduleLabels"));

                            }
                            // id, name and host must be non-empty; modules may be empty. Duplicate
                            // ids are all kept, and getReflectorName matches the first one.
                            if (!id.isEmpty() && !name.isEmpty()) {
                                if (!host.isEmpty()) {
                                    rows.add(new String[]{id, name, modules, host, moduleLabels, dmrPort});
                                }
                            }
                        }
                    }
                    if (!rows.isEmpty()) {
                        return rows.toArray(new String[0][]);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return parsed;
    }
}
