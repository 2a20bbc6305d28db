package cn.pelredex.nrl;

import static cn.pelredex.nrl.DigitalTests.await;
import static cn.pelredex.nrl.DigitalTests.start;
import static cn.pelredex.nrl.DigitalTests.text;
import static cn.pelredex.nrl.DigitalTests.tone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pelredex.stubs.NxdnReflector;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NxdnSessionTest {

    @Test
    public void reflectorCallShowsTheTalkerThenEnds() throws Exception {
        NxdnConfig.servers = new String[][]{{"NXDN-46002", "t", "127.0.0.1", "41410"}};
        try (NxdnReflector reflector = new NxdnReflector(41410, 46002); DatagramSocket other = new DatagramSocket()) {
            MainActivity a = start("nxdnServer", "NXDN-46002", "nxdnCallsign", "BG0ABC");
            // Id-to-callsign table; 4602 is the id the reflector relays, while 4603 only ever
            // arrives straight at the app and must not be shown.
            NxdnCsvUpdater.callsigns = new HashMap<>(Map.of(4602, "BD7XYZ", 4603, "BG4OTH"));
            // The first start leaves modeNxdn "1" with nothing linked: a click on the card links it.
            View card = (View) DigitalTests.find(a.getWindow().getDecorView(), "NXDN").getParent();
            card.performClick();
            await(() -> DigitalTests.shows(a, "TG 46002") && reflector.clients.containsValue("BG0ABC"));

            InetSocketAddress to = new InetSocketAddress("127.0.0.1", 41410);
            // Poll is 17 bytes: "NXDNP", a callsign padded to 10 characters, then 0xB3 0xB2, which
            // is 46002 read as a big-endian pair (179 × 256 + 178).
            byte[] poll = "NXDNPBG0XYZ    \u00b3\u00b2".getBytes(StandardCharsets.ISO_8859_1);
            other.send(new DatagramPacket(poll, 17, to));
            await(() -> reflector.clients.size() == 2);
            // Resets the recorded peak so the later check reflects only this call's playback.
            AudioUtil.peakDb = -120f;
            byte[] voice = VocoderSession.sharedVocoder(a).encode(tone(640), 7);
            for (int k = 0; k < 10; k++) {
                // Before the final frame, waits until the third card shows receiving with the
                // named talker, so the end frame arrives during an active call.
                if (k == 9) await(() -> text(MainActivity.getThirdStateLabel(a)).equals("接收中") && text(MainActivity.getThirdCallLabel(a)).equals("BD7XYZ"));
                byte[] p = new byte[43];
                System.arraycopy("NXDND".getBytes(StandardCharsets.US_ASCII), 0, p, 0, 5);
                // Bytes 5–6 are the source id, 0x11FA = 4602, and bytes 7–8 the talkgroup, 0xB3B2
                // = 46002.
                p[5] = 0x11; p[6] = (byte) 0xFA; p[7] = (byte) 0xB3; p[8] = (byte) 0xB2;
                // Byte 9 is 0x01 on the first nine frames and 0x09 on the tenth, which ends the
                // call.
                p[9] = (byte) (k == 9 ? 0x09 : 0x01);
                p[10] = (byte) 0xAC;
                // The 28 voice bytes fill offsets 15 to 42, the end of the 43-byte packet.
                System.arraycopy(voice, 0, p, 15, 28);
                other.send(new DatagramPacket(p, 43, to));
                // A call from another id, sent straight to our port and not by the reflector, is not heard.
                if (k == 0) {
                    // Source becomes 0x11FB = 4603, sent to the app's own socket port instead of
                    // the reflector.
                    p[6] = (byte) 0xFB;
                    other.send(new DatagramPacket(p, 43, new InetSocketAddress("127.0.0.1", MainActivity.voiceEngine(a).socket.getLocalPort())));
                }
            }
            await(() -> text(MainActivity.getThirdStateLabel(a)).equals("空闲") && DigitalTests.shows(a, "NXDN 通话结束: BD7XYZ"));
            assertFalse(DigitalTests.shows(a, "BG4OTH"));
            // The call was played on the speaker the link started (no other mode started it).
            assertTrue(AudioUtil.peakDb > -20f);
            // A click on the linked card unlinks it at the reflector.
            card.performClick();
            await(() -> !reflector.clients.containsValue("BG0ABC"));
        }
    }

    @Test
    public void silentReflectorShowsNotConnected() throws Exception {
        NxdnConfig.servers = new String[][]{{"NXDN-46002", "t", "127.0.0.1", "41411"}};
        MainActivity a = start("nxdnServer", "NXDN-46002", "nxdnCallsign", "BG0ABC");
        MainActivity.connectMode(a, "Nxdn", true);
        await(() -> DigitalTests.shows(a, "连接 127.0.0.1 TG 46002"));
        // No answer for the 15 s the session allows.
        MainActivity.voiceEngine(a).lastEcho -= 15000;
        await(() -> DigitalTests.shows(a, "NXDN 反射器无响应"));
        TextView hint = DigitalTests.find(a.getWindow().getDecorView(), "NXDN 反射器无响应");
        // The state text is the second child of the row holding the hint.
        assertEquals("未连接", text((TextView) ((ViewGroup) hint.getParent()).getChildAt(1)));
        MainActivity.disconnectDigital(a);
    }
}
