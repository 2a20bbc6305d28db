package cn.pelredex.nrl;

import static cn.pelredex.nrl.DigitalTests.await;
import static cn.pelredex.nrl.DigitalTests.find;
import static cn.pelredex.nrl.DigitalTests.shows;
import static cn.pelredex.nrl.DigitalTests.start;
import static cn.pelredex.nrl.DigitalTests.text;
import static cn.pelredex.nrl.DigitalTests.tone;

import android.view.View;

import cn.pelredex.stubs.FmoServer;
import cn.pelredex.stubs.WebServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FmoClientTest {

    @Test
    public void registersLogsInListsStationsAndPlaysTheirVoice() throws Exception {
        ServerRegistry.servers = new String[][]{{"ARCH", "ARCH", "127.0.0.1", "62239"}};
        try (FmoServer fmo = new FmoServer(WebServer.start(), 18831)) {
            MainActivity a = start("callsign", "BG0AAA", "dmrid", "4600001");
            MainActivity.connectMode(a, "Digital", true);
            View screen = a.getWindow().getDecorView();
            await(() -> shows(a, "FMO 已连接"));

            // Gives the second station its own temporary folder, so it keeps credentials apart
            // from ours, and a null in the place where the third test passes the activity.
            FmoClient other = new FmoClient(Files.createTempDirectory("fmo").toFile(), "BG0BBB", 4600002, null);
            // Calls the worker's run() on the test thread instead of starting it on a thread of
            // its own.
            new FmoWorker(other, 0).run();
            await(() -> shows(a, "BG0BBB · 4600002"));
            find(screen, "BG0BBB · 4600002").performClick();
            // Clicking a station while the digital relay is not linked only shows a toast.
            await(() -> "数字中继未连接".equals(ShadowToast.getTextOfLatestToast()));

            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            // ByteArrayOutputStream.write keeps only the low 8 bits of its int, so writing s and
            // then s >> 8 gives 16-bit little-endian PCM; 640 samples make 1280 bytes.
            for (short s : tone(640)) {
                pcm.write(s);
                pcm.write(s >> 8);
            }
            other.pcmBuffer.write(pcm.toByteArray());
            other.sendPendingAudio();
            await(() -> text(MainActivity.getRxCallLabel(a)).equals("BG0BBB"));
            other.disconnect();
            MainActivity.disconnectDigital(a);
        }
    }

    /** Stored credentials whose key is not the certificate's sign a login proof the broker refuses. */
    @Test
    public void aLoginSignedWithAnotherKeyIsRefused() throws Exception {
        ServerRegistry.servers = new String[][]{{"ARCH", "ARCH", "127.0.0.1", "62239"}};
        try (FmoServer fmo = new FmoServer(WebServer.start(), 18831)) {
            MainActivity a = start("callsign", "BG0CCC", "dmrid", "4600003");
            MainActivity.connectMode(a, "Digital", true);
            await(() -> shows(a, "FMO 已连接"));
            MainActivity.disconnectDigital(a);
            await(() -> shows(a, "FMO 已断开"));
            // Replaces the stored seed with different 32 bytes while the issued certificate stays
            // the same, so the next login proof is signed with a key that does not match it.
            Files.write(new File(a.getFilesDir(), "fmo_seed.txt").toPath(), FmoCodec.encodeBase64Url(new byte[32]).getBytes(StandardCharsets.US_ASCII));
            MainActivity.connectMode(a, "Digital", true);
            await(() -> shows(a, "FMO 登录失败: MQTT SAS 登录失败"));
            MainActivity.disconnectDigital(a);
        }
    }

    /** A RAW packet whose CRC-32 has its top bit set is still taken (the stored value is read unsigned). */
    @Test
    public void rawVoiceWithHighCrcIsAccepted() throws Exception {
        MainActivity a = start();
        byte[] payload = new byte[320];
        CRC32 crc = new CRC32();
        // Changes the first two payload bytes until the frame's CRC-32 reaches 0x80000000 or more,
        // that is, until its top bit is set and the value would read as negative if treated as a
        // signed int.
        for (int seed = 0; crc.getValue() < 0x80000000L; seed++) {
            payload[0] = (byte) seed;
            payload[1] = (byte) (seed >> 8);
            crc.reset();
            crc.update(frame(payload));
        }
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        FmoClient.writeString(packet, "FMO/RAW");
        byte[] head = new byte[64];
        head[6] = 9;
        // The callsign goes at offset 10 of the 64-byte head, and it is what the receive panel
        // must show.
        System.arraycopy("BG0CRC".getBytes(StandardCharsets.US_ASCII), 0, head, 10, 6);
        // Bytes 30 and 31 hold the length little-endian: 64 head bytes plus a 336-byte frame (16 +
        // 320) make 400 = 0x190, written as 0x90 then 0x01.
        head[30] = (byte) (64 + 336);
        head[31] = (byte) ((64 + 336) >> 8);
        // The CRC goes at offsets 36 to 39, least significant byte first.
        for (int i = 0; i < 4; i++) head[36 + i] = (byte) (crc.getValue() >> (8 * i));
        packet.write(head);
        packet.write(frame(payload));
        // Feeds the whole packet straight to handlePacket, with no socket involved.
        new FmoClient(a.getFilesDir(), "BG0AAA", 1, a).handlePacket(packet.toByteArray());
        await(() -> text(MainActivity.getRxCallLabel(a)).equals("BG0CRC"));
    }

    /** One type-0 (PCM) frame record: 16-byte head, then the payload. */
    private static byte[] frame(byte[] payload) {
        // A 320-byte payload gives a 336-byte record.
        byte[] f = new byte[16 + payload.length];
        f[0] = 1;
        // Bytes 2 and 3 hold the record length little-endian: 336 = 0x150, written as 0x50 then
        // 0x01.
        f[2] = (byte) (payload.length + 16);
        f[3] = (byte) ((payload.length + 16) >> 8);
        // Bytes 9 and 10 hold the payload length plus 8, which is 328 here.
        f[9] = (byte) (payload.length + 8);
        f[10] = (byte) ((payload.length + 8) >> 8);
        System.arraycopy(payload, 0, f, 16, payload.length);
        return f;
    }
}
